package org.briravio.jtaskmods.xmltools.validation;

import org.briravio.jtaskmods.logtools.ILogger;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A simple logging XmlValidatorHandler depending on a ILogger instance to log warnings
 * and errors at different levels. Warnings and errors are logged as warnings, fatal errors
 * are logged as errors.
 */
public class XmlValidatorHandler4ILogger implements XmlValidatorHandler{
	/**
	 * Counters accumulate across calls until reset(). omitWarnings is a setting and survives
	 * reset().
	 */
	protected ILogger logger;
	protected int warningsCount = 0;
	protected int fatalErrorsCount = 0;
	protected int errorsCount = 0;
	protected int matchedTagsCount;
	protected boolean omitWarnings;
	protected String currentTag;
	protected int validTagsCount;
	protected String source;

	/**
	 * Constructor with the ILogger instance for logging.
	 */
	public XmlValidatorHandler4ILogger(ILogger logger){
		this.logger = logger;
	}
	
	/**
	 * Error encountered will be logged as warnings by the logger. If logging fails,
	 * the exception is rethrown.
	 */
	public void error(SAXParseException exception) throws SAXException {
		// The counter is incremented before logging, so the problem counts toward isValid even if
		// logging then fails.
		errorsCount++;
		try {
			logger.warning(Messages.getString("XmlValidator.ERROR") //$NON-NLS-1$
							+ buildMessage(exception));
		} catch (Exception e){
			// Rethrowing the parse exception aborts the current parse. XmlValidator swallows it,
			// so the result still comes from the counters.
			throw exception;
		}
	}

	/**
	 * Fatal error encountered will be logged as errors by the logger. If logging fails,
	 * the exception is rethrown.
	 */
	public void fatalError(SAXParseException exception) throws SAXException {
		fatalErrorsCount++;
		try {
			logger.error(Messages.getString("XmlValidator.FATAL_ERROR") //$NON-NLS-1$
							+ buildMessage(exception));
		} catch (Exception e){
			throw exception;
		}
	}

	/**
	 * Warning encountered will be logged as warnings by the logger. If logging fails,
	 * the exception is rethrown.
	 */
	public void warning(SAXParseException exception) throws SAXException {
		warningsCount++;
		try {
			logger.warning(Messages.getString("XmlValidator.WARNING") //$NON-NLS-1$
							+ buildMessage(exception));
		} catch (Exception e){
			throw exception;
		}
	}
	
	public int getWarningsCount(){
		return warningsCount;
	}
	
	public int getErrorsCount(){
		return errorsCount;
	}
	
	public int getFatalErrorsCount(){
		return fatalErrorsCount;
	}

	public boolean isValid() {
		if (omitWarnings){
			// Example: 2 warnings and no errors is valid only when warnings are omitted.
			return !(fatalErrorsCount > 0 || errorsCount > 0);
		} else {
			return !(warningsCount > 0 || fatalErrorsCount > 0 || errorsCount > 0);
		}
	}
	
	public void reset(){
		warningsCount = 0;
		fatalErrorsCount = 0;
		errorsCount = 0;
		matchedTagsCount = 0;
		validTagsCount = 0;
		// The source is cleared so one input's label never appears in messages for the next input.
		source = null;
		currentTag = null;
	}

	protected String buildMessage(SAXParseException exception){
		String systemId = exception.getSystemId();
		StringBuffer buffer = new StringBuffer();
		if (currentTag != null){
			buffer.append("\n"); //$NON-NLS-1$
			buffer.append(Messages.getString("XmlValidatorHandler.TAG_INDEX")); //$NON-NLS-1$
			// matchedTagsCount is already incremented by nextTag, so the first tag is reported as
			// index 1.
			buffer.append(matchedTagsCount);
		}
		buffer.append("\n"); //$NON-NLS-1$
		buffer.append(Messages.getString("XmlValidatorHandler.SOURCE")); //$NON-NLS-1$
		if (source != null){
			buffer.append(source);
		}
		if (systemId != null){
			// The system id follows the source on the same line, with no separator other than the
			// message text.
			buffer.append(Messages.getString("XmlValidatorHandler.SYSTEMID")); //$NON-NLS-1$
			buffer.append(systemId);	
		}
		buffer.append("\n"); //$NON-NLS-1$
		buffer.append(Messages.getString("XmlValidatorHandler.LINE")); //$NON-NLS-1$
		buffer.append(exception.getLineNumber());		
		buffer.append("\n"); //$NON-NLS-1$
		buffer.append(Messages.getString("XmlValidatorHandler.COLUMN")); //$NON-NLS-1$
		buffer.append(exception.getColumnNumber());
		buffer.append("\n"); //$NON-NLS-1$
		buffer.append(Messages.getString("XmlValidatorHandler.CAUSE")); //$NON-NLS-1$
		buffer.append(exception.getMessage());
		if (currentTag != null){
			buffer.append("\n"); //$NON-NLS-1$
			buffer.append(Messages.getString("XmlValidatorHandler.CONTENT")); //$NON-NLS-1$
			buffer.append(currentTag);
		}
		return buffer.toString();		
	}

	public int getMatchedTagsCount() {
		return matchedTagsCount;
	}

	public int getValidTagsCount() {
		return validTagsCount;
	}

	public void nextTag(String xml) {
		this.currentTag = xml;
		matchedTagsCount++;
	}

	public void incrementValidTags() {
		this.validTagsCount++;
	}
	
	public void setOmitWarnings(boolean omit){
		this.omitWarnings = omit;
	}
	
	public boolean getOmitWarnings(){
		return this.omitWarnings;
	}
	
	public void setSource(String source) {
		this.source = source;
	}
}
