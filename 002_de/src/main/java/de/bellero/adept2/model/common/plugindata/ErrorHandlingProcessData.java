package de.bellero.adept2.model.common.plugindata;

import java.util.UUID;

/**
 * The plug-in data naming the process that handles the failure of an activity.
 * The data is read through a view created by
 * {@link de.bellero.adept2.model.common.viewer.ModelViewer#createView(java.util.Map, Class)}.
 */
public interface ErrorHandlingProcessData {
	/**
	 * @return the ID of the template of the error handling process
	 */
	UUID getTemplateID();

	/**
	 * The input parameters of an error handling process, filled with the data of the failed
	 * activity.
	 */
	public static enum ErrorHandlingParameter {
		/**
		 * Each parameter's name is its parameterName, not the constant's name. Renaming a constant
		 * leaves the name used for the parameter unchanged.
		 */
		EBP_TYPE("EBPType"),
		EC_NAME("ECName"),
		INSTANCE_ID("InstanceID"),
		INSTANCE_NAME("InstanceName"),
		INSTANCE_LOG_ID("InstanceLogID"),
		INSTANCE_SUPERVISOR_AGENT_ID("InstanceSupervisorAgentID"),
		INSTANCE_SUPERVISOR_ORG_POSITION_ID("InstanceSupervisorOrgPositionID"),
		IS_ACTIVITY("IsActivity"),
		ITERATION_ID("IterationID"),
		NODE_ID("NodeID"),
		NODE_NAME("NodeName"),
		NODE_STAFF_ASSIGNMENT_RULE("NodeStaffAssignmentRule"),
		PERFORMING_AGENT_AGENT_ID("PerformingAgentAgentID"),
		PERFORMING_AGENT_ORG_POSITION_ID("PerformingAgentOrgPositionID"),
		TEMPLATE_ID("TemplateID"),
		TEMPLATE_NAME("TemplateName"),
		ERROR_CODE("ErrorCode"),
		ERROR_STATE("ErrorState"),
		ERROR_MESSAGE("ErrorMessage"),
		ERROR_COUNT("ErrorCount"),
		/**
		 * This is the only parameter with a user-defined type: the parameter DataContext has the
		 * type DataContainer.
		 */
		DATA_CONTEXT("DataContext", "DataContainer");

		/** the name of the parameter */
		public final String parameterName;

		/** the name of the user-defined type of the parameter, <code>null</code> if none */
		public final String udtName;

		private ErrorHandlingParameter(String parameterName) {
			// Parameters without a user-defined type get a null udtName.
			this(parameterName, null);
		}

		private ErrorHandlingParameter(String parameterName, String udtName) {
			this.parameterName = parameterName;
			this.udtName = udtName;
		}
	}
}
