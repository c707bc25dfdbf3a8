/*
 * Fetches one key from a named ResourceBundle for the default locale; a missing bundle or key
 * throws MissingResourceException.
 */
package com.ibm.security.util;

import java.util.ResourceBundle;

/**
 * Looks up the localized strings of the security classes.
 */
public class ResourcesMgr {

	/**
	 * Returns the string for the key from the ResourceBundle of the given name.
	 */
	public static String getString(String key, String bundleName) {
		return ResourceBundle.getBundle(bundleName).getString(key);
	}

}
