/*
 * Signals that an activity was handed to a runtime manager other than the ones it is bound to. It
 * keeps the activity reference and the URIs of the expected managers for whoever catches it.
 */
package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.net.URI;
import java.util.Arrays;

/**
 * Thrown when an activity is given to another runtime manager than the one it is bound to.
 */
public class WrongRuntimeManagerException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final EBPInstanceReference ebpInstanceReference;
	private final URI[] expectedRuntimeManager;

	public WrongRuntimeManagerException(EBPInstanceReference ebpInstanceReference, URI[] expectedRuntimeManager)
	{
		// Arrays.toString writes the managers as a bracketed list such as [a, b], or as null when
		// no array is given.
		super(String.format("The activity '%s' must be executed by the runtime manager %s.", ebpInstanceReference,
				Arrays.toString(expectedRuntimeManager)));
		this.ebpInstanceReference = ebpInstanceReference;
		this.expectedRuntimeManager = expectedRuntimeManager;
	}

	public EBPInstanceReference getEBPInstanceReference()
	{
		return ebpInstanceReference;
	}

	public URI[] getExpectedRuntimeManager()
	{
		// Returns the same array the constructor received.
		return expectedRuntimeManager;
	}
}
