package de.bellero.adept2.model.common;

import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.i18n.Messages;

import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * A {@link CheckReport} whose entries carry their message in several locales: the preferred
 * locales of the report and {@link Locale#ROOT}, which gives the default message.
 */
public class LocalisedCheckReport extends CheckReport {

	private static final long serialVersionUID = 1L;

	/** the preferred locales, the most preferred first */
	private final List<Locale> preferredLocales;

	/** creates localised views of the model elements inserted into messages */
	private final transient LocalisationFactory localisationFactory;

	/**
	 * @param base the base URI of the affected elements
	 * @param localisationFactory creates localised views of the model elements inserted into
	 *            messages, may be <code>null</code>
	 * @param preferredLocales the preferred locales, the most preferred first
	 */
	protected LocalisedCheckReport(URI base, LocalisationFactory localisationFactory, List<Locale> preferredLocales) {
		// The base report uses the most preferred locale. With an empty list it falls back to
		// Locale.ROOT.
		super(base, preferredLocales.isEmpty() ? Locale.ROOT : preferredLocales.get(0));
		this.localisationFactory = localisationFactory;
		// The list is copied and wrapped, so later changes to the caller's list do not reach the
		// report. Callers of getPreferredLocales cannot modify it either.
		this.preferredLocales = Collections.unmodifiableList(new ArrayList<>(preferredLocales));
	}

	/**
	 * Creates a check report. Without preferred locales a plain {@link CheckReport} is created,
	 * otherwise a {@link LocalisedCheckReport}.
	 *
	 * @param base the base URI of the affected elements
	 * @param localisationFactory creates localised views of the model elements inserted into
	 *            messages, may be <code>null</code>
	 * @param preferredLocales the preferred locales, the most preferred first; may be
	 *            <code>null</code>
	 * @return the new report
	 */
	public static CheckReport createLocalisedCheckReport(URI base, LocalisationFactory localisationFactory, Locale... preferredLocales) {
		List<Locale> locales = new ArrayList<>();
		// A null array and null elements are skipped and duplicates are dropped, keeping
		// first-seen order, e.g. (de, null, en, de) gives [de, en].
		if (null != preferredLocales) {
			for (Locale l : preferredLocales) {
				if (null != l && !locales.contains(l)) {
					locales.add(l);
				}
			}
		}
		CheckReport ret;
		// With no usable locale a plain CheckReport is returned, so callers cannot assume the
		// result is a LocalisedCheckReport.
		if (locales.isEmpty()) {
			ret = new CheckReport(base);
		} else {
			ret = new LocalisedCheckReport(base, localisationFactory, locales);
		}
		return ret;
	}

	/**
	 * @return the preferred locales, the most preferred first
	 */
	public List<Locale> getPreferredLocales() {
		return preferredLocales;
	}

	/**
	 * Adds an entry with its message in several locales.
	 *
	 * @param checkID the ID of the check
	 * @param type the result type
	 * @param message the default message
	 * @param messages the messages per locale
	 */
	public void addReportEntry(String checkID, ResultType type, String message, Map<Locale, String> messages) {
		addReportEntry(checkID, type, null, message, messages);
	}

	/**
	 * Adds an entry with its message in several locales.
	 *
	 * @param checkID the ID of the check
	 * @param type the result type
	 * @param affectedElements the affected elements, may be <code>null</code>
	 * @param message the default message
	 * @param messages the messages per locale
	 */
	public void addReportEntry(String checkID, ResultType type, URI[] affectedElements, String message, Map<Locale, String> messages) {
		addEntry(new LocalisedReportEntry(checkID, type, affectedElements, message, messages));
	}

	@Override
	public void addReportEntry(String checkID, ResultType type, URI[] affectedElements, String message) {
		// Plain entries are routed through the localised overload, so they too become
		// LocalisedReportEntry instances.
		addReportEntry(checkID, type, affectedElements, message, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized List<LocalisedReportEntry> getReportEntries() {
		// This unchecked cast holds only while every entry added is a LocalisedReportEntry.
		return (List<LocalisedReportEntry>) super.getReportEntries();
	}

	/**
	 * Adds an entry whose message is given by a key. To a {@link LocalisedCheckReport} the
	 * message is added in all its preferred locales and in {@link Locale#ROOT}, to another report
	 * in its preferred locale.
	 *
	 * @param report the report
	 * @param checkID the ID of the check
	 * @param type the result type
	 * @param affectedElements the affected elements, may be <code>null</code>
	 * @param msgKey the key of the message
	 * @param provider provides the messages of a locale
	 * @param args the arguments inserted into the message; {@link LocalisedString}s are inserted
	 *            localised, other objects as they are
	 */
	public static void addLocalisedReportEntry(CheckReport report, String checkID, ResultType type, URI[] affectedElements, String msgKey,
			Function<Locale, Messages> provider, Object... args) {
		if (report instanceof LocalisedCheckReport) {
			LocalisedCheckReport lcr = (LocalisedCheckReport) report;
			Map<Locale, String> messages = new LinkedHashMap<>();
			for (Locale locale : lcr.preferredLocales) {
				messages.put(locale, getLocalisedMessage(msgKey, locale, provider, report, args));
			}
			// The ROOT message also serves as the entry's default message.
			String message = getLocalisedMessage(msgKey, Locale.ROOT, provider, report, args);
			messages.put(Locale.ROOT, message);
			lcr.addReportEntry(checkID, type, affectedElements, message, messages);
		} else {
			// A plain report gets the message only in its single preferred locale.
			report.addReportEntry(checkID, type, affectedElements,
					getLocalisedMessage(msgKey, report.getPreferredLocale(), provider, report, args));
		}
	}

	/**
	 * Gets a message in a locale: the message with the given key, into which the arguments are
	 * inserted (see {@link MessageFormat}). The arguments are localised with the localisation
	 * factory of the report, if it is a {@link LocalisedCheckReport}.
	 *
	 * @param msgKey the key of the message
	 * @param locale the locale
	 * @param provider provides the messages of a locale
	 * @param report the report the message is meant for, may be <code>null</code>
	 * @param args the arguments inserted into the message; {@link LocalisedString}s are inserted
	 *            localised, other objects as they are
	 * @return the message
	 */
	public static String getLocalisedMessage(String msgKey, Locale locale, Function<Locale, Messages> provider, CheckReport report,
			Object... args) {
		// Outside a LocalisedCheckReport, LocalisedString arguments are localised with a null
		// factory.
		LocalisationFactory locFac = (report instanceof LocalisedCheckReport) ? ((LocalisedCheckReport) report).localisationFactory : null;
		String pattern = provider.apply(locale).getString(msgKey);
		// A null args array counts as no arguments. The values go into a new array, so the
		// caller's args are left unchanged.
		Object[] values = new Object[null == args ? 0 : args.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = (args[i] instanceof LocalisedString) ? ((LocalisedString) args[i]).toLocalisedString(locFac, locale) : args[i];
		}
		// The locale also governs how numbers and dates inserted into the pattern are formatted.
		MessageFormat format = new MessageFormat(pattern, locale);
		return format.format(values);
	}

	/**
	 * An entry of a {@link LocalisedCheckReport}.
	 */
	public static class LocalisedReportEntry extends ReportEntry {

		private static final long serialVersionUID = 1L;

		/** the messages per locale */
		private final Map<Locale, String> messages;

		/**
		 * @param checkID the ID of the check
		 * @param type the result type
		 * @param affectedElements the affected elements, may be <code>null</code>
		 * @param message the default message
		 * @param messages the messages per locale, may be <code>null</code>
		 */
		public LocalisedReportEntry(String checkID, ResultType type, URI[] affectedElements, String message, Map<Locale, String> messages) {
			super(checkID, type, affectedElements, message);
			// The map is copied so later changes to the caller's map do not reach the entry. A
			// null map becomes an empty one.
			this.messages = (null == messages) ? new HashMap<>() : new HashMap<>(messages);
			// This guarantees a ROOT message. A ROOT message the caller passed explicitly takes
			// precedence over the default message.
			if (!this.messages.containsKey(Locale.ROOT)) {
				this.messages.put(Locale.ROOT, message);
			}
		}

		/**
		 * @return the messages per locale (including {@link Locale#ROOT} for the default
		 *         message)
		 */
		public Map<Locale, String> getAllMessages() {
			return Collections.unmodifiableMap(messages);
		}

		@Override
		public String toString() {
			// Locales are listed only when there is more than the guaranteed ROOT message.
			return super.toString() + (messages.size() > 1 ? " " + Arrays.toString(messages.keySet().toArray()) : "");
		}
	}
}
