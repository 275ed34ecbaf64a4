package de.bellero.adept2.model.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.GlobalMessagesLoader;

/**
 * Localised texts of the models, e.g. the name shown for a group of process instances. The text
 * with the number <code>n</code> is the message <code>ModelLocalisation.n</code> of the global
 * messages.
 */
public final class ModelLocalisation {

	/** The prefix of the message keys. */
	private static final String KEY_PREFIX = "ModelLocalisation.";

	private ModelLocalisation() {
	}

	/**
	 * @param locale the locale
	 * @param id the number of the text
	 * @return the text in the locale
	 */
	public static String get(Locale locale, int id) {
		// The key is the prefix plus the number, e.g. id 3 reads the message ModelLocalisation.3.
		return GlobalMessagesLoader.forLocale(locale).getString(KEY_PREFIX + id);
	}

	/**
	 * @param id the number of the text
	 * @return the text in {@link Locale#ROOT} and in the default locale (a changeable map)
	 */
	public static Map<Locale, String> get(int id) {
		Map<Locale, String> ret = new HashMap<>();
		ret.put(Locale.ROOT, get(Locale.ROOT, id));
		Locale def = Locale.getDefault();
		// If the default locale is ROOT, the second lookup is skipped and the map holds a single
		// entry.
		if (!Locale.ROOT.equals(def)) {
			ret.put(def, get(def, id));
		}
		return ret;
	}
}
