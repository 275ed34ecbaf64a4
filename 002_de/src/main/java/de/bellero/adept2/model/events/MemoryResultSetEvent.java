package de.bellero.adept2.model.events;

/**
 * A result set event whose rows are held in memory, so they can be read after the database connection was closed
 * and by several handlers.
 */
public interface MemoryResultSetEvent extends ResultSetEvent
{
	/** @return the number of rows of the event */
	public int getRowCount();
}
