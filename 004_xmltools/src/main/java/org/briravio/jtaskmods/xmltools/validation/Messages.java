package org.briravio.jtaskmods.xmltools.validation;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class is specifically used for locating the resource bundle and reading the key/values that he has.
 */
public final class Messages {

	private static final String BUNDLE_NAME = "org.briravio.jtaskmods.xmltools.validation.messages"; //$NON-NLS-1$

	/**
	 * The bundle is loaded once when the class is initialised; if it is missing, every use of this
	 * class fails.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e) {
			// A missing key yields "!KEY!" rather than an exception, so a gap shows in the output
			// instead of stopping validation.
			return '!' + key + '!';
		}
	}
}
