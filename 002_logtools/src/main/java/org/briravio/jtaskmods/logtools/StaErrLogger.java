package org.briravio.jtaskmods.logtools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.XMLFormatter;

/**
 * Logger writing a statistics log file and an error log file
 */
public class StaErrLogger implements ILogger {

	/**
	 * Durations are formatted as a time of day from epoch 0, so the zone must be GMT; 3725000 ms
	 * prints as 01:02:05. Runs of 24 hours or more wrap back to 00.
	 */
	private static final DateFormat DURATION_FORMAT = new SimpleDateFormat(
			"HH:mm:ss"); //$NON-NLS-1$
	static {
		DURATION_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
	}
	private Logger statLogger;
	private Logger errorLogger;
	private List<String> paramsKeys = new LinkedList<String>();
	private List<String> paramsValues = new LinkedList<String>();
	private List<String> statsKeys = new LinkedList<String>();
	private List<String> statsValues = new LinkedList<String>();
	private FileHandler statHandler;
	private FileHandler errorHandler;
	private int infoCount;
	private int warnCount;
	private int errorCount = 0;
	private String errorFile;
	private String statFile;
	private long startTime = System.currentTimeMillis();
	private boolean paramsLogged = false;
	private boolean finished = false;
	private StringBuffer buffer = new StringBuffer();

	/**
	 * Constructor
	 * 
	 * @param statisticsFile
	 *            the name of the statistics file
	 * @param errorFile
	 *            the name of the error file
	 * @param moduleName
	 *            the name of the module
	 * @throws LogToolsException
	 *             if an error occurs during the initialization
	 */
	public StaErrLogger(String statisticsFile, String errorFile,
			String moduleName) throws LogToolsException {
		this(statisticsFile, errorFile, moduleName, false);
	}

	/**
	 * Constructor
	 * 
	 * @param statisticsFile
	 *            the name of the statistics file
	 * @param errorFile
	 *            the name of the error file
	 * @param moduleName
	 *            the name of the module
	 * @param xmlEnabled
	 *            <code>true</code> if the XML implementations for the
	 *            statistics and error log files have to be used,
	 *            <code>false</code> otherwise
	 * @throws LogToolsException
	 *             if an error occurs during the initialization
	 */
	public StaErrLogger(String statisticsFile, String errorFile,
			String moduleName, boolean xmlEnabled) throws LogToolsException {
		this.statFile = statisticsFile;
		this.errorFile = errorFile;
		File file = new File(statisticsFile);
		File path = file.getParentFile();
		if (path != null && !path.exists()) {
			path.mkdirs();
		}
		statLogger = Logger.getLogger(moduleName
				+ Messages.getString("StaErrLogger.[STATISTICS_FILE]")); //$NON-NLS-1$
		try {
			// FileHandler opens the file at once, so the directories created above must exist
			// before this call.
			statHandler = new FileHandler(statisticsFile);
		} catch (SecurityException e) {
			throw new LogToolsException(e);
		} catch (IOException e) {
			throw new LogToolsException(e);
		}
		if (xmlEnabled) {
			statHandler.setFormatter(new XMLFormatter());
		} else {
			statHandler.setFormatter(new StatisticsFormatter());
		}
		statLogger.addHandler(statHandler);
		// The statistics logger also forwards to parent handlers, so its records can appear on the
		// console as well; the error logger below does not.
		statLogger.setUseParentHandlers(true);
		statLogger.setLevel(Level.ALL);
		// log module info
		StringBuffer sb = new StringBuffer();
		sb.append("\n*********************************\n"); //$NON-NLS-1$
		sb.append(Messages.getString("StaErrLogger.MODULE") + moduleName //$NON-NLS-1$
				+ "\n"); //$NON-NLS-1$
		// Only the header's first two lines go into the buffer; the STATISTICS_FILE line and
		// closing stars are appended after, so they reach only the statistics file.
		buffer.append(sb);
		sb.append(Messages.getString("StaErrLogger.STATISTICS_FILE")); //$NON-NLS-1$
		sb.append("\n*********************************\n"); //$NON-NLS-1$
		statLogger.info(sb.toString());

		file = new File(errorFile);
		path = file.getParentFile();
		if (path != null && !path.exists()) {
			path.mkdirs();
		}
		errorLogger = Logger.getLogger(moduleName
				+ Messages.getString("StaErrLogger.[ERROR_FILE]")); //$NON-NLS-1$
		try {
			errorHandler = new FileHandler(errorFile);
			// Only the error file gets an explicit UTF-8 encoding; the statistics file uses the
			// handler's default encoding.
			errorHandler.setEncoding("UTF-8");
		} catch (SecurityException e) {
			// The statistics file is released, as this logger is not built.
			statLogger.removeHandler(statHandler);
			statHandler.close();
			throw new LogToolsException(e);
		} catch (IOException e) {
			// The statistics file is released, as this logger is not built.
			statLogger.removeHandler(statHandler);
			statHandler.close();
			throw new LogToolsException(e);
		}
		if (xmlEnabled) {
			errorHandler.setFormatter(new XMLFormatter());
		} else {
			errorHandler.setFormatter(new ErrorFormatter());
		}
		errorLogger.addHandler(errorHandler);
		errorLogger.setUseParentHandlers(false);
		errorLogger.setLevel(Level.ALL);
		// log module info
		sb = new StringBuffer();
		sb.append("\n*********************************\n"); //$NON-NLS-1$
		sb.append(Messages.getString("StaErrLogger.MODULE") + moduleName //$NON-NLS-1$
				+ "\n"); //$NON-NLS-1$
		sb.append(Messages.getString("StaErrLogger.ERROR_FILE")); //$NON-NLS-1$
		sb.append("\n*********************************\n"); //$NON-NLS-1$
		errorLogger.info(sb.toString());
	}

