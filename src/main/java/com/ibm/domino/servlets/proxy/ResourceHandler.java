/*
 * Loads the proxy's message texts from one resource bundle through this class's own class loader.
 * The one-argument lookups use the default locale and turn a missing bundle or key into the key
 * wrapped in exclamation marks instead of throwing.
 */
package com.ibm.domino.servlets.proxy;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the bundle's texts in com/ibm/domino/servlets/proxy/messages.properties (and its
 * locale variants). Log texts are read for the default locale.
 */
public class ResourceHandler {

	private static final String BUNDLE_NAME = "com.ibm.domino.servlets.proxy.messages"; //$NON-NLS-1$

	/**
	 * @param locale the locale of the texts
	 * @return the bundle of texts for that locale
	 */
	public static ResourceBundle getResourceBundle(Locale locale) {
		return ResourceBundle.getBundle(BUNDLE_NAME, locale, ResourceHandler.class.getClassLoader());
	}

	/**
	 * @return the text of key for the default locale, or "!key!" when there is none
	 */
	public static String getString(String key) {
		try {
			// A MissingResourceException from either getBundle or the key lookup lands in the
			// catch below, so for key "A" the result is "!A!".
			return getString(key, getResourceBundle(Locale.getDefault()));
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	/**
	 * @return the text of key in the bundle
	 * @throws MissingResourceException when the bundle has no such key
	 */
	public static String getString(String key, ResourceBundle bundle) {
		return bundle.getString(key);
	}

	/**
	 * @return the log text of key
	 */
	public static String getLoggingString(String key) {
		return getString(key);
	}
}
