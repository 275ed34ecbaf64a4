package de.bellero.adept2.model.worklistmodel;

/**
 * Thrown when a work item is not in the state an operation needs.
 */
public class InvalidWorklistItemStateException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Kept apart from the message so callers read the state without parsing text.
	 */
	private final String worklistItemState;

	/**
	 * @param worklistItemState the name of the state of the item
	 */
	public InvalidWorklistItemStateException(String worklistItemState)
	{
		// A null state shows as 'null' in the message.
		super(String.format("The work item is in the wrong state '%s'.", worklistItemState));
		this.worklistItemState = worklistItemState;
	}

	/** @return the name of the state of the item */
	public String getWorklistItemState()
	{
		return worklistItemState;
	}
}
