package de.bellero.adept2.model.events;

import java.sql.ResultSet;

/**
 * The event that a polling statement returned rows.
 */
public interface ResultSetEvent extends Event
{
	/** @return the rows of the event; the result set is scrollable */
	public ResultSet getResultSet();
}
