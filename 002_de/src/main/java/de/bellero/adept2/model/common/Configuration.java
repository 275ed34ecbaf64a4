package de.bellero.adept2.model.common;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;

/**
 * A configuration of a model element: named entries with string values that can be read as the
 * ADEPT data types. An entry may be fixed (it may not be overridden by an inheriting element) and
 * may carry the ID of the configuration it originates from.
 */
public interface Configuration extends Serializable {

	/**
	 * @return the names of all entries
	 */
	Collection<String> getAllEntries();

	/**
	 * @param entry the name of the entry
	 * @return the value of the entry, <code>null</code> if it is not set
	 */
	String getString(String entry);

	/**
	 * @param entry the name of the entry
	 * @return the value of the entry as boolean, <code>null</code> if it is not set or cannot be
	 *         parsed
	 */
	Boolean getBoolean(String entry);

	/**
	 * @param entry the name of the entry
	 * @return the value of the entry as integer, <code>null</code> if it is not set or cannot be
	 *         parsed
	 */
	Long getInteger(String entry);

	/**
	 * @param entry the name of the entry
	 * @return the value of the entry as float, <code>null</code> if it is not set or cannot be
	 *         parsed
	 */
	Double getFloat(String entry);

	/**
	 * @param entry the name of the entry
	 * @return the value of the entry as date, <code>null</code> if it is not set or cannot be
	 *         parsed
	 */
	Date getDate(String entry);

	/**
	 * @param entry the name of the entry
	 * @return the value of the entry as URI, <code>null</code> if it is not set or cannot be parsed
	 */
	URI getURI(String entry);

	/**
	 * @param entry the name of the entry
	 * @return the value of the entry as user-defined value, <code>null</code> if it is not set or
	 *         cannot be parsed
	 */
	byte[] getUDT(String entry);

	/**
	 * @param entry the name of the entry
	 * @return whether the entry is fixed, i.e. may not be overridden
	 */
	boolean isFixed(String entry);

	/**
	 * @param entry the name of the entry
	 * @return the ID of the configuration the entry originates from, <code>null</code> if not
	 *         known
	 */
	String getConfigurationID(String entry);
}
