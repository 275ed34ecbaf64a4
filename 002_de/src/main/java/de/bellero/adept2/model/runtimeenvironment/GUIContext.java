package de.bellero.adept2.model.runtimeenvironment;

/**
 * The environment in which an application shows its user interface, given by the GUI manager of
 * the runtime manager.
 */
public interface GUIContext
{
	/** Releases the GUI context. */
	public void close();
}
