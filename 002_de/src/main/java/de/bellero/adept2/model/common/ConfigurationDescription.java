package de.bellero.adept2.model.common;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.util.Map;

/**
 * Describes the entries a configuration may have.
 */
public interface ConfigurationDescription extends Serializable {

	/**
	 * @return the descriptions of the entries (entry name to description); never
	 *         <code>null</code>
	 */
	Map<String, ConfigurationEntry> getEntries();

	/**
	 * The description of a configuration entry.
	 */
	public interface ConfigurationEntry extends PluginDataContainer, UserAttributeContainer, Serializable {

		/**
		 * @return the name of the entry
		 */
		String getName();

		/**
		 * @return the description of the entry
		 */
		String getDescription();

		/**
		 * @return the data type of the entry's value
		 */
		AdeptDataType getDataType();

		/**
		 * @return whether the entry is optional
		 */
		boolean isOptional();

		/**
		 * @return the restrictions of the entry's value, each of the form
		 *         "&lt;type&gt;[/&lt;options&gt;]: &lt;data&gt;" (see {@link RestrictionType});
		 *         never <code>null</code>
		 */
		String[] getRestrictions();
	}
}
