package de.bellero.adept2.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.LocaleUtils;

import de.bellero.adept2.util.i18n.Messages;

/**
 * Helpers for locales and localised texts.
 */
public final class LocaleTools {

	private LocaleTools() {
	}

	/**
	 * Parses the string form of a locale, e.g. "de", "de_DE", "de_DE_variant" or the language tag
	 * "de-DE".
	 *
	 * @param localeString the string form
	 * @return the locale, {@link Locale#ROOT} for an empty string, or <code>null</code> if the string
	 *         is <code>null</code> or not the form of a locale
	 */
	public static Locale parseLocaleString(String localeString) {
		Locale ret = null;
		if (null != localeString) {
			String s = localeString.trim();
			try {
				// Only a '-' after the first character with no '_' selects the language-tag form.
				// "de_DE" and "-de" go to LocaleUtils.
				if (s.indexOf('-') > 0 && s.indexOf('_') < 0) {
					ret = Locale.forLanguageTag(s);
					// forLanguageTag does not throw. A tag with nothing usable gives an empty
					// locale, which is treated as not a locale.
					if (ret.toString().isEmpty()) {
						ret = null;
					}
				}
				else {
					// LocaleUtils.toLocale throws IllegalArgumentException for a malformed string,
					// which is caught below.
					ret = s.isEmpty() ? Locale.ROOT : LocaleUtils.toLocale(s);
				}
			}
			catch (IllegalArgumentException iae) {
				ret = null;
			}
		}
		return ret;
	}

	/**
	 * Gives the locales to try in turn for the given preferred locales: each locale followed by its
	 * less specific forms (e.g. de_DE_x, de_DE, de), without duplicates and without
	 * {@link Locale#ROOT}.
	 *
	 * @param preferredLocales the preferred locales, the most preferred first; may be
	 *            <code>null</code>
	 * @return the fallback sequence, empty if there are no preferred locales
	 */
	public static List<Locale> getFallbackSequence(Locale... preferredLocales) {
		// The set drops duplicates but keeps each locale at its first position: (de_DE, de_AT)
		// gives [de_DE, de, de_AT].
		Set<Locale> ret = new LinkedHashSet<>();
		if (null != preferredLocales) {
			for (Locale locale : preferredLocales) {
				if (null != locale) {
					ret.addAll(getFallbacks(locale));
				}
			}
		}
		return new ArrayList<>(ret);
	}

	/**
	 * @param locale the locale, may be <code>null</code>
	 * @return the string forms of the locale and its less specific forms, e.g. ["de_DE", "de"]
	 */
	public static List<String> getFallbackSequenceStrings(Locale locale) {
		List<String> ret = new ArrayList<>();
		for (Locale l : getFallbackSequence(locale)) {
			ret.add(l.toString());
		}
		return ret;
	}

	private static List<Locale> getFallbacks(Locale locale) {
		List<Locale> ret = new ArrayList<>(3);
		// Only language, country and variant are used, so script and extensions are dropped. Empty
		// parts are skipped, so ROOT never appears.
		String lang = locale.getLanguage();
		String country = locale.getCountry();
		String variant = locale.getVariant();
		if (!variant.isEmpty()) {
			ret.add(new Locale(lang, country, variant));
		}
		if (!country.isEmpty()) {
			ret.add(new Locale(lang, country));
		}
		if (!lang.isEmpty()) {
			ret.add(new Locale(lang));
		}
		return ret;
	}

	/**
	 * Picks the text for a locale from localised texts: the text of the locale or of its less
	 * specific forms, else that of {@link Locale#ROOT}.
	 *
	 * @param locale the locale
	 * @param texts the localised texts
	 * @return the text or <code>null</code> if none fits
	 */
	public static String getLocalisedString(Locale locale, Map<Locale, String> texts) {
		String ret = null;
		if (null != texts) {
			// A null value counts as missing. ROOT is tried last because the sequence never
			// contains it; a null locale tries only ROOT.
			for (Locale l : getFallbackSequence(locale)) {
				ret = texts.get(l);
				if (null != ret) {
					break;
				}
			}
			if (null == ret) {
				ret = texts.get(Locale.ROOT);
			}
		}
		return ret;
	}

	/**
	 * Puts the message with the given key in each of the given locales into a map.
	 *
	 * @param target the map to fill, <code>null</code> for a new one
	 * @param msgKey the key of the message
	 * @param locales the locales
	 * @param provider provides the messages of a locale
	 * @return the filled map
	 */
	public static Map<Locale, String> fillLocalisedMessage(Map<Locale, String> target, String msgKey, List<Locale> locales,
			Function<Locale, Messages> provider) {
		// Existing entries of target for these locales are overwritten. The given map itself is
		// filled and returned.
		Map<Locale, String> ret = null == target ? new HashMap<>() : target;
		for (Locale locale : locales) {
			ret.put(locale, provider.apply(locale).getString(msgKey));
		}
		return ret;
	}
}
