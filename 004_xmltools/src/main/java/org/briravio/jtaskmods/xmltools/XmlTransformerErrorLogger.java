package org.briravio.jtaskmods.xmltools;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.briravio.jtaskmods.logtools.ILogger;

/**
 * An XML Transformer ready to use error listener.
 * 
 */
public class XmlTransformerErrorLogger implements ErrorListener {

	private ILogger logger;

	/**
	 * @param logger Logger
	 */
	public XmlTransformerErrorLogger(ILogger logger) {
		this.logger = logger;
	}

	/**
	 * send fatal error to logger
	 * 
	 * @param exception Transformer Exception
	 * @throws TransformerException cannot send fatal error
	 */
	public void fatalError(TransformerException exception) throws TransformerException {
		try {
			this.logger.error(exception.getMessageAndLocation());
		} catch (Exception e) {
			// If logging itself fails, the original transformer exception is rethrown and the
			// logging failure is dropped.
			throw exception;
		}
	}

	/**
	 * Send error to logger
	 * 
	 * @param exception Transformer Exception
	 * @throws TransformerException Cannot send error
	 */
	public void error(TransformerException exception) throws TransformerException {
		try {
			// Recoverable errors are logged at warning level; only fatal errors use the error
			// level.
			this.logger.warning(exception.getMessageAndLocation());
		} catch (Exception e) {
			throw exception;
		}
	}

	/**
	 * Send warning to logger
	 * 
	 * @param exception Transformer Exception
	 * @throws TransformerException cannot send warning
	 */
	public void warning(TransformerException exception) throws TransformerException {
		try {
			this.logger.warning(exception.getMessageAndLocation());
		} catch (Exception e) {
			throw exception;
		}
	}
}
