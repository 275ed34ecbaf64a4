package de.bellero.adept2.core.client;

/**
 * Is notified when the selected element of a graphical user interface changes.
 */
public interface SelectedGUIElementChangedListener
{
	/**
	 * @param selectionChangeEvent
	 *            describes the change
	 */
	public void guiSelectionChanged(SelectedGUIElementChangedEvent selectionChangeEvent);
}
