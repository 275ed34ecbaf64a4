package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

/**
 * Sub-service of the runtime service with which external clients start and resume activities.
 */
public interface RemoteActivityStarting
{
	/**
	 * Starts the activity at the execution manager.
	 *
	 * @param exeMsgListener the execution message listener the messages of the activity go to
	 * @return the session context of the started activity
	 */
	public SimpleSessionContext startActivity(SessionToken session, EBPInstanceReference activity,
			ExecutionMode executionMode, URI... exeMsgListener)
			throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException;

	/** Resumes the activity at the execution manager. */
	public SimpleSessionContext resumeActivity(SessionToken session, EBPInstanceReference activity,
			URI... exeMsgListener) throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException;

	/** @return the session context of the activity without starting it at a runtime manager */
	public SimpleSessionContext getSimpleSessionContext(SessionToken session, EBPInstanceReference activity,
			ExecutionMode executionMode) throws InvalidActivityStateException, InvalidInstanceStateException,
			WrongAgentException;

	/** @return the session contexts of the activities and the failures of those for which none could be given */
	public Pair<Map<EBPInstanceReference, SimpleSessionContext>, Map<EBPInstanceReference, Throwable>> getSimpleSessionContexts(
			SessionToken session, Collection<EBPInstanceReference> activities, ExecutionMode executionMode);
}
