package de.bellero.adept2.model.common;

/**
 * Provides the model viewer classes of plug-ins.
 */
public interface ModelViewerProvider {

	/**
	 * @param pluginID the ID of the plug-in
	 * @return the class through which the plug-in data of the plug-in is viewed, <code>null</code>
	 *         if the plug-in has none
	 */
	Class<?> getModelViewerClass(String pluginID);
}
