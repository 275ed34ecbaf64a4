package de.bellero.adept2.core.automaticclient;

/**
 * A task that handles one work item of a worklist handler.
 */
public interface ItemHandler extends Runnable
{
	/**
	 * Invalidates the task so that it does nothing (more) when it runs.
	 *
	 * @return whether it was invalidated before it began to handle the item
	 */
	public boolean invalidate();
}
