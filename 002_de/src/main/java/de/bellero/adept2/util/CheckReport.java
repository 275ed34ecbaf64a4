package de.bellero.adept2.util;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Collects the results of checks (e.g. of a process template). Each {@link ReportEntry entry} has a
 * {@link ResultType result type}; the result of the whole report is the most severe type of its
 * entries, or {@link ResultType#OK} without entries.
 */
public class CheckReport implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The result types, from the least to the most severe one.
	 */
	public enum ResultType {
		/** no problem */
		OK,
		/** a remark */
		INFO,
		/** a possible problem */
		WARNING,
		/** a problem */
		FAILURE
	}

	/**
	 * One result of a check.
	 */
	public static class ReportEntry implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String checkID;
		private final ResultType type;
		private final URI[] affectedElements;
		private final String message;

		/**
		 * @param checkID the ID of the check that made the entry, may be <code>null</code>
		 * @param type the result type
		 * @param affectedElements the identifiers of the elements the entry is about, may be
		 *            <code>null</code>
		 * @param message the message
		 */
		public ReportEntry(String checkID, ResultType type, URI[] affectedElements, String message) {
			this.checkID = checkID;
			this.type = ArgChecks.notNull(type, "type");
			// The array is copied here and in the getter, so callers cannot change an entry
			// afterwards. Null becomes an empty array, so readers need no null check.
			this.affectedElements = null == affectedElements ? new URI[0] : affectedElements.clone();
			this.message = message;
		}

		/**
		 * @return the ID of the check that made the entry or <code>null</code>
		 */
		public String getCheckID() {
			return checkID;
		}

		/**
		 * @return the result type
		 */
		public ResultType getReportEntryType() {
			return type;
		}

		/**
		 * @return the identifiers of the elements the entry is about
		 */
		public URI[] getAffectedElements() {
			return affectedElements.clone();
		}

		/**
		 * @return the message
		 */
		public String getMessage() {
			return message;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(type);
			// The check ID and the affected elements are left out when absent.
			if (null != checkID) {
				sb.append(" [").append(checkID).append(']');
			}
			if (affectedElements.length > 0) {
				sb.append(' ').append(Arrays.toString(affectedElements));
			}
			// A null message is printed as "null".
			sb.append(": ").append(message);
			return sb.toString();
		}
	}

	/** the identifier the identifiers of the affected elements are based on */
	private final URI base;

	/** the locale of the messages */
	private final Locale preferredLocale;

	/** the entries in the order they were added */
	private final List<ReportEntry> entries = new ArrayList<>();

	/**
	 * Creates a report with messages in {@link Locale#ROOT}.
	 *
	 * @param base the identifier the identifiers of the affected elements are based on (e.g. that of
	 *            the checked template), may be <code>null</code>
	 */
	public CheckReport(URI base) {
		this(base, Locale.ROOT);
	}

	/**
	 * @param base the identifier the identifiers of the affected elements are based on (e.g. that of
	 *            the checked template), may be <code>null</code>
	 * @param preferredLocale the locale of the messages
	 */
	public CheckReport(URI base, Locale preferredLocale) {
		this.base = base;
		this.preferredLocale = ArgChecks.notNull(preferredLocale, "preferredLocale");
	}

	/**
	 * @return the identifier the identifiers of the affected elements are based on
	 */
	public URI getBase() {
		return base;
	}

	/**
	 * @return the locale of the messages
	 */
	public Locale getPreferredLocale() {
		return preferredLocale;
	}

	/**
	 * Adds an entry that concerns no particular element.
	 *
	 * @param checkID the ID of the check, may be <code>null</code>
	 * @param type the result type
	 * @param message the message
	 */
	public void addReportEntry(String checkID, ResultType type, String message) {
		addReportEntry(checkID, type, null, message);
	}

	/**
	 * @param checkID the ID of the check, may be <code>null</code>
	 * @param type the result type
	 * @param affectedElements the identifiers of the elements concerned, may be <code>null</code>
	 * @param message the message
	 */
	public void addReportEntry(String checkID, ResultType type, URI[] affectedElements, String message) {
		addEntry(new ReportEntry(checkID, type, affectedElements, message));
	}

	/**
	 * Adds an entry; subclasses use it to add entries of their own kind.
	 *
	 * @param entry the entry
	 */
	protected synchronized void addEntry(ReportEntry entry) {
		// Every method that reads or writes entries is synchronised on the report; new ones must
		// be too.
		entries.add(ArgChecks.notNull(entry, "entry"));
	}

	/**
	 * @return the entries in the order they were added
	 */
	public synchronized List<? extends ReportEntry> getReportEntries() {
		// The copy is made under the lock, so callers can iterate it while entries are still being
		// added.
		return Collections.unmodifiableList(new ArrayList<>(entries));
	}

	/**
	 * @return the most severe result type of the entries, {@link ResultType#OK} if there are none
	 */
	public synchronized ResultType getCheckResult() {
		// Without entries the result stays OK.
		ResultType ret = ResultType.OK;
		for (ReportEntry e : entries) {
			// Ordinals are compared, so the declaration order of ResultType defines severity.
			// Reordering the constants changes every result.
			if (e.getReportEntryType().ordinal() > ret.ordinal()) {
				ret = e.getReportEntryType();
			}
		}
		return ret;
	}

	/**
	 * @return the result and the number of entries of each type, e.g. "FAILURE (FAILURE: 2, WARNING: 1)"
	 */
	public synchronized String getSimpleReportSummary() {
		Map<ResultType, Integer> counts = new EnumMap<>(ResultType.class);
		for (ReportEntry e : entries) {
			counts.merge(e.getReportEntryType(), 1, Integer::sum);
		}
		StringBuilder sb = new StringBuilder();
		sb.append(getCheckResult()).append(" (");
		boolean first = true;
		// Counts are listed from the most severe type down, and only for types that occur. An
		// empty report gives "OK ()".
		for (int i = ResultType.values().length - 1; i >= 0; i--) {
			ResultType rt = ResultType.values()[i];
			if (counts.containsKey(rt)) {
				if (!first) {
					sb.append(", ");
				}
				sb.append(rt).append(": ").append(counts.get(rt));
				first = false;
			}
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * @return the result followed by one line per entry
	 */
	public synchronized String getReportSummary() {
		// Each entry follows on its own line, in the order it was added, as given by
		// ReportEntry.toString().
		StringBuilder sb = new StringBuilder(getSimpleReportSummary());
		for (ReportEntry e : entries) {
			sb.append('\n').append(e);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getReportSummary();
	}
}
