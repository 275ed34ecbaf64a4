/*
 * Holds the activity data of a work item's reference (executable component name, GUI context ID,
 * view-only flag) on top of the instance and node data kept by ADEPT2EBPReference. The full
 * constructor hands the shared data to the superclass and stores the three activity fields. The
 * two other constructors delegate to it: one fixes the type to ACTIVITY and leaves out the runtime
 * manager URIs, the other copies node data from an EBPInstanceReference and activity data from an
 * ActivityInstance.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * The reference of a work item to an activity of an instance.
 */
public class ADEPT2ActivityReference extends ADEPT2EBPReference
{
	private static final long serialVersionUID = 1L;

	private final String executableComponentName;
	private final String guiContextID;
	private final boolean supportsViewOnly;

	public ADEPT2ActivityReference(EBPType type, UUID instanceID, UUID instanceLogId, UUID baseTemplateID, int nodeID,
			int nodeIteration, String executableComponentName, String guiContextID, boolean supportsViewOnly,
			URI[] executionManagerURIs, URI[] runtimeManagerURIs, ExecutionControlProperties executionControlProperties,
			Map<String, String> userAttributes)
	{
		super(type, instanceID, instanceLogId, baseTemplateID, nodeID, nodeIteration, executionManagerURIs,
				runtimeManagerURIs, executionControlProperties, userAttributes);
		this.executableComponentName = executableComponentName;
		this.guiContextID = guiContextID;
		this.supportsViewOnly = supportsViewOnly;
	}

	/**
	 * A reference to an activity (type {@link EBPType#ACTIVITY}) not started at a runtime manager.
	 */
	public ADEPT2ActivityReference(UUID instanceID, UUID instanceLogId, UUID baseTemplateID, int nodeID,
			int nodeIteration, String executableComponentName, String guiContextID, URI[] executionManagerURIs,
			ExecutionControlProperties executionControlProperties, Map<String, String> userAttributes,
			boolean supportsViewOnly)
	{
		// Passes null as runtime manager URIs, so getRuntimeManagerURIs returns null until
		// setRuntimeManagerURIs is called. The supportsViewOnly flag moves from the last parameter
		// to its place in the full constructor.
		this(EBPType.ACTIVITY, instanceID, instanceLogId, baseTemplateID, nodeID, nodeIteration,
				executableComponentName, guiContextID, supportsViewOnly, executionManagerURIs, null,
				executionControlProperties, userAttributes);
	}

	/**
	 * @param ebpIR the reference of the activity at the execution manager
	 * @param activity the activity
	 * @param userAttributes the user attributes of the reference
	 */
	public ADEPT2ActivityReference(EBPInstanceReference ebpIR, ActivityInstance activity,
			Map<String, String> userAttributes)
	{
		// Type, IDs, node, iteration and both URI arrays come from ebpIR; component name, GUI
		// context, view-only flag and execution control properties come from activity. Neither
		// argument may be null, since both are dereferenced here.
		this(ebpIR.getType(), ebpIR.getInstanceID(), ebpIR.getInstanceLogId(), ebpIR.getBaseTemplateID(),
				ebpIR.getNodeID(), ebpIR.getNodeIteration(), activity.getExecutableComponentName(),
				activity.getGUIContextID(), activity.supportsViewOnly(), ebpIR.getExecutionManagerURIs(),
				ebpIR.getRuntimeManagerURIs(), activity.getExecutionControlProperties(), userAttributes);
	}

	@Override
	public String getActivityReferenceType()
	{
		// Matches one of the four type strings listed by ActivityReference, so code holding only
		// an ActivityReference can tell this kind apart.
		return "de.bellero.ADEPT2ActivityReference";
	}

	@Override
	public String getExecutableComponentName()
	{
		return executableComponentName;
	}

	@Override
	public String getGUIContextID()
	{
		return guiContextID;
	}

	public boolean supportsViewOnly()
	{
		return supportsViewOnly;
	}
}
