/*
 * Checked exception thrown by Proxy for bad proxy addresses and by XmlResponse when writing fails.
 */
package org.briravio.jtaskmods.webservicetools;

public class WebServiceToolsException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebServiceToolsException() {
		super();
	}

	/**
	 * @param message 
	 */
	public WebServiceToolsException(String message) {
		super(message);
	}

	/**
	 * @param message 
	 * @param cause 
	 */
	public WebServiceToolsException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause 
	 */
	public WebServiceToolsException(Throwable cause) {
		// XmlResponse wraps IOExceptions this way, so the message is taken from the cause.
		super(cause);
	}
}
