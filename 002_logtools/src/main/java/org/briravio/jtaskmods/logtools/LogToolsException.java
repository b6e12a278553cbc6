package org.briravio.jtaskmods.logtools;

/**
 * Unchecked, so callers are not forced to catch logging failures.
 */
public class LogToolsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public LogToolsException() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 *            an error message
	 */
	public LogToolsException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 *            an error message
	 * @param cause
	 *            the cause of this error
	 */
	public LogToolsException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor
	 * 
	 * @param cause
	 *            the cause of this error
	 */
	public LogToolsException(Throwable cause) {
		super(cause);
	}

}
