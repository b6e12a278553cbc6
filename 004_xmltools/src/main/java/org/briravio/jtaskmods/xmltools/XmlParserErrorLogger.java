package org.briravio.jtaskmods.xmltools;

import org.briravio.jtaskmods.logtools.ILogger;
import org.briravio.jtaskmods.logtools.LogToolsException;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Simple error logger for XML parsing exceptions, which can be used to print the exceptions.
 * 
 */
public class XmlParserErrorLogger implements ErrorHandler {
	/**
	 * Receives every parser warning and error; fatal errors go to its error level.
	 */
	private ILogger logger;

	/**
	 * Creates an XmlParserErrorLogger with the logger given by the parameter.
	 * 
	 * @param logger
	 *            the logger used to print the errors
	 */
	public XmlParserErrorLogger(ILogger logger) {
		// Must not be null; all handler methods call it.
		this.logger = logger;
	}

	/**
	 * Logs the <code>SAXParseException</code> exception as a warning.
	 * 
	 * @param exception
	 *            the exception to be logged
	 * @throws SAXException
	 *             the input <code>exception</code>, if it cannot be logged
	 */
	public void error(SAXParseException exception) throws SAXException {
		StringBuffer buffer = new StringBuffer();
		// The format is "line:column - systemId - message"; systemId may be null and prints
		// "null".
		buffer.append(exception.getLineNumber());
		buffer.append(":");
		buffer.append(exception.getColumnNumber());
		buffer.append(" - ");
		buffer.append(exception.getSystemId());
		buffer.append(" - ");
		buffer.append(exception.getMessage());
		try {
			// Recoverable errors go at warning level, so parsing goes on unless logging fails.
			logger.warning(buffer.toString());
		} catch (LogToolsException e) {
			// Throwing the parse exception ends the parse; the logging failure itself is
			// discarded.
			throw exception;
		}
	}

	/**
	 * Logs the <code>SAXParseException</code> exception as an error.
	 * 
	 * @param exception
	 *            the exception to be logged
	 * @throws SAXException
	 *             the input <code>exception</code>, if it cannot be logged
	 */
	public void fatalError(SAXParseException exception) throws SAXException {
		StringBuffer buffer = new StringBuffer();
		// Same format as error.
		buffer.append(exception.getLineNumber());
		buffer.append(":");
		buffer.append(exception.getColumnNumber());
		buffer.append(" - ");
		buffer.append(exception.getSystemId());
		buffer.append(" - ");
		buffer.append(exception.getMessage());
		try {
			// Only fatal errors are logged at error level.
			logger.error(buffer.toString());
		} catch (LogToolsException e) {
			// The parser stops after a fatal error anyway; rethrowing reports it to the caller.
			throw exception;
		}
	}

	/**
	 * Logs the <code>SAXParseException</code> exception as a warning.
	 * 
	 * @param exception
	 *            the exception to be logged
	 * @throws SAXException
	 *             the input <code>exception</code>, if it cannot be logged
	 */
	public void warning(SAXParseException exception) throws SAXException {
		StringBuffer buffer = new StringBuffer();
		// Same format as error.
		buffer.append(exception.getLineNumber());
		buffer.append(":");
		buffer.append(exception.getColumnNumber());
		buffer.append(" - ");
		buffer.append(exception.getSystemId());
		buffer.append(" - ");
		buffer.append(exception.getMessage());
		try {
			// Same level as recoverable errors.
			logger.warning(buffer.toString());
		} catch (LogToolsException e) {
			// A logging failure turns a warning into a thrown exception, ending the parse.
			throw exception;
		}
	}
}
