/*
 * Declares a logging contract: record parameters and statistics, log messages by severity, then
 * call finish; warning and error counts stay readable.
 */
package org.briravio.jtaskmods.logtools;

public interface ILogger {

	/**
	 * StaErrLogger throws LogToolsException if a parameter is added after its first message is
	 * logged.
	 */
	void addParam(String field, String value) throws LogToolsException;

	void addStatistic(String field, String value);

	void log(String msg) throws LogToolsException;

	void info(String msg) throws LogToolsException;

	void warning(String msg) throws LogToolsException;

	void error(String msg) throws LogToolsException;

	void error(String msg, Throwable cause) throws LogToolsException;

	void finish();

	int getWarnCount();

	int getErrorCount();

}
