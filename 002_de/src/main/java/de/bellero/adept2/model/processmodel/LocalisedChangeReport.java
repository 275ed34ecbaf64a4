package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.i18n.LocalisationFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A {@link ChangeReport} with its messages in several locales.
 */
public class LocalisedChangeReport extends ChangeReport {

	private static final long serialVersionUID = 1L;

	/**
	 * @param base the base URI of the affected elements
	 * @param oldInstanceID the ID of the instance before the change
	 * @param localisationFactory creates localised views of the model elements inserted into
	 *        messages, may be <code>null</code>
	 * @param locales the locales of the messages, the most preferred first
	 */
	public LocalisedChangeReport(URI base, UUID oldInstanceID, LocalisationFactory localisationFactory,
			Locale... locales) {
		// Nulls and repeated locales are dropped before reaching the base class. The first
		// occurrence keeps its place, so the most preferred locale stays first. For example, (de,
		// null, en, de) becomes [de, en].
		super(base, oldInstanceID, localisationFactory, distinct(locales));
	}

	/**
	 * @param locales locales, may be <code>null</code> or contain <code>null</code>
	 * @return the distinct locales without <code>null</code>
	 */
	private static List<Locale> distinct(Locale[] locales) {
		List<Locale> ret = new ArrayList<>();
		if (locales != null) {
			for (Locale l : locales) {
				// The contains check is a linear scan, which is fine for the handful of locales a
				// report carries.
				if (l != null && !ret.contains(l)) {
					ret.add(l);
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the result followed by one line per entry with its message in the given locale (or
	 * the default message if the entry has none in the locale).
	 * @param locale the locale of the messages
	 * @return the summary
	 */
	public synchronized String getReportSummary(Locale locale) {
		StringBuilder sb = new StringBuilder(getSimpleReportSummary());
		for (LocalisedReportEntry e : getReportEntries()) {
			// A locale the entry has no message for, including one not passed to the constructor,
			// falls back to the default message.
			String message = e.getAllMessages().get(locale);
			if (message == null) {
				message = e.getMessage();
			}
			sb.append('\n').append(e.getReportEntryType());
			if (e.getCheckID() != null) {
				sb.append(" [").append(e.getCheckID()).append(']');
			}
			// Entries with no affected elements, whether null or empty, get no bracketed list.
			if (e.getAffectedElements() != null && e.getAffectedElements().length > 0) {
				sb.append(' ').append(Arrays.toString(e.getAffectedElements()));
			}
			sb.append(": ").append(message);
		}
		return sb.toString();
	}
}
