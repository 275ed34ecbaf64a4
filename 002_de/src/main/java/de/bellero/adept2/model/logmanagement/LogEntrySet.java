package de.bellero.adept2.model.logmanagement;

import java.io.Serializable;

/**
 * A set of log entries of one schema, read through cursors.
 */
public interface LogEntrySet extends Iterable<LogEntry>, Serializable
{
	/**
	 * A movable view onto one entry of the set. It starts before the first entry.
	 */
	public interface Cursor extends LogEntry
	{
		/** @return the position, -1 before the first entry, the entry count after the last one */
		public int getPosition();

		public void setPosition(int position);

		/** Moves to the next entry; @return false if there is none (the cursor stays) */
		public boolean nextEntry();

		/** Moves to the previous entry; @return false if there is none (the cursor stays) */
		public boolean prevEntry();

		public void beforeFirstEntry();

		public void afterLastEntry();
	}

	public Schema getSchema();

	public int getEntryCount();

	/** @return a cursor before the first entry */
	public Cursor getCursor();

	/** @return a cursor at the position */
	public Cursor getCursor(int position);
}
