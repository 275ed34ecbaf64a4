package de.bellero.adept2.model.common;

import java.io.Serializable;
import java.util.Map;

/**
 * The data of a plug-in attached to a model element: a set of string entries that the plug-in
 * with the given ID interprets.
 */
public interface PluginData extends Serializable {

	/**
	 * @return the ID of the plug-in the data belongs to
	 */
	String getPluginID();

	/**
	 * @return the entries of the plug-in data (name to value); never <code>null</code>
	 */
	Map<String, String> getPluginData();

	/**
	 * @param name the name of the entry
	 * @return the value of the entry, <code>null</code> if there is none
	 */
	String getPluginDataEntry(String name);
}
