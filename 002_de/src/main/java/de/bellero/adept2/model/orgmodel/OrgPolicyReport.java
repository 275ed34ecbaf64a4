package de.bellero.adept2.model.orgmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of checking an org policy: entries with a result type, a description and the column
 * ranges of the policy text they refer to. The overall result is the most severe result of the
 * entries, or {@link ResultType#OK} without entries.
 */
public class OrgPolicyReport implements Serializable {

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
		/** an error */
		ERROR
	}

	/**
	 * A range of columns within the policy text, both zero-based and inclusive.
	 */
	public static class Range implements Serializable {

		private static final long serialVersionUID = 1L;

		private final int beginColumn;
		private final int endColumn;

		/**
		 * @param beginColumn the first column
		 * @param endColumn the last column
		 */
		public Range(int beginColumn, int endColumn) {
			this.beginColumn = beginColumn;
			this.endColumn = endColumn;
		}

		/**
		 * @return the first column
		 */
		public Integer getBeginColumn() {
			// The int is boxed, so the result is never null.
			return beginColumn;
		}

		/**
		 * @return the last column
		 */
		public Integer getEndColumn() {
			return endColumn;
		}

		@Override
		public String toString() {
			return beginColumn + "-" + endColumn;
		}
	}

	/**
	 * One result of the check.
	 */
	public static class Entry implements Serializable {

		private static final long serialVersionUID = 1L;

		private final ResultType resultType;
		private final String description;
		private final Range[] ranges;

		/**
		 * @param resultType the result type
		 * @param description the description
		 * @param ranges the column ranges the entry refers to
		 */
		public Entry(ResultType resultType, String description, Range... ranges) {
			this.resultType = resultType;
			this.description = description;
			// The array is copied so later changes by the caller don't reach the entry. An
			// explicit null array becomes empty. A single null Range still gives a one-element
			// array holding null.
			this.ranges = null == ranges ? new Range[0] : ranges.clone();
		}

		/**
		 * @return the result type
		 */
		public ResultType getResultType() {
			return resultType;
		}

		/**
		 * @return the description
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * @return the column ranges the entry refers to
		 */
		public Range[] getRanges() {
			// This returns a copy, so callers cannot replace the entry's ranges.
			return ranges.clone();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder().append(resultType).append(": ").append(description);
			for (Range r : ranges) {
				sb.append(" [").append(r).append(']');
			}
			return sb.toString();
		}
	}

	/**
	 * Every access goes through a synchronized method of this report.
	 */
	private final List<Entry> entries = new ArrayList<>();

	/**
	 * Adds an entry.
	 *
	 * @param resultType the result type
	 * @param description the description
	 * @param ranges the column ranges the entry refers to
	 */
	public synchronized void addEntry(ResultType resultType, String description, Range... ranges) {
		entries.add(new Entry(resultType, description, ranges));
	}

	/**
	 * @return the entries in the order they were added
	 */
	public synchronized Entry[] getEntries() {
		return entries.toArray(new Entry[entries.size()]);
	}

	/**
	 * @return the number of entries
	 */
	public synchronized int getEntryCount() {
		return entries.size();
	}

	/**
	 * @return the most severe result of the entries, {@link ResultType#OK} without entries
	 */
	public synchronized ResultType getOverallResult() {
		ResultType ret = ResultType.OK;
		for (Entry e : entries) {
			// This relies on the declaration order OK < INFO < WARNING < ERROR. Reordering the
			// constants changes the overall result. With no entries the result stays OK.
			if (e.getResultType().ordinal() > ret.ordinal()) {
				ret = e.getResultType();
			}
		}
		return ret;
	}

	@Override
	public synchronized String toString() {
		// getOverallResult takes the same monitor again. This is allowed because Java monitors are
		// reentrant.
		StringBuilder sb = new StringBuilder().append(getOverallResult());
		for (Entry e : entries) {
			sb.append('\n').append(e);
		}
		return sb.toString();
	}
}
