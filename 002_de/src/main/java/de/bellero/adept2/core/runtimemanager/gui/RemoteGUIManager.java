package de.bellero.adept2.core.runtimemanager.gui;

/**
 * A GUI manager of a client that shows the user interfaces of activities run elsewhere.
 */
public interface RemoteGUIManager extends GUIManager
{
}
