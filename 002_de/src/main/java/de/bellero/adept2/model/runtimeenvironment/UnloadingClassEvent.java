package de.bellero.adept2.model.runtimeenvironment;

import java.io.Serializable;

/**
 * The event passed to the termination notification <code>public static void unloadingClass(UnloadingClassEvent)</code>
 * of an executable component class when the class is about to be unloaded: for a non-shared class when its component
 * has ended, for a shared class when the runtime registry terminates.
 */
public class UnloadingClassEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Whether the class is shared by several components. */
	private final boolean shared;

	/**
	 * @param shared
	 *            whether the class is shared by several components
	 */
	public UnloadingClassEvent(boolean shared)
	{
		// When true, the event comes when the runtime registry terminates, not when one of the
		// components using the class ends.
		this.shared = shared;
	}

	/** @return whether the class is shared by several components (and unloaded when the runtime registry ends) */
	public boolean isShared()
	{
		return shared;
	}

	@Override
	public String toString()
	{
		return "UnloadingClassEvent[shared=" + shared + "]";
	}
}
