package de.bellero.adept2.model.globals;

import java.util.Locale;

/**
 * Constants of the worklist model.
 */
public final class WorklistConstants {

	private WorklistConstants() {
		// constants only
	}

	/**
	 * The states of a worklist item.
	 */
	public enum WorklistItemState {
		/** the item is offered to the agents of its worklists */
		AVAILABLE,
		/** the item is assigned to one agent */
		ASSIGNED,
		/** the item has been started */
		STARTED,
		/** the item is suspended */
		SUSPENDED,
		/** an enquiry has been made for the item */
		ENQUIRED
	}

	/**
	 * The kinds of changes of a worklist item reported in worklist updates.
	 */
	public enum WorklistItemUpdateType {
		/** the item was added */
		ADDED,
		/** the item was changed */
		CHANGED,
		/** the item was removed */
		REMOVED,
		/** the item was added or changed */
		ADDED_OR_CHANGED,
		/** the item was removed or is unchanged */
		REMOVED_OR_NOTHING
	}

	/**
	 * The named priorities of worklist items. Priorities are integers; a higher value means a
	 * higher priority.
	 */
	public enum Priority {
		/** the priority of a worklist item that has not been raised or lowered */
		NORMAL(0);

		private final int	priority;

		Priority(int priority) {
			this.priority = priority;
		}

		/**
		 * @return the integer value of this priority
		 */
		public int getPriority() {
			return this.priority;
		}

		/**
		 * Returns the text of the given priority: the name of the named priority with this value,
		 * otherwise the value itself formatted for the given locale.
		 * @param priority the priority of a worklist item
		 * @param locale the locale to format the value with
		 * @return the text of the priority
		 */
		public static String toString(int priority, Locale locale) {
			// The first named priority whose value matches wins, so two names with the same value
			// would always give the earlier one.
			for (Priority p : values()) {
				if (p.priority == priority) {
					return p.name();
				}
			}
			// A value without a name falls back to the number formatted for the locale; e.g. 5
			// gives "5" and -3 gives "-3", while only 0 gives "NORMAL".
			return String.format(locale, "%d", Integer.valueOf(priority));
		}
	}
}
