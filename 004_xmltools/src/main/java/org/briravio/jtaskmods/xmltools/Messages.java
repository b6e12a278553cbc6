package org.briravio.jtaskmods.xmltools;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class defines a utility methods to help translate texts.
 */
public final class Messages {
	private static final String BUNDLE_NAME = "org.briravio.jtaskmods.xmltools.messages"; //$NON-NLS-1$

	/**
	 * Loaded once, when the class is first used. If the bundle cannot be found, class
	 * initialisation fails, and every later use of the class fails with it, not only this lookup.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Only static access; never instantiated.
	 */
	private Messages() {
	}

	/**
	 * Returns the translation of the text defined by a key.
	 * This method simply searched for the corresponding text in a ressource 
	 * bundle. If no text is found for the given key, then a result string is returned.
	 * The result is composed of the key and the '!' char as follows: <char><key><char>
	 * @param key The key to identify the text to translate.
	 * @return The translation of the text corresponding to the key, or the key.
	 */
	public static String getString(String key) {
		// A missing key never throws: key "X" yields "!X!", so unknown keys stay visible in
		// messages.
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
