package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.common.LocalNotificationService;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification;
import de.bellero.adept2.core.runtimeservice.LocalExecutionMessageNotifier;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.commons.configuration2.Configuration;

/**
 * Local implementation of the {@link LocalExecutionMessageNotifier} service: the runtime service pushes the execution
 * messages of an execution session here, and they are forwarded to the listeners registered for that session (e.g.
 * by the web-service layer for its remote clients).
 */
public class DefaultLocalExecutionMessageListener extends LocalNotificationService<String, ExecutionMessageNotification>
		implements LocalExecutionMessageNotifier, ExecutionMessageNotification
{
	/**
	 * @param configuration
	 *            the configuration of the service
	 * @param registry
	 *            the registry
	 */
	public DefaultLocalExecutionMessageListener(Configuration configuration, Registry registry)
	{
		// The service is typed by the notifier interface, not by this class.
		super(configuration, registry, LocalExecutionMessageNotifier.class);
	}

	@Override
	public ExecutionMessageNotification getExecutionMessageNotification()
	{
		// The service is its own notification, so a message sent to it is forwarded to the
		// listeners of that message's session.
		return this;
	}

	@Override
	public URI[] registerExecutionMessageListener(SessionToken session, String sessionID, ExecutionMessageNotification listener)
	{
		// The session ID is the key the listeners are filed under, so null is rejected.
		ArgChecks.notNull(sessionID, "sessionID");
		return registerListener(session, sessionID, listener);
	}

	@Override
	public void unregisterExecutionMessageListener(SessionToken session, String sessionID, ExecutionMessageNotification listener)
	{
		ArgChecks.notNull(sessionID, "sessionID");
		unregisterListener(session, sessionID, listener);
	}

	/**
	 * Forwards the message to the listeners of its execution session; the first reply given is returned.
	 */
	@Override
	public ReplyMessage<?> dispatch(ExecutionMessage message)
	{
		// The holder lets the lambda pass the reply out. compareAndSet keeps only the first
		// non-null reply, and a later listener's null or reply never replaces it.
		AtomicReference<ReplyMessage<?>> reply = new AtomicReference<ReplyMessage<?>>();
		// The supplier means the text is formatted only if notify actually uses it.
		Supplier<String> msg = () -> String.format("the execution message '%s'", message);
		// false keeps the listeners registered after a message. Only executionTerminated removes
		// them.
		notify(message.getSessionID(), l -> {
			ReplyMessage<?> r = l.dispatch(message);
			if (null != r)
				reply.compareAndSet(null, r);
		}, false, msg);
		// null if no listener replied or no listener is registered for the session.
		return reply.get();
	}

	@Override
	public void executionTerminated(String sessionID)
	{
		Supplier<String> msg = () -> String.format("the end of the execution session '%s'", sessionID);
		// the session is over: its listeners are removed
		notify(sessionID, l -> l.executionTerminated(sessionID), true, msg);
	}
}