	/**
	 * Add a parameter
	 * 
	 * @param field
	 *            the name of the parameter
	 * @param value
	 *            the value of the parameter
	 * @throws LogToolsException
	 *             if {@link #log(String)} method was already called
	 * @see org.briravio.jtaskmods.logtools.ILogger#addParam(java.lang.String,
	 *      java.lang.String)
	 */
	public void addParam(String field, String value) throws LogToolsException {
		if (!paramsLogged) {
			paramsKeys.add(field);
			paramsValues.add(value);
		} else {
			throw new LogToolsException(
					Messages.getString("StaErrLogger.CANNOT_ADD_PARAMETER_CAUSE_LOG_METHOD_ALREAD_CALLED")); //$NON-NLS-1$
		}
	}

	/**
	 * Add a statistic
	 * 
	 * @param field
	 *            the name of the statistic
	 * @param value
	 *            the value of the statistic
	 * @see org.briravio.jtaskmods.logtools.ILogger#addStatistic(java.lang.String,
	 *      java.lang.String)
	 */
	public void addStatistic(String field, String value) {
		statsKeys.add(field);
		statsValues.add(value);
	}

	/**
	 * Add an info to the statistics log file and to the error log file
	 * 
	 * @param msg
	 *            the message to log
	 * @throws LogToolsException
	 *             if the {@link #finish()} method was called before calling
	 *             this {@link #log(String)} method
	 * @see org.briravio.jtaskmods.logtools.ILogger#log(java.lang.String)
	 */
	public void log(String msg) throws LogToolsException {
		checkNotFinished();
		// The first log call of any kind flushes the collected parameters, so every addParam must
		// come before it.
		checkParams();
		statLogger.info(msg + "\n"); //$NON-NLS-1$
		buffer.append(msg + "\n"); //$NON-NLS-1$
		errorLogger.info(msg + "\n");//$NON-NLS-1$
	}

