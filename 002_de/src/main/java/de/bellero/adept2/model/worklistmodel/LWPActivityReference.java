package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * The reference of a work item to a sub-process (light-weight process) of an instance.
 */
public class LWPActivityReference extends ADEPT2EBPReference
{
	private static final long serialVersionUID = 1L;

	public LWPActivityReference(UUID instanceID, UUID instanceLogId, UUID baseTemplateID, int nodeID, int nodeIteration,
			URI[] executionManagerURIs, URI[] runtimeManagerURIs, ExecutionControlProperties executionControlProperties,
			Map<String, String> userAttributes)
	{
		// EBPType.LWP marks every reference of this class as one to a sub-process.
		super(EBPType.LWP, instanceID, instanceLogId, baseTemplateID, nodeID, nodeIteration, executionManagerURIs,
				runtimeManagerURIs, executionControlProperties, userAttributes);
	}

	/** A reference to a sub-process not started at a runtime manager. */
	public LWPActivityReference(UUID instanceID, UUID instanceLogId, UUID baseTemplateID, int nodeID, int nodeIteration,
			URI[] executionManagerURIs, ExecutionControlProperties executionControlProperties,
			Map<String, String> userAttributes)
	{
		// No runtime manager URIs: null is passed on for them.
		this(instanceID, instanceLogId, baseTemplateID, nodeID, nodeIteration, executionManagerURIs, null,
				executionControlProperties, userAttributes);
	}

	/**
	 * @param ebpIR the reference of the sub-process at the execution manager
	 * @param lwp the sub-process
	 * @param userAttributes the user attributes of the reference
	 */
	public LWPActivityReference(EBPInstanceReference ebpIR, LightWeightProcessInstance lwp,
			Map<String, String> userAttributes)
	{
		// Instance data comes from the execution manager reference, the control properties from
		// the sub-process; both are dereferenced, so neither may be null.
		this(ebpIR.getInstanceID(), ebpIR.getInstanceLogId(), ebpIR.getBaseTemplateID(), ebpIR.getNodeID(),
				ebpIR.getNodeIteration(), ebpIR.getExecutionManagerURIs(), ebpIR.getRuntimeManagerURIs(),
				lwp.getExecutionControlProperties(), userAttributes);
	}

	@Override
	public String getActivityReferenceType()
	{
		// Tells this reference type apart from the others, such as the top-level one that
		// WorklistFilters matches by its name.
		return "de.bellero.LWPActivityReference";
	}

	/** @return null: a sub-process has no executable component */
	@Override
	public String getExecutableComponentName()
	{
		return null;
	}

	/** @return null: a sub-process has no GUI context */
	@Override
	public String getGUIContextID()
	{
		return null;
	}
}
