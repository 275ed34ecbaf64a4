/*
 * Serves resources through the activity repository's resource manager, always reading the latest
 * version of a resource. Each method brackets its work between sessionActive and sessionFinished,
 * ending the session in a finally block, and maps an unknown resource ID to null. The descriptor
 * overloads go through getResource by ID. The incremental descriptor variant therefore loads the
 * whole resource into memory and wraps it in a stream.
 */
package de.bellero.adept2.core.globalprovider.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.ResourceManager;
import de.bellero.adept2.core.globalprovider.ResourceProvider;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.common.communication.ServerInputStream;
import de.bellero.adept2.model.common.communication.ServerStream;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.UnknownEntityException;

import java.io.ByteArrayInputStream;
import java.util.UUID;

public class DefaultResourceProvider extends AbstractSubService<DefaultGlobalProvider> implements ResourceProvider {
    protected final ResourceManager resourceManager;

    public DefaultResourceProvider(DefaultGlobalProvider globalProvider, Registry dependencyRegistry, SessionToken initSession) throws AbortServiceException {
        super(globalProvider);
        // The resource manager is resolved once here, from the registry's "ActivityRepository"
        // service using the init session, and every later call reuses it.
        this.resourceManager = dependencyRegistry.getServiceOfType(initSession, "ActivityRepository", ActivityRepository.class).getResourceManager();
    }

    @Override
    public ResourceDescriptor getResourceDescriptor(SessionToken session, UUID resourceID) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(resourceID, "resourceID");
        sessionActive(session);
        try {
            return this.resourceManager.getLatestResourceDescriptor(session, resourceID);
        }
        catch(UnknownEntityException ex) {
            // An unknown resource yields null; callers have to check for it.
            return null;
        }
        finally {
            sessionFinished(session);
        }
    }

    @Override
    public byte[] getResource(SessionToken session, UUID resourceID) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(resourceID, "resourceID");
        sessionActive(session);
        try {
            return this.resourceManager.getLatestResource(session, resourceID);
        }
        catch(UnknownEntityException ex) {
            return null;
        }
        finally {
            sessionFinished(session);
        }
    }

    @Override
    public ServerStream getResourceIncrementally(SessionToken session, UUID resourceID) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(resourceID, "resourceID");
        sessionActive(session);
        try {
            // The stream is supplied directly by the resource manager, so the data is delivered in
            // steps rather than loaded here.
            return this.resourceManager.getLatestResourceIncrementally(session, resourceID);
        }
        catch(UnknownEntityException ex) {
            return null;
        }
        finally {
            sessionFinished(session);
        }
    }

    @Override
    public byte[] getResource(SessionToken session, ResourceDescriptor resourceDescriptor) {
        // The session is activated before the descriptor check, so the finally block ends the
        // session even when that check throws.
        sessionActive(session);
        try {
            ArgChecks.notNull(resourceDescriptor, "resourceDescriptor");
            return this.getResource(session, resourceDescriptor.getID());
        }
        finally {
            sessionFinished(session);
        }
    }

    @Override
    public ServerStream getResourceIncrementally(SessionToken session, ResourceDescriptor resourceDescriptor) {
        // Unlike the UUID variant, this one builds the stream from a fully loaded byte array; it
        // has no session bracketing of its own, because getResource supplies it.
        byte[] res = getResource(session, resourceDescriptor);
        ServerInputStream ret = null;
        if(res != null) {
            ret = new ServerInputStream(new ByteArrayInputStream(res));
        }
        // Null when the resource was not found.
        return ret;
    }
}