	/**
	 * Add an info to the error log file
	 * 
	 * @param msg
	 *            the message to log
	 * @throws LogToolsException
	 *             if the {@link #finish()} method was called before calling
	 *             this {@link #info(String)} method
	 * @see org.briravio.jtaskmods.logtools.ILogger#info(java.lang.String)
	 */
	public void info(String msg) throws LogToolsException {
		checkNotFinished();
		checkParams();
		errorLogger.info(msg + "\n");//$NON-NLS-1$
		infoCount++;
	}

	/**
	 * Add a warning to the error log file
	 * 
	 * @param msg
	 *            the message to log
	 * @throws LogToolsException
	 *             if the {@link #finish()} method was called before calling
	 *             this {@link #warning(String)} method
	 * @see org.briravio.jtaskmods.logtools.ILogger#warning(java.lang.String)
	 */
	public void warning(String msg) throws LogToolsException {
		checkNotFinished();
		checkParams();
		errorLogger.warning(msg + "\n"); //$NON-NLS-1$
		warnCount++;
	}

	/**
	 * Add an error to the error log file
	 * 
	 * @param msg
	 *            the message to log
	 * @throws LogToolsException
	 *             if the {@link #finish()} method was called before calling
	 *             this {@link #error(String)} method
	 * @see org.briravio.jtaskmods.logtools.ILogger#error(java.lang.String)
	 */
	public void error(String msg) throws LogToolsException {
		checkNotFinished();
		checkParams();
		errorLogger.severe(msg + "\n"); //$NON-NLS-1$
		errorCount++;
	}

	/**
	 * Add an error to the error log file
	 * 
	 * @param msg
	 *            the message to log
	 * @param cause
	 *            the cause of the error
	 * @throws LogToolsException
	 *             if the {@link #finish()} method was called before calling
	 *             this {@link #error(String, Throwable)} method
	 * @see org.briravio.jtaskmods.logtools.ILogger#error(java.lang.String,
	 *      java.lang.Throwable)
	 */
	public void error(String msg, Throwable cause) throws LogToolsException {
		checkNotFinished();
		checkParams();
		errorLogger.log(Level.SEVERE, msg + "\n", cause); //$NON-NLS-1$
		errorCount++;
	}

	/**
	 * Log statistics and error counts, and close the log files
	 * 
	 * @see org.briravio.jtaskmods.logtools.ILogger#finish()
	 */
	public void finish() {
		if (!finished) {
			// If nothing was logged before finish, the parameter block is still written before the
			// summary.
			checkParams();
			String msg;
			String statisticsMsg;
			// Errors take precedence over warnings when choosing the closing message. Only the
			// all-success branch adds a trailing newline.
			if (errorCount > 0) {
				msg = Messages.getString("StaErrLogger.PROCESS_TERMINATED_WITH_ERROR"); //$NON-NLS-1$
				statisticsMsg = msg + Messages.getString("StaErrLogger.SEE_ERROR_FILE_FOR_MORE_INFORMATION"); //$NON-NLS-1$
				statLogger.severe(statisticsMsg);
				buffer.append(statisticsMsg);
				errorLogger.severe(msg);
			} else if (warnCount > 0) {
				msg = Messages.getString("StaErrLogger.PROCESS_TERMINATED_WITH_SUCCESS_BUT_WARNING"); //$NON-NLS-1$
				statisticsMsg = msg + Messages.getString("StaErrLogger.SEE_ERROR_FILE_FOR_MORE_INFORMATION"); //$NON-NLS-1$
				statLogger.info(statisticsMsg);
				buffer.append(statisticsMsg);
				errorLogger.info(msg);
			} else {
				msg = Messages.getString("StaErrLogger.PROCESS_TERMINATED_WITH_SUCCESS"); //$NON-NLS-1$
				statLogger.info(msg + "\n"); //$NON-NLS-1$
				buffer.append(msg + "\n"); //$NON-NLS-1$
				errorLogger.info(msg + "\n"); //$NON-NLS-1$
			}
			// The statistics and error summaries must be written before the handlers are closed,
			// or the final records are lost.
			logStatistics();
			logErrors();
			// The handlers are removed from the loggers, which are shared by every logger of the
			// same module name.
			errorLogger.removeHandler(errorHandler);
			errorHandler.close();
			statLogger.removeHandler(statHandler);
			statHandler.close();
			// Once finished is set, later log calls throw; a second finish does nothing.
			finished = true;
		}
	}

