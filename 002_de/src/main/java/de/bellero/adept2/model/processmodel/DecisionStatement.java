package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * One decision of a decision activity: its ID, its label and its statement.
 */
public interface DecisionStatement extends PluginDataContainer, UserAttributeContainer, Serializable {

	/**
	 * @return the ID of the decision
	 */
	long getDecisionID();

	/**
	 * @return the label of the decision
	 */
	String getDecisionLabel();

	/**
	 * @return the statement (expression) of the decision
	 */
	String getDecisionStatement();

	/**
	 * Redeclared from PluginDataContainer; lookup is by plugin ID.
	 */
	@Override
	PluginData getPluginData(String pluginID);

	@Override
	Map<String, PluginData> getPluginDatas();

	/**
	 * Redeclared to keep the decision statement contract complete.
	 */
	@Override
	Map<String, Set<String>> getSupportedPlugins();

	/**
	 * User attributes of the decision as string pairs.
	 */
	@Override
	Map<String, String> getUserAttributes();
}
