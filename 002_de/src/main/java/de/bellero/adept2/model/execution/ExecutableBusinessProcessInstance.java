package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

/**
 * The executable business process of a node of an instance as it is executed: an activity, a
 * sub-process or (for the worklist of the initiator) the whole top-level process.
 */
public interface ExecutableBusinessProcessInstance extends PluginDataContainer, UserAttributeContainer, Serializable
{
	public String getProcessType();

	public String getProcessTemplateVersion();

	public String getProcessTemplateName();

	public String getProcessInstanceName();

	public String getName();

	public String getDescription();

	public UUID getIconID();

	public ExecutionControlProperties getExecutionControlProperties();

	/**
	 * ActivityInstance narrows this to ActivityConfiguration.
	 */
	public Configuration getConfiguration();

	/** @return the parameters of the access type */
	public Set<ProcessModelParameter> getParameters(AccessType accessType);

	/** @return the data attached to the process step (shown with the work item) */
	public ParameterDataContext getAttachedDataContext();

	public String getGroupName();

	public String getGroupExecutionContext();
}