	/**
	 * Returns the counter of warnings
	 * 
	 * @return the counter of warnings
	 */
	public int getWarnCount() {
		return warnCount;
	}

	/**
	 * Returns the counter of errors
	 * 
	 * @return the counter of errors
	 */
	public int getErrorCount() {
		return errorCount;
	}

	/**
	 * Returns the information buffered since the last call, and clears it
	 * 
	 * @return the buffered information
	 */
	public String getLastInfo() {
		String info = buffer.toString();
		buffer = new StringBuffer();
		return info;
	}

	/**
	 * Returns the statistics logger
	 * 
	 * @return the statistics logger
	 */
	public Logger getStatisticsLogger() {
		return statLogger;
	}

	/**
	 * Returns the error logger
	 * 
	 * @return the error logger
	 */
	public Logger getErrorLogger() {
		return errorLogger;
	}

	/**
	 * Set the statistics formatter
	 * 
	 * @param formatter
	 *            the {@link Formatter} to set
	 */
	public void setStatisticsFormatter(Formatter formatter) {
		statHandler.setFormatter(formatter);
	}

	/**
	 * Set the error formatter
	 * 
	 * @param formatter
	 *            the {@link Formatter} to set
	 */
	public void setErrorFormatter(Formatter formatter) {
		errorHandler.setFormatter(formatter);
	}

