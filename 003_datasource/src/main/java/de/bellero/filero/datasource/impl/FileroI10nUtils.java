package de.bellero.filero.datasource.impl;

import java.util.Locale;
import java.util.Map;

/**
 * Helpers for choosing among the translations FILERO keeps for captions and messages.
 */
public final class FileroI10nUtils {

	private FileroI10nUtils() {
	}

	/**
	 * Chooses the translation for the first of the preferred locales that has one. For each locale an exact match is
	 * tried first, then a translation for its language alone, then a translation for any other variant of its language.
	 *
	 * @param translations the translations by locale (may be null or empty)
	 * @param preferredLocales the locales in order of preference
	 * @return the translation, or null if none of the preferred locales has one
	 */
	public static String getTranslation(Map<Locale, String> translations, Locale... preferredLocales) {
		if (translations == null || translations.isEmpty() || preferredLocales == null) {
			return null;
		}
		for (Locale locale : preferredLocales) {
			// Null entries among the preferred locales are skipped.
			if (locale == null) {
				continue;
			}
			String translation = translations.get(locale);
			if (translation != null) {
				return translation;
			}
			// Language-only fallback, e.g. de_CH finds a translation stored under de.
			translation = translations.get(new Locale(locale.getLanguage()));
			if (translation != null) {
				return translation;
			}
			// Map iteration order decides which variant wins, e.g. de_AT or de_DE for de_CH when
			// both exist.
			for (Map.Entry<Locale, String> entry : translations.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null
						&& entry.getKey().getLanguage().equalsIgnoreCase(locale.getLanguage())) {
					return entry.getValue();
				}
			}
		}
		return null;
	}
}
