package de.bellero.filero.datasource;

import java.io.Serializable;

/**
 * {@link Serializable} representation of a FILERO principal (user or user group).
 *
 * @see de.bellero.filero.datasource
 */
public interface FileroPrincipal extends Serializable {

	/**
	 * @return This principal's ID.
	 */
	long getId();


	/**
	 * @return true, if this principal is new.
	 */
	boolean isNew();
}
