package de.bellero.adept2.base.security.callbacks;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.Callback;

/**
 * Asks to choose among the org positions of an authenticated agent.
 */
public class OrgPositionChoiceCallback implements Callback, Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<QualifiedAgent>	choices;
	private final boolean				multipleSelectionsAllowed;
	private List<QualifiedAgent>		selectedAgents;

	/**
	 * @param choices
	 *            the org positions of the agent
	 * @param multipleSelectionsAllowed
	 *            whether more than one org position may be chosen
	 */
	public OrgPositionChoiceCallback(List<QualifiedAgent> choices, boolean multipleSelectionsAllowed)
	{
		// The choices are copied and wrapped, so later changes to the caller's list neither add
		// nor remove choices.
		this.choices = Collections.unmodifiableList(new ArrayList<QualifiedAgent>(choices));
		this.multipleSelectionsAllowed = multipleSelectionsAllowed;
		// Starts empty and unmodifiable, so getSelectedAgents never returns null.
		this.selectedAgents = Collections.emptyList();
	}

	/**
	 * @return the org positions to choose from
	 */
	public List<QualifiedAgent> getChoices()
	{
		return choices;
	}

	/**
	 * Sets the chosen org positions. Only positions among the choices are kept.
	 * 
	 * @param selected
	 *            the chosen org positions
	 * @throws IllegalArgumentException
	 *             if more than one position is chosen although this is not allowed
	 */
	public void setSelectedAgents(List<QualifiedAgent> selected)
	{
		List<QualifiedAgent> ret = new ArrayList<QualifiedAgent>(selected.size());
		for (QualifiedAgent agent : selected)
		{
			// Unknown agents and repeats are dropped and the order is kept; with choices [A, B],
			// the selection [B, X, B] becomes [B].
			if (choices.contains(agent) && !ret.contains(agent))
				ret.add(agent);
		}
		// Counted after filtering, so [A, A] is accepted when only one position may be chosen; on
		// the exception the previous selection stays.
		if (!multipleSelectionsAllowed && ret.size() > 1)
			throw new IllegalArgumentException("Only one org position may be chosen.");
		this.selectedAgents = ret;
	}

	/**
	 * @return the chosen org positions, empty if none is chosen
	 */
	public List<QualifiedAgent> getSelectedAgents()
	{
		return selectedAgents;
	}
}
