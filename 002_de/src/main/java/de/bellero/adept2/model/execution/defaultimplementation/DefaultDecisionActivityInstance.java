package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.DecisionActivityInstance;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Default implementation of {@link DecisionActivityInstance}: an activity with the parameter the
 * decision is written to and the decision statements.
 */
public class DefaultDecisionActivityInstance extends DefaultActivityInstance implements DecisionActivityInstance
{
	/**
	 * Statements are keyed and sorted by decision ID, so the map handed out iterates in ascending
	 * ID order.
	 */
	private static final long serialVersionUID = 1L;

	private final ProcessModelParameter decisionParameter;
	private final TreeMap<Long, DecisionStatement> decisionStatements;

	/**
	 * @param activity the activity (copied)
	 * @param decisionParameter the output parameter the decision ID is written to
	 * @param decisionStatements the decision statements
	 */
	public DefaultDecisionActivityInstance(ActivityInstance activity, ProcessModelParameter decisionParameter,
			Collection<DecisionStatement> decisionStatements)
	{
		super(activity);
		this.decisionParameter = decisionParameter;
		this.decisionStatements = new TreeMap<>();
		if (null != decisionStatements)
		{
			for (DecisionStatement ds : decisionStatements)
			{
				// A later statement with the same decision ID replaces an earlier one. A null
				// collection leaves the map empty.
				this.decisionStatements.put(ds.getDecisionID(), ds);
			}
		}
	}

	@Override
	public ProcessModelParameter getDecisionParameter()
	{
		return decisionParameter;
	}

	@Override
	public Map<Long, DecisionStatement> getDecisionStatements()
	{
		// This is a read-only view of the live map, not a copy.
		return Collections.unmodifiableMap(decisionStatements);
	}
}
