package de.bellero.adept2.util.i18n;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders locales by their string form (e.g. "de" &lt; "de_DE" &lt; "en"); {@link Locale#ROOT} comes
 * first.
 */
public class LocaleComparator implements Comparator<Locale>, Serializable {

	/**
	 * Serializable so that sorted maps and sets built with it can be serialised too.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public int compare(Locale o1, Locale o2) {
		// Neither locale may be null.
		return o1.toString().compareTo(o2.toString());
	}
}
