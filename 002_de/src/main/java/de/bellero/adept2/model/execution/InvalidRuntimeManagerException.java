/*
 * Signals an activity whose runtime manager is not valid, as an InvalidActivityStateException that
 * also carries the activity reference and names its runtime manager URIs in the message.
 */
package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.util.Arrays;

/**
 * Thrown when the runtime manager of an activity cannot be reached or is not valid.
 */
public class InvalidRuntimeManagerException extends InvalidActivityStateException
{
	private static final long serialVersionUID = 1L;

	private final EBPInstanceReference activity;

	public InvalidRuntimeManagerException(EBPInstanceReference activity, NodeState activityState)
	{
		// createMessage is static because the message must be built before the superclass
		// constructor runs.
		super(createMessage(activity), activityState);
		this.activity = activity;
	}

	public InvalidRuntimeManagerException(EBPInstanceReference activity, NodeState activityState, Throwable cause)
	{
		super(createMessage(activity), activityState, cause);
		this.activity = activity;
	}

	private static String createMessage(EBPInstanceReference activity)
	{
		// With a null activity both placeholders print null, giving "The runtime manager null of
		// the activity 'null' is not valid."
		return String.format("The runtime manager %s of the activity '%s' is not valid.",
				null == activity ? null : Arrays.toString(activity.getRuntimeManagerURIs()), activity);
	}

	/** @return the activity */
	public EBPInstanceReference getActivity()
	{
		return activity;
	}
}
