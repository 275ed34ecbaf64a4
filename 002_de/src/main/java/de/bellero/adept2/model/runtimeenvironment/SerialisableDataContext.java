package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Map;

/**
 * A data context that is transferred to or from a client: it holds the input values and the
 * stored output values itself.
 */
public interface SerialisableDataContext extends DataContext, PluginDataContainer
{
	/** @return the input parameters and their data types */
	public Map<String, AdeptDataType> getParameters();

	/** @return the output parameters and their data types */
	public Map<String, AdeptDataType> getOutputParameters();

	/** @return whether no values can be stored (e.g. view-only execution) */
	public boolean isReadOnly();
}
