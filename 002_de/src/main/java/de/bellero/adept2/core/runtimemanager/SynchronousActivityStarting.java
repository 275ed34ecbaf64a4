package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException;

import java.net.URI;

/**
 * Sub-service of a runtime manager that starts or resumes an activity at the execution manager
 * and returns the GUI context of its component at once.
 */
public interface SynchronousActivityStarting
{
	/**
	 * @param stateListener the activity state listener to register, may be null
	 * @return the GUI context of the started activity
	 */
	public GUIContext startActivitySynchronously(SessionToken session, EBPInstanceReference activity,
			ExecutionMode executionMode, URI[] stateListener) throws InvalidActivityStateException,
			InvalidInstanceStateException, AgentUnknownException, WrongAgentException, WrongRuntimeManagerException;

	/**
	 * Resumes the activity without registering a state listener.
	 */
	public GUIContext resumeActivitySynchronously(SessionToken session, EBPInstanceReference activity)
			throws InvalidActivityStateException, InvalidInstanceStateException, AgentUnknownException,
			WrongAgentException, WrongRuntimeManagerException;

	/**
	 * Resumes the activity and registers the given state listener URIs for it.
	 */
	public GUIContext resumeActivitySynchronously(SessionToken session, EBPInstanceReference activity,
			URI[] stateListener) throws InvalidActivityStateException, InvalidInstanceStateException,
			AgentUnknownException, WrongAgentException, WrongRuntimeManagerException;

	/** Unregisters an activity state listener of the activity. */
	public void unregisterActivityStateListener(SessionToken session, EBPInstanceReference activity,
			URI[] stateListener);
}
