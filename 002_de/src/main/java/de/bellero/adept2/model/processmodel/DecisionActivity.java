package de.bellero.adept2.model.processmodel;

import java.util.Map;

/**
 * An activity whose decision parameter selects the branch an XOR split continues with. Each
 * decision (ID) has a statement and is assigned to the edge code of one outgoing edge.
 */
public interface DecisionActivity extends Activity {

	/**
	 * @return the output parameter that holds the decision
	 */
	ProcessModelParameter getDecisionParameter();

	/**
	 * @return the IDs of all decisions
	 */
	long[] getDecisionIDs();

	/**
	 * @param edgeCode the edge code of an outgoing edge
	 * @return the IDs of the decisions assigned to the edge code (empty if none)
	 */
	long[] getDecisionID(long edgeCode);

	/**
	 * @param decisionID the ID of a decision
	 * @return the edge code the decision is assigned to
	 */
	long getEdgeCode(long decisionID);

	/**
	 * @param decisionID the ID of a decision
	 * @return the label of the decision or <code>null</code>
	 */
	String getDecisionLabel(long decisionID);

	/**
	 * @param decisionID the ID of a decision
	 * @return the statement of the decision or <code>null</code>
	 */
	DecisionStatement getDecisionStatement(long decisionID);

	/**
	 * @return all decision statements by their decision ID
	 */
	Map<Long, DecisionStatement> getDecisionStatements();
}
