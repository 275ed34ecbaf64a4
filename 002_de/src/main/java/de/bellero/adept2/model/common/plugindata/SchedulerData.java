package de.bellero.adept2.model.common.plugindata;

/**
 * The plug-in data with which the scheduler plans a work item.
 * The data is read through a view created by
 * {@link de.bellero.adept2.model.common.viewer.ModelViewer#createView(java.util.Map, Class)}.
 */
public interface SchedulerData {
	/**
	 * @return the priority of the work item
	 */
	int getPriority();

	/**
	 * @return the complexity of the work item
	 */
	long getComplexity();

	/**
	 * @return the due date: absolute (milliseconds since the epoch) if positive, relative to
	 *         {@link #getDueDateReference()} if negative
	 */
	long getDueDate();

	/**
	 * @return the point in time a relative due date refers to, 0 for the activation
	 */
	long getDueDateReference();

	/**
	 * @return the staff assignment rule of the agents the work item may be delegated to
	 */
	String getDelegationRule();

	/**
	 * @return the ID of the procedure handling delegations
	 */
	String getDelegationHandlingProcedureID();

	/**
	 * @return the ID of the procedure handling the distribution
	 */
	String getDistributionHandlingProcedureID();
}
