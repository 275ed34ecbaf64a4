package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Map;

/**
 * Parameter values with their data types, e.g. the data attached to an activity or the public
 * data of an instance.
 */
public interface ParameterDataContext extends InputDataContext, PluginDataContainer
{
	/** @return the parameters and their data types */
	public Map<String, AdeptDataType> getParameters();
}
