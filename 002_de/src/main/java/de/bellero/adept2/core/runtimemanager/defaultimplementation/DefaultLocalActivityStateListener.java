/*
 * Fans activity state changes out to the listeners registered for each activity. The service hands
 * itself out as the ActivityStateNotification, so each callback made on it is forwarded through
 * the inherited notify to every listener registered under the same EBPInstanceReference.
 * Registration and unregistration check the activity and then delegate to the inherited keyed
 * store. Each callback passes a flag telling notify whether the activity's listeners are dropped
 * afterwards. Closing and failing set it, suspending, resetting and signalling do not, and
 * resuming decides by comparing listener URIs.
 */
package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.common.LocalNotificationService;
import de.bellero.adept2.core.runtimemanager.ActivityStateNotification;
import de.bellero.adept2.core.runtimemanager.LocalActivityStateNotifier;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.util.Arrays;
import java.util.function.Supplier;

import org.apache.commons.configuration2.Configuration;

/**
 * Local implementation of the {@link LocalActivityStateNotifier} service: a runtime manager tells it about the state
 * changes of its activities, and they are forwarded to the listeners registered for the activity (e.g. by the
 * web-service layer for synchronous starts of remote clients).
 */
public class DefaultLocalActivityStateListener extends LocalNotificationService<EBPInstanceReference, ActivityStateNotification>
		implements LocalActivityStateNotifier, ActivityStateNotification
{
	/**
	 * @param configuration
	 *            the configuration of the service
	 * @param registry
	 *            the registry
	 */
	public DefaultLocalActivityStateListener(Configuration configuration, Registry registry)
	{
		super(configuration, registry, LocalActivityStateNotifier.class);
	}

	@Override
	public ActivityStateNotification getActivityStateNotification()
	{
		// Returning this makes the notifier and the notification sink one object, so callbacks on
		// it reach the listener store directly.
		return this;
	}

	@Override
	public URI[] registerActivityStateListener(SessionToken session, EBPInstanceReference activity, ActivityStateNotification listener)
	{
		// A null activity is rejected before delegating, since the activity is the key of the
		// inherited listener store.
		ArgChecks.notNull(activity, "activity");
		// The returned URIs are passed through unchanged from the inherited registration.
		return registerListener(session, activity, listener);
	}

	@Override
	public void unregisterActivityStateListener(SessionToken session, EBPInstanceReference activity, ActivityStateNotification listener)
	{
		ArgChecks.notNull(activity, "activity");
		unregisterListener(session, activity, listener);
	}

	@Override
	public void activityClosed(EBPInstanceReference activity, String sessionID)
	{
		// The description is a Supplier, so the string is formatted only if notify calls get on
		// it, not on every notification.
		Supplier<String> msg = () -> String.format("the closing of activity '%s' (session '%s')", activity, sessionID);
		// final: the listeners of the activity are removed
		notify(activity, l -> l.activityClosed(activity, sessionID), true, msg);
	}

	@Override
	public void activitySuspended(EBPInstanceReference activity, String sessionID)
	{
		Supplier<String> msg = () -> String.format("the suspending of activity '%s' (session '%s')", activity, sessionID);
		// false keeps the activity's listeners registered for its later notifications.
		notify(activity, l -> l.activitySuspended(activity, sessionID), false, msg);
	}

	@Override
	public void activitySuspended(EBPInstanceReference activity, String sessionID, long timeout)
	{
		Supplier<String> msg = () -> String.format("the suspending of activity '%s' (session '%s', timeout %d ms)", activity, sessionID, timeout);
		// The timeout, in milliseconds, reaches each listener unchanged.
		notify(activity, l -> l.activitySuspended(activity, sessionID, timeout), false, msg);
	}

	@Override
	public void activityResumed(EBPInstanceReference activity, String sessionID, URI[] newListener)
	{
		Supplier<String> msg = () -> String.format("the resuming of activity '%s' (session '%s')", activity, sessionID);
		// the listeners stay here unless the activity resumes with another listener
		boolean remove = null != newListener && !Arrays.equals(getURIs(), newListener);
		// Example with own URIs {u1, u2}: a null newListener gives false, as does {u1, u2}. {u1}
		// or the reordered {u2, u1} gives true, because Arrays.equals compares element by element
		// in order.
		notify(activity, l -> l.activityResumed(activity, sessionID, newListener), remove, msg);
	}

	@Override
	public void activityReset(EBPInstanceReference activity, String sessionID)
	{
		Supplier<String> msg = () -> String.format("the reset of activity '%s' (session '%s')", activity, sessionID);
		notify(activity, l -> l.activityReset(activity, sessionID), false, msg);
	}

	@Override
	public void activitySignalled(EBPInstanceReference activity, String sessionID, int signal)
	{
		Supplier<String> msg = () -> String.format("the signal %d to activity '%s' (session '%s')", signal, activity, sessionID);
		notify(activity, l -> l.activitySignalled(activity, sessionID, signal), false, msg);
	}

	@Override
	public void activityFailed(EBPInstanceReference activity, String sessionID, String errorMessage, String state, long errorCode)
	{
		Supplier<String> msg = () -> String.format("the failing (message: '%s', state: '%s', code: %d) of activity '%s' (session '%s')", errorMessage,
				state, errorCode, activity, sessionID);
		// final: the listeners of the activity are removed
		notify(activity, l -> l.activityFailed(activity, sessionID, errorMessage, state, errorCode), true, msg);
	}
}
