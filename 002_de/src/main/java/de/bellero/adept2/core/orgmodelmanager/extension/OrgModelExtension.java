package de.bellero.adept2.core.orgmodelmanager.extension;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.Map;
import java.util.concurrent.Future;

/**
 * Contract for pluggable org model sources. These provide authentication, attribute lookup and
 * update, and optional background synchronisation with an external system.
 */
public interface OrgModelExtension {
    /**
     * This method shall finish all initialisations necessary to make this org model extension work.
     */
    void start() throws AbortServiceException;

    /**
     * Stop all operations and shut down all threads when the server is shut down.
     */
    void shutdown();

    /**
     * @return the id of this extension
     */
    String getId();

    /**
     * the priority determines the order of authentication attempts: The higher the priority, the earlier the extension is tried for an
     * authentication attempt. If this value is less than 0, this extension is not used for authentication at all.
     *
     * @return the authentication priority of this org model extension
     */
    int getAuthenticationPriority();

    /**
     * Authenticates the user represented by the given agent with the given credentials using the given authentication method.
     *
     * @param agentName
     *            the identifier of the agent which to authenticate
     * @param method
     *            the name of the authentication method (like plain password, LDAP, etc) to use
     * @param authenticationData
     *            the data that might be used to authenticate the agent in addition to the username, the authentication method and the given
     *            {@link AFCallbackHandler callback handler}. This might be digital credentials or other authorisation certificates and might
     *            be <code>null</code>.
     * @param callbackHandler
     *            the authentication callback handler to use to ask the client for missing data
     * @return <code>true</code> if the agent could be authenticated, otherwise <code>false</code>.
     * @throws AuthenticationException if there was an error during the authentication process
     */
    boolean authenticate(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler) throws AuthenticationException;

    /**
     * This method retrieves attribute values for the entry identified by the given {@code uid} in the specified {@code attributes}.
     * 
     * @param uid
     *            the unique id of the entry, for which attribute values are requested
     * @param attributes
     *            the attributes for which to look up values for the specified {@code uid}
     * @return the values for the specified attributes, for which values are available
     */
    Map<String, String> getEntityAttributes(final String uid, final String... attributes);

    /**
     * Updates the attributes of the entry with the specified unique id.
     * 
     * @param uid
     *            the user id or group id or role id
     * @param attributes
     *            the update entry attributes
     */
    void setEntityAttributes(final String uid, final Map<String, String> attributes);

    /**
     * Starts synchronisation of the entries in the org model with the entries in the external system right now in the background. To
     * synchronise referenced elements (like Users -> Groups, Roles), both type of entities need to be synchronised.
     *
     * @param session
     *            the session on which this operations is called
     *
     * @return a future representing the result of the background operation: a <code>null</code> future if this kind of synchronisation is
     *         not available, <code>true</code> if the synchronisation was finished successfully and <code>false</code> if it failed and
     *         should be retried.
     */
    Future<Boolean> startSynchronisation(final SessionToken session);

}
