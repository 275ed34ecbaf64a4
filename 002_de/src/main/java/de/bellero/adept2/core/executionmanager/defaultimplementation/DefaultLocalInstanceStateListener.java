/*
 * Dispatches instance state events to listeners keyed by instance UUID, using the registration and
 * notification machinery of LocalNotificationService. One object is both the listener registry and
 * the InstanceStateNotification handed to event producers, so raising an event on it reaches the
 * listeners registered here. Listeners register either for one instance ID or under a null key.
 * Each event method builds a lazily formatted description and calls notify with the instance ID, a
 * per-listener callback and a boolean: true for finished and failed, false for suspended and
 * pending auto start, and computed for resumed.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.common.LocalNotificationService;
import de.bellero.adept2.core.executionmanager.InstanceStateNotification;
import de.bellero.adept2.core.executionmanager.LocalInstanceStateNotifier;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.configuration2.Configuration;

/**
 * Local implementation of the {@link LocalInstanceStateNotifier} management service. The implementation is a {@link LocalNotificationService}
 * for registration and notification of listeners at given instance IDs.
 *
 */
public class DefaultLocalInstanceStateListener extends LocalNotificationService<UUID, InstanceStateNotification>
                implements LocalInstanceStateNotifier, InstanceStateNotification
{
    /**
     * Default constructor.
     *
     * @param configuration The configuration to use for initialising the notification service.
     * @param registry      The registry handed to the notification service.
     */
    public DefaultLocalInstanceStateListener(Configuration configuration, Registry registry)
    {
        // The notifier interface class is handed to the base service along with the configuration
        // and registry.
        super(configuration, registry, LocalInstanceStateNotifier.class);
    }

    @Override
    public InstanceStateNotification getInstanceStateNotification()
    {
        // Producers receive this same object, so their events run through notify against the
        // registrations held here.
        return this;
    }

    @Override
    public URI[] registerInstanceStateListener(SessionToken session, UUID instId, InstanceStateNotification listener)
    {
        // A per-instance registration needs a real ID, keeping it apart from the null-key
        // registrations made by the overloads below.
        ArgChecks.notNull(instId, "instId");
        return registerListener(session, instId, listener);
    }

    @Override
    public void unregisterInstanceStateListener(SessionToken session, UUID instId, InstanceStateNotification listener)
    {
        ArgChecks.notNull(instId, "instId");
        unregisterListener(session, instId, listener);
    }

    @Override
    public URI[] registerInstanceStateListener(SessionToken session, InstanceStateNotification listener)
    {
        // The null key registers the listener without tying it to any single instance ID.
        return registerListener(session, null, listener);
    }

    @Override
    public void unregisterInstanceStateListener(SessionToken session, InstanceStateNotification listener)
    {
        unregisterListener(session, null, listener);
    }

    @Override
    public void instanceFinished(UUID instId, DataContainer dc)
    {
        // The Supplier defers formatting, so the message string is built only if notify asks for
        // it.
        Supplier<String> msg = () -> String.format("the finishing of instance (ID: %s)", instId);
        notify(instId, l -> l.instanceFinished(instId, dc), true, msg);
    }

    @Override
    public void instanceSuspended(UUID instId)
    {
        Supplier<String> msg = () -> String.format("the suspending of instance (ID: %s)", instId);
        notify(instId, l -> l.instanceSuspended(instId), false, msg);
    }

    @Override
    public void instanceResumed(UUID instId, URI[] newListener)
    {
        Supplier<String> msg = () -> String.format("the resuming of instance (ID: %s)", instId);
        // remove is true only when a non-null listener array differs from this service's own URIs.
        // A null array, or one equal element by element to getURIs(), gives false.
        boolean remove = null != newListener && !Arrays.equals(getURIs(), newListener);
        notify(instId, l -> l.instanceResumed(instId, newListener), remove, msg);
    }

    @Override
    public void instanceFailed(UUID instId, DataContainer dc, String errorMessage, String state, long errorCode)
    {
        Supplier<String> msg = () -> String.format("the failing (message: '%s', state: '%s', code: %d) of instance (ID: %s)", errorMessage, state,
                        errorCode, instId);
        notify(instId, l -> l.instanceFailed(instId, dc, errorMessage, state, errorCode), true, msg);
    }

    @Override
    public void autoStartPending(EBPInstanceReference act, long terminationTime, QualifiedAgent agent, URI[] rtMgr, boolean rtmResolved)
    {
        // An auto start is routed by the instance ID of the activity reference, so only listeners
        // of that instance (and the null key) are addressed.
        UUID instId = act.getInstanceID();

        Supplier<String> msg = () -> String.format("the pending auto start of activity '%s'", act);
        notify(instId, l -> l.autoStartPending(act, terminationTime, agent, rtMgr, rtmResolved), false, msg);
    }

}
