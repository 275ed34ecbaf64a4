package de.bellero.adept2.core.executionmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.types.SerialisablePair;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Sub-service of the execution manager that creates, starts and controls process instances.
 */
public interface InstanceControl
{
	/** @return an empty data container for the input data of an instance of the template */
	public InstanceDataContainer createInstanceDataContainer(SessionToken parentSession, UUID processTemplateID);

	/** @return the data context of the public (instance) data of the instance */
	public ParameterDataContext getPublicDataContext(SessionToken parentSession, UUID instanceID);

	/** Creates and starts an instance of the template. */
	public UUID createAndStartInstance(SessionToken parentSession, UUID templateID, URI[] stateListener)
			throws InvalidTemplateStateException, InvalidDataContainerException;

	/** Creates and starts an instance of the template with the given runtime managers. */
	public UUID createAndStartInstance(SessionToken parentSession, UUID templateID, URI[] rtMgr, URI[] stateListener)
			throws InvalidTemplateStateException, InvalidDataContainerException;

	/** Creates and starts an instance of the template with the input data of the execution context. */
	public UUID createAndStartInstance(SessionToken parentSession, UUID templateID, ExecutionContext executionContext,
			URI[] rtMgr, URI[] stateListener) throws InvalidTemplateStateException, InvalidDataContainerException;

	/** Creates and starts the sub-instance of a sub-process activity. */
	public UUID createAndStartSubInstance(SessionToken parentSession, EBPInstanceReference superInstanceActivity,
			ExecutionContext executionContext, URI[] stateListener)
			throws InvalidTemplateStateException, InvalidDataContainerException;

	/** @return the IDs of the templates the session may instantiate */
	public Set<UUID> getInstantiableTemplates(SessionToken parentSession, boolean includeOutdated);

	/**
	 * Iterator form of getInstantiableTemplates. Each step yields a list of template IDs, not the
	 * whole set at once.
	 */
	public RemoteIterator<List<UUID>> getInstantiableTemplatesIterator(SessionToken session, boolean includeOutdated);

	/** @return the reference of the template */
	public TemplateReference getTemplateReference(SessionToken session, UUID templateID);

	/** @return the references of the templates the session may instantiate */
	public Set<TemplateReference> getInstantiableTemplateReferences(SessionToken parentSession, boolean includeOutdated);

	/**
	 * Iterator form of getInstantiableTemplateReferences. Each step yields a list of references.
	 */
	public RemoteIterator<List<TemplateReference>> getInstantiableTemplateReferencesIterator(SessionToken session,
			boolean includeOutdated);

	/** Checks the instance for inconsistencies and fixes them; @return whether some were found, and the state */
	public SerialisablePair<Boolean, ProcessConstants.InstanceExecutionStatus> checkForAndFixInconsistencies(
			SessionToken parentSession, UUID instId, boolean considerRunning) throws DataConsistencyException;

	/** Suspends the instance; @return whether it was suspended */
	public boolean suspendInstance(SessionToken parentSession, UUID instanceID, boolean propagateToRunningActs)
			throws InvalidInstanceStateException;

	/**
	 * Resumes a suspended instance without naming new state listeners.
	 */
	public void resumeInstance(SessionToken parentSession, UUID instanceID) throws InvalidInstanceStateException;

	/**
	 * Resumes the instance and names the URIs of the state listeners to be told of its further
	 * state changes.
	 */
	public void resumeInstance(SessionToken parentSession, UUID instanceID, URI[] stateListener)
			throws InvalidInstanceStateException;

	/** Stops and aborts the instance. */
	public void stopAndAbortInstance(SessionToken parentSession, UUID instanceID, boolean propagateToRunningActs,
			String errorMessage, String state, long errorCode) throws InvalidInstanceStateException;

	/**
	 * First phase of a two-phase end: the instance votes whether it can commit. commitInstance or
	 * rollbackInstance then finishes it.
	 */
	public Vote prepareCommitInstance(SessionToken session, UUID instanceID) throws InvalidInstanceStateException;

	/**
	 * Second phase after prepareCommitInstance: makes the instance's work permanent.
	 */
	public void commitInstance(SessionToken session, UUID instanceID) throws InvalidInstanceStateException;

	/**
	 * Second phase after prepareCommitInstance: undoes the instance's work.
	 */
	public void rollbackInstance(SessionToken session, UUID instanceID) throws InvalidInstanceStateException;
}
