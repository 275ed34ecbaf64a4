package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Map;

/**
 * An activity that decides which branch of an XOR split is taken.
 */
public interface DecisionActivityInstance extends ActivityInstance
{
	/** @return the output parameter the decision ID is written to */
	public ProcessModelParameter getDecisionParameter();

	/** @return the decision statements by decision ID */
	public Map<Long, DecisionStatement> getDecisionStatements();
}
