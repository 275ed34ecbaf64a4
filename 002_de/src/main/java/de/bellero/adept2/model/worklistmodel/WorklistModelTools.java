package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.processmodel.Instance;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for the localisation data of work items. The localisations are kept in the plug-in
 * data "ProcessLocalisation" with keys <code>&lt;attribute&gt;.&lt;locale&gt;</code>.
 */
public final class WorklistModelTools
{
	/** the plug-in holding the localisations */
	private static final String LOCALISATION_PLUGIN = "ProcessLocalisation";

	private WorklistModelTools()
	{
	}

	/**
	 * Gives the plug-in data of a process step for its work item: the localised names of the
	 * step ("Name.*") become the localised titles of the item ("Title.*").
	 *
	 * @param ebpInstance the process step
	 * @return the plug-in data for the work item
	 */
	public static Map<String, PluginData> renameL10nKeys(ExecutableBusinessProcessInstance ebpInstance)
	{
		// The map is copied, so putting the renamed localisation below leaves the map of the step
		// as it is.
		Map<String, PluginData> ret = new HashMap<>(ebpInstance.getPluginDatas());
		PluginData loc = ret.get(LOCALISATION_PLUGIN);
		if (null != loc)
		{
			Map<String, String> data = new HashMap<>();
			for (Map.Entry<String, String> e : loc.getPluginData().entrySet())
			{
				String key = e.getKey();
				if (key.startsWith("Name."))
				{
					// "Name.de" becomes "Title.de"; all other keys are kept as they are. If
					// "Title.de" is there as well, the entry the HashMap yields last wins.
					key = "Title" + key.substring("Name".length());
				}
				data.put(key, e.getValue());
			}
			// A new plug-in data object replaces the entry, so loc itself is not changed.
			ret.put(LOCALISATION_PLUGIN, new DefaultPluginData(LOCALISATION_PLUGIN, data));
		}
		return ret;
	}

	/**
	 * Gives the localisation data of the work item that stands for a top-level instance: the
	 * localised names of the template ("ProcessTemplateName.*"), of the instance
	 * ("ProcessInstanceName.*", also the name of the item "Name.*") and the localised description
	 * of the template ("Description.*").
	 *
	 * @param instance the instance
	 * @return the plug-in data "ProcessLocalisation", empty if there are no localisations
	 */
	public static Map<String, PluginData> mergeTlpiLocalisation(Instance instance)
	{
		Map<String, String> data = new HashMap<>();
		PluginData templLoc = instance.getTemplate().getPluginData(LOCALISATION_PLUGIN);
		if (null != templLoc)
		{
			for (Map.Entry<String, String> e : templLoc.getPluginData().entrySet())
			{
				if (e.getKey().startsWith("Name."))
				{
					// "Name.en" becomes "ProcessTemplateName.en"; template keys other than
					// "Name.*" and "Description.*" are dropped.
					data.put("ProcessTemplateName" + e.getKey().substring("Name".length()), e.getValue());
				}
				else if (e.getKey().startsWith("Description."))
				{
					data.put(e.getKey(), e.getValue());
				}
			}
		}
		// The template's names were renamed above, so the instance's "Name.*" keys below cannot
		// clash with them.
		PluginData instLoc = instance.getPluginData(LOCALISATION_PLUGIN);
		if (null != instLoc)
		{
			for (Map.Entry<String, String> e : instLoc.getPluginData().entrySet())
			{
				if (e.getKey().startsWith("Name."))
				{
					data.put("ProcessInstanceName" + e.getKey().substring("Name".length()), e.getValue());
					data.put(e.getKey(), e.getValue());
				}
			}
		}
		Map<String, PluginData> ret = new HashMap<>();
		// Without any localisation the map is empty rather than holding empty plug-in data.
		if (!data.isEmpty())
		{
			ret.put(LOCALISATION_PLUGIN, new DefaultPluginData(LOCALISATION_PLUGIN, data));
		}
		return ret;
	}
}
