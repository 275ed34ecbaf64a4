package de.bellero.adept2.core.runtimemanager.gui;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.defaultimplementation.ComponentExecutor;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;

/**
 * The service of a runtime manager that gives the executed activities their GUI context.
 */
@ProxyAllow
public interface GUIManager extends ADEPT2Service
{
	/**
	 * @param activity the activity
	 * @param ebpIR the reference of the activity
	 * @param sessionID the ID of the execution session
	 * @param executionContext the execution context of the activity
	 * @param executionControlManager the execution control of the runtime manager
	 * @param componentExecutor the executor that runs the component
	 * @return the GUI context of the activity
	 */
	public GUIContext getGUIContext(SessionToken session, ActivityInstance activity, EBPInstanceReference ebpIR,
			String sessionID, ExecutionContext executionContext, ExecutionControlManager executionControlManager,
			ComponentExecutor componentExecutor);
}
