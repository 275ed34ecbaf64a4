package de.bellero.adept2.model.common.plugindata;

/**
 * The plug-in data of the escalation measure delegating a work item.
 * The data is read through a view created by
 * {@link de.bellero.adept2.model.common.viewer.ModelViewer#createView(java.util.Map, Class)}.
 */
public interface DelegationMeasureData {
	/**
	 * @return the staff assignment rule selecting the delegate of an assigned work item
	 */
	String getAssignedDelegationRule();

	/**
	 * @return the staff assignment rule selecting the delegate of an unassigned work item
	 */
	String getUnassignedDelegationRule();

	/**
	 * @return the comment of the delegation
	 */
	String getDelegationComment();
}
