package de.bellero.adept2.core.client;

import java.util.EventObject;

/**
 * Signals that the selected element of a graphical user interface has changed. The source is the
 * newly selected element.
 */
public class SelectedGUIElementChangedEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param selectedElement
	 *            the newly selected element
	 */
	public SelectedGUIElementChangedEvent(Object selectedElement)
	{
		super(selectedElement);
	}
}
