package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.PluginData;

/**
 * The plug-in data of the multi-level escalation: an escalation plug-in per level.
 * The data is read through a view created by
 * {@link de.bellero.adept2.model.common.viewer.ModelViewer#createView(java.util.Map, Class)}.
 */
public interface MultiLevelEscalationData {
	/**
	 * @return the levels
	 */
	LevelData[] getLevelData();

	/**
	 * @param levels the levels
	 */
	void setLevelData(LevelData[] levels);

	/**
	 * A level of a multi-level escalation.
	 */
	public interface LevelData {

		/**
		 * @return the point in time of the level: absolute (milliseconds since the epoch) if
		 *         positive, relative to {@link #getThresholdReference()} if not
		 */
		long getThreshold();

		/**
		 * @param threshold the point in time of the level
		 */
		void setThreshold(long threshold);

		/**
		 * @return the point in time a relative threshold refers to, 0 for the activation
		 */
		long getThresholdReference();

		/**
		 * @return the plug-in data of the escalation plug-in of the level
		 */
		PluginData getEscalationPluginData();

		/**
		 * @param pluginData the plug-in data of the escalation plug-in of the level
		 */
		void setEscalationPluginData(PluginData pluginData);
	}
}