	/**
	 * Writes the parameter block to both files and the buffer. It runs once, on the first log call
	 * or in finish, and after that addParam throws.
	 */
	private void logParams() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n*********************************\n"); //$NON-NLS-1$
		sb.append(Messages.getString("StaErrLogger.PARAMETERS")); //$NON-NLS-1$
		sb.append(Messages.getString("StaErrLogger.PARAMETERS_UNDERLINE")); //$NON-NLS-1$
		for (int i = 0; i < paramsKeys.size(); i++) {
			sb.append(" - "); //$NON-NLS-1$
			sb.append(paramsKeys.get(i));
			sb.append(" : "); //$NON-NLS-1$
			sb.append(paramsValues.get(i));
			sb.append("\n"); //$NON-NLS-1$
		}
		sb.append(Messages.getString("StaErrLogger.ERROR_FILENAME")); //$NON-NLS-1$
		sb.append(errorFile);
		sb.append("\n"); //$NON-NLS-1$
		sb.append(Messages.getString("StaErrLogger.STATISTICS_FILENAME")); //$NON-NLS-1$
		sb.append(statFile);
		sb.append("\n"); //$NON-NLS-1$
		sb.append("\n*********************************\n"); //$NON-NLS-1$
		buffer.append(sb);
		statLogger.config(sb.toString());
		errorLogger.config(sb.toString());
		errorLogger.info(Messages.getString("StaErrLogger.PROCESS_STARTED")); //$NON-NLS-1$
	}

	private void logStatistics() {
		// The elapsed milliseconds are turned into a Date so DURATION_FORMAT can render them as
		// HH:mm:ss.
		String duration;
		// The format is shared by every logger, and a DateFormat is not thread safe.
		synchronized (DURATION_FORMAT) {
			duration = DURATION_FORMAT.format(new Date(System
					.currentTimeMillis()
					- startTime));
		}

		StringBuffer sb = new StringBuffer();
		sb.append("\n*********************************\n"); //$NON-NLS-1$
		sb.append(Messages.getString("StaErrLogger.STATISTICS")); //$NON-NLS-1$
		sb.append("\n----------\n"); //$NON-NLS-1$
		sb
				.append(Messages.getString("StaErrLogger.PROCESS_DURATION") + duration + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(Messages.getString("StaErrLogger.NUMBER_OF_ERRORS") + errorCount + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(Messages.getString("StaErrLogger.NUMBER_OF_WARNINGS") + warnCount + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		// Keys and values sit in parallel lists at the same index, in the order they were added;
		// duplicate keys are all printed.
		for (int i = 0; i < statsKeys.size(); i++) {
			sb.append(" - "); //$NON-NLS-1$
			sb.append(statsKeys.get(i));
			sb.append(" : "); //$NON-NLS-1$
			sb.append(statsValues.get(i));
			sb.append("\n"); //$NON-NLS-1$
		}
		sb.append("\n*********************************\n"); //$NON-NLS-1$
		statLogger.info(sb.toString());
		buffer.append(sb);
	}

	private void logErrors() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n*********************************\n"); //$NON-NLS-1$
		sb.append(Messages.getString("StaErrLogger.ERRORS_WARNINGS")); //$NON-NLS-1$
		sb.append("\n---------------\n"); //$NON-NLS-1$
		sb.append(Messages.getString("StaErrLogger.NUMBER_OF_ERRORS") + errorCount + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(Messages.getString("StaErrLogger.NUMBER_OF_WARNINGS") + warnCount + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\n*********************************\n"); //$NON-NLS-1$
		errorLogger.info(sb.toString());
	}

	/**
	 * Guarantees the parameter block is written exactly once, before any other message.
	 */
	private void checkParams() {
		if (!paramsLogged) {
			logParams();
			paramsLogged = true;
		}
	}

	private void checkNotFinished() throws LogToolsException {
		if (finished) {
			throw new LogToolsException(
					Messages.getString("StaErrLogger.CANNOT_CALL_METHOD_CAUSE_LOG_FINISHED")); //$NON-NLS-1$
		}
	}

	/**
	 * Plain-text layout for the error file: level, time and date on the first line, then the
	 * message and the full stack trace of any throwable.
	 */
	private static class ErrorFormatter extends Formatter {

		public ErrorFormatter() {
			super();
		}

		@Override
		public String format(LogRecord record) {
			StringBuffer sb = new StringBuffer();
			sb.append("["); //$NON-NLS-1$
			sb.append(record.getLevel());
			sb.append("] "); //$NON-NLS-1$
			sb
					.append(DateFormat.getTimeInstance().format(
							new Date(record.getMillis())));
			sb.append(" - "); //$NON-NLS-1$
			sb
					.append(DateFormat.getDateInstance().format(
							new Date(record.getMillis())));
			sb.append("\n"); //$NON-NLS-1$
			sb.append(record.getMessage());
			if (record.getThrown() != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				record.getThrown().printStackTrace(pw);
				pw.close();
				sb.append(sw.toString());
			}
			sb.append("\n"); //$NON-NLS-1$
			return sb.toString();
		}

	}

	/**
	 * Same layout as ErrorFormatter, but a throwable is shown only through its toString, with no
	 * stack trace.
	 */
	private static class StatisticsFormatter extends Formatter {

		public StatisticsFormatter() {
			super();
		}

		@Override
		public String format(LogRecord record) {
			StringBuffer sb = new StringBuffer();
			sb.append("["); //$NON-NLS-1$
			sb.append(record.getLevel());
			sb.append("] "); //$NON-NLS-1$
			sb
					.append(DateFormat.getTimeInstance().format(
							new Date(record.getMillis())));
			sb.append(" - "); //$NON-NLS-1$
			sb
					.append(DateFormat.getDateInstance().format(
							new Date(record.getMillis())));
			sb.append("\n"); //$NON-NLS-1$
			sb.append(record.getMessage());
			Throwable thrown = record.getThrown();
			if (thrown != null) {
				sb.append(Messages.getString("StaErrLogger.CAUSE")); //$NON-NLS-1$
				sb.append(thrown.toString());
			}
			sb.append("\n"); //$NON-NLS-1$
			return sb.toString();
		}

	}

}
