package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;

/**
 * A runtime manager for activities that run in an external client: the starts are passed to the
 * client as execution messages, and the client reports through the remote runtime environment.
 */
@ProxyAllow
public interface RuntimeService extends RuntimeManager
{
	/**
	 * Covariant override. The runtime service hands out the remote execution control, whose
	 * requests go to the client as messages and whose timed variants wait for its acknowledgement.
	 */
	@Override
	public RemoteExecutionControlManager getExecutionControlManager();

	/** @return the sub-service with which clients start activities */
	public RemoteActivityStarting getRemoteActivityStarting();

	/** @return the sub-service with which running clients report */
	public RemoteRuntimeEnvironment getRuntimeEnvironment();

	/** @return the sub-service with which running clients report their progress */
	public RemoteProgressMonitor getProgressMonitor();

	/** @return the progress monitor of the execution session */
	public ProgressMonitor getProgressMonitor(SessionToken session, String executionSessionID)
			throws UnknownSessionException;
}
