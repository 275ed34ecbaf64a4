package de.bellero.adept2.util.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of one locale, read from a resource bundle.
 */
public class Messages {

	private final ResourceBundle bundle;

	/**
	 * @param bundle the bundle the messages are read from
	 */
	public Messages(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * @param key the key of the message
	 * @return the message, or the key enclosed in exclamation marks (e.g. "!Some.Key!") if the bundle
	 *         has no message for it
	 */
	public String getString(String key) {
		String ret;
		try {
			// A null key makes the bundle throw NullPointerException, which is not caught here.
			ret = bundle.getString(key);
		}
		catch (MissingResourceException mre) {
			// A missing message does not fail the caller; the marked key shows the gap in the
			// output.
			ret = '!' + key + '!';
		}
		return ret;
	}

	/**
	 * @return the locale of the bundle the messages are read from
	 */
	public Locale getLocale() {
		// After fallback this can be a parent of the requested locale, e.g. "de" for "de_AT".
		return bundle.getLocale();
	}
}
