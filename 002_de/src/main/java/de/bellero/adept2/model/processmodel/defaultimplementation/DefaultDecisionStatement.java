package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.processmodel.DecisionStatement;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Default implementation of {@link DecisionStatement}. Statements are equal if ID, label and
 * statement are equal.
 */
public class DefaultDecisionStatement extends DefaultPluginDataContainer implements DecisionStatement {

	private static final long	serialVersionUID	= 1L;

	/** The label of the decision. */
	private final String		decisionLabel;

	/** The statement of the decision. */
	private final String		decisionStatement;

	/** The ID of the decision. */
	private final long			decisionID;

	/**
	 * @param decisionLabel the label of the decision
	 * @param decisionStatement the statement (expression) of the decision
	 * @param decisionID the ID of the decision
	 * @param supportedPlugins the supported plugins by extension point or <code>null</code>
	 * @param pluginData the plugin data by plugin ID
	 * @param userAttributes the user attributes or <code>null</code>
	 */
	public DefaultDecisionStatement(String decisionLabel, String decisionStatement, long decisionID,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes) {
		this.decisionLabel = decisionLabel;
		this.decisionStatement = decisionStatement;
		this.decisionID = decisionID;
		// This reuses the data element helper, so plugin IDs without plugin data are skipped in
		// the same way.
		DefaultDataElement.addSupportedPlugins(this, supportedPlugins, pluginData);
		setUserAttributes(userAttributes);
	}

	@Override
	public long getDecisionID() {
		return this.decisionID;
	}

	@Override
	public String getDecisionLabel() {
		return this.decisionLabel;
	}

	@Override
	public String getDecisionStatement() {
		return this.decisionStatement;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any DecisionStatement implementation is compared through its getters. Plugin data and
		// user attributes are not part of equality.
		if (!(obj instanceof DecisionStatement)) {
			return false;
		}
		DecisionStatement other = (DecisionStatement) obj;
		return this.decisionID == other.getDecisionID() && Objects.equals(this.decisionLabel, other.getDecisionLabel())
				&& Objects.equals(this.decisionStatement, other.getDecisionStatement());
	}

	@Override
	public int hashCode() {
		// The hash uses only the ID. This stays consistent with equals, since equal statements
		// share an ID; statements with the same ID but a different label collide but stay unequal.
		return Long.hashCode(this.decisionID);
	}

	@Override
	public String toString() {
		return this.decisionID + ": " + this.decisionLabel + " (" + this.decisionStatement + ")";
	}
}
