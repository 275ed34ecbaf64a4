package de.bellero.adept2.model.common.plugindata;

import java.util.UUID;

/**
 * The plug-in data of the escalation measure instantiating a process.
 * The data is read through a view created by
 * {@link de.bellero.adept2.model.common.viewer.ModelViewer#createView(java.util.Map, Class)}.
 */
public interface InstantiateProcessMeasureData {
	/**
	 * @return the ID of the template to instantiate
	 */
	UUID getTemplateID();
}
