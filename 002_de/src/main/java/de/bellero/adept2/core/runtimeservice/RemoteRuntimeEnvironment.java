/*
 * Declares the calls an external client makes while it runs an activity of an execution session.
 * The client fetches the localised activity and any requests still waiting for a reply, answers
 * them, saves and reads back its application state and savepoints, and reports how the application
 * ended. Every call except replyMessage names the session by ID, and each may throw
 * UnknownSessionException.
 */
package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;

import java.util.List;

/**
 * Sub-service of the runtime service through which an external client running an activity
 * fetches its requests and reports savepoints and the termination.
 */
public interface RemoteRuntimeEnvironment
{
	public ActivityInstance getLocalisedActivityInstance(SessionToken token, String sessionID)
			throws UnknownSessionException;

	/**
	 * A client that named no execution message listener polls here and answers each message
	 * through replyMessage.
	 */
	public List<ExecutionMessage> getUnrepliedRequests(SessionToken token, String sessionID)
			throws UnknownSessionException;

	/**
	 * Unlike the other calls, this one takes no session ID apart from the reply.
	 */
	public boolean replyMessage(SessionToken token, ReplyMessage<?> reply) throws UnknownSessionException;

	/**
	 * The application state is read as raw bytes for a named savepoint, which can be paired with
	 * getLastSavepoint.
	 */
	public byte[] getApplicationState(SessionToken token, String sessionID, String savepoint)
			throws UnknownSessionException;

	public String getLastSavepoint(SessionToken token, String sessionID) throws UnknownSessionException;

	public void setApplicationState(SessionToken token, String sessionID, byte[] applicationState)
			throws UnknownSessionException;

	/**
	 * The savepoint is stored together with the flush flag and the current data context.
	 */
	public void setSavepoint(SessionToken token, String sessionID, String savepoint, boolean flush,
			SerialisableDataContext context) throws UnknownSessionException;

	/**
	 * Each end report from here down also passes the data context as it stood at that point.
	 */
	public void applicationSuspended(SessionToken token, String sessionID, SerialisableDataContext context)
			throws UnknownSessionException;

	public void applicationReset(SessionToken token, String sessionID, SerialisableDataContext context)
			throws UnknownSessionException;

	public void applicationResetTo(SessionToken token, String sessionID, String savepoint,
			SerialisableDataContext context) throws UnknownSessionException;

	public void applicationResetToPreviousSavepoint(SessionToken token, String sessionID,
			SerialisableDataContext context) throws UnknownSessionException;

	public void applicationClosed(SessionToken token, String sessionID, SerialisableDataContext context)
			throws UnknownSessionException;

	/**
	 * There are three overloads for failure: one takes a message, state and error code, one takes
	 * an ApplicationFailedException, and one takes an ApplicationEnvironmentException.
	 */
	public void applicationFailed(SessionToken token, String sessionID, String errorMessage, String state,
			long errorCode, SerialisableDataContext context) throws UnknownSessionException;

	public void applicationFailed(SessionToken token, String sessionID, ApplicationFailedException afe,
			SerialisableDataContext dataContext) throws UnknownSessionException;

	public void applicationFailed(SessionToken token, String sessionID, ApplicationEnvironmentException aeee,
			SerialisableDataContext dataContext) throws UnknownSessionException;
}
