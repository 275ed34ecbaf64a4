package de.bellero.adept2.core.orgmodelmanager.extension;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Base for org model extensions: a negative configured priority blocks authentication, and a
 * per-thread queue of uids lets an extension skip updates that it caused itself.
 */
@ConfigurationDescription(properties = {
        @Property(name = AbstractOrgModelExtension.CONF_AUTH_PRIORITY, type = Property.Type.INT, defaultValue = "100", description = "The priority to use this org model extension relative to other org model extensions. Extensions with higher priority will be preferred. Use a negative value to disable authentication at the extension.") })
public abstract class AbstractOrgModelExtension implements OrgModelExtension {
    /** the property id */
    public static final String CONF_AUTH_PRIORITY = "AuthenticationPriority";

    /**
     * logger for this specific class
     */
    protected final Logger logger;

    /** id of this extension */
    protected final String extensionId;

    private final int authPrio;

    /**
     * contains per thread the uids for which updates from the org model should be ignored.
     */
    protected final ThreadLocal<Queue<String>> ignoredUids;

    /**
     * Creates a new {@link AbstractOrgModelExtension}.
     *
     * @param extensionId
     *            the id of the extension
     *
     * @param conf
     *            the configuration of the service
     * @param logService
     *            the log service
     * @param registry
     *            the registry of services
     */
    public AbstractOrgModelExtension(String extensionId, Configuration conf, LogService logService, Registry registry) {
        this.extensionId = extensionId;
        this.logger = logService.getClassSpecificJulLogger(this.getClass());
        // The value is read once at construction, so later changes to the configuration take
        // effect only for a new instance. A negative value disables authentication, and the
        // default of 100 applies when the property is absent.
        this.authPrio = conf.getInt(CONF_AUTH_PRIORITY);
        // Each thread gets its own queue, so ignoring a uid on one thread never suppresses updates
        // arriving on another thread.
        this.ignoredUids = new ThreadLocal<>();
    }

    // This method is final so that the priority check cannot be bypassed; subclasses implement
    // authenticate_ instead.
    @Override
    public final boolean authenticate(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler) throws AuthenticationException {
        // check if this extension can authenticate or not
        if (this.authPrio < 0) {
            String msg = "Authentication for extension %s is not activated!";
            msg = String.format(msg, getId());
            // The false flag is passed to the exception's constructor; the meaning of the flag is
            // defined by AuthenticationException.
            throw new AuthenticationException(msg, false);
        }

        return authenticate_(agentName, method, authenticationData, callbackHandler);
    }

    /**
     * A concrete org model extension needs to implement the actual authentication.
     *
     * @param agentName
     *            the name of the agent to authenticate
     * @param method
     *            the authentication method to use
     * @param authenticationData
     *            the data that is needed to authenticate the user if available, otherwise <code>null</code>
     * @param callbackHandler
     *            the actual callback handler for requesting the password or other digital credentials from the user
     * @return <code>true</code> if the user could be authenticated, otherwise <code>false</code>
     * @throws AuthenticationException
     *             if there were unexpected errors during authentication (like a broken db connection or similar), that indicate that the
     *             authentication should not be retried
     */
    protected abstract boolean authenticate_(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler) throws AuthenticationException;

    @Override
    public String getId() {
        return this.extensionId;
    }

    @Override
    public void start() throws AbortServiceException {
        // default: nothing to do;
    }

    @Override
    public void shutdown() {
        // default: nothing to do;
    }

    @Override
    public Map<String, String> getEntityAttributes(String uid, String... attributes) {
        throw new java.lang.UnsupportedOperationException("This extension does not support synchronisation.");
    }

    @Override
    public void setEntityAttributes(String uid, Map<String, String> attributes) {
        // Only the head of the queue is compared with the uid. A uid that is queued behind a
        // different uid is still forwarded, and a null queue means nothing is ignored on this
        // thread.
        final Queue<String> q = this.ignoredUids.get();
        if (null == q || !uid.equals(q.peek())) {
            // The base implementation throws UnsupportedOperationException, so any update that is
            // not ignored fails unless a subclass overrides it.
            updateAttributesFromOrgModel(uid, attributes);
        }
    }

    /**
     * Updates the attributes of the entry with the specified unique id. Only called if updates from the org model are not ignored.
     *
     * @param uid
     *            the user id or group id or role id
     * @param attributes
     *            the update entry attributes
     */
    protected void updateAttributesFromOrgModel(String uid, Map<String, String> attributes) {
        // This throws by default, so extensions without synchronisation reject every update that
        // is not ignored.
        throw new java.lang.UnsupportedOperationException("This extension does not support synchronisation.");
    }

    // A null future, not a completed one, signals that synchronisation is unavailable, as the
    // interface specifies.
    @Override
    public Future<Boolean> startSynchronisation(final SessionToken session) {
        // no synchronisation implemented
        return null;
    }

    /**
     * Adds the uid for an entry for which updates from the org model should be ignored.
     *
     * @param uid
     *            the uid for which updates from the org model should be ignored
     */
    public void ignoreUpdate(String uid) {
        // The queue is created lazily so that threads which never ignore anything keep no
        // thread-local state.
        Queue<String> q = this.ignoredUids.get();
        if (null == q) {
            q = new LinkedList<>();
            this.ignoredUids.set(q);
        }
        // Duplicates are kept. Ignoring the same uid twice needs two calls to unignoreUpdate.
        q.add(uid);
    }

    /**
     * Removes the uid for an entry, so that its updates from the org model will be processed.
     *
     * @param uid
     *            the uid of the entry for which updates from the org model should no longer be ignored
     */
    public void unignoreUpdate(String uid) {
        Queue<String> q = this.ignoredUids.get();
        if (null != q) {
            // Only a matching head is removed, so calls are expected to pair in FIFO order with
            // ignoreUpdate. A mismatched uid leaves the queue unchanged.
            if (uid.equals(q.peek())) {
                q.poll();
            }
            if (q.isEmpty()) {
                // Once the queue is empty the thread-local is dropped, so pooled threads do not
                // hold an empty queue.
                this.ignoredUids.remove();
            }
        }
    }

    @Override
    public int getAuthenticationPriority() {
        return this.authPrio;
    }
}
