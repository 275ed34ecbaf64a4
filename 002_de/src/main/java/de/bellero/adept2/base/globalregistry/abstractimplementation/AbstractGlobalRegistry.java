package de.bellero.adept2.base.globalregistry.abstractimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.globalregistry.GlobalServiceExport;
import de.bellero.adept2.base.globalregistry.WrongClusterException;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * This is the abstract class from which all types of global registries should inherit. It provides the API for global
 * registries defined in {@link GlobalRegistry} and much of the provided implementation is usable across different
 * implementations by only defining the storage and exchange behavior.
 *
 */
@ConfigurationDescription(properties = { //
    @Property(name = AbstractGlobalRegistry.CONF_SERVICE_EXPORT_SERVICES, description = "The (hierarchical) instance names of the communication services that should be used to globally export services.", defaultNull = true), //
    @Property(name = AbstractGlobalRegistry.CONF_CLUSTER_NAME, description = "The cluster name of this global registry. This identifies the system/cluster this registry is running in thus allowing to distinguish different systems/clusters without mixing different service instances of the same type between systems/clusters.", defaultNull = true) //
})
public abstract class AbstractGlobalRegistry extends AbstractAuthenticatedService implements GlobalRegistry {

    //
    //	Configuration Constants
    //

    /** The configuration key for the name storing the cluster name of this global registry. */
    protected static final String CONF_CLUSTER_NAME = "ClusterName";


    //
    //	Members
    //

    /** The cluster name of this global registry. */
    protected final String clusterName;


    //
    //	Configuration Constants
    //

    /** The configuration key for the communication services used to globally export services. */
    protected static final String CONF_SERVICE_EXPORT_SERVICES = "ServiceExportServices";


    //
    //	Members
    //

    /** The (hierarchical) instance names of the communication services used to globally export services. */
    protected final Collection<String> serviceExportServices;

    /** The instance responsible for globally exporting the services handled by this global registry. */
    protected final DefaultGlobalServiceExport globalServiceExport;

    /** The array of services that this global registry requires at startup. */
    protected String[] startupRequired;

    /** The array of services that this global registry requires at runtime. */
    protected String[] runtimeRequired;

    /** The simple name of this global registry. */
    protected final String mySimpleName;

    /**
     * The set in which the registry collects information about exported services while no global security manager is
     * known or all other early services are not yet available. This set is only initialized for early services.
     */
    protected Set<PublishedServiceInformation> earlyInformation;

    /**
     * The read write lock guarding the {@link #earlyInformation}; it is also used when revalidating services.
     */
    protected final ReadWriteLock lock;

    /** The IDs of the sessions whose invalidation requests are currently handled. */
    protected final Set<UUID> invalidatingSessions;

    /** The executor service used to perform service invalidation. */
    protected final ScheduledExecutorService executor;



    /**
     * Creates a new abstract global registry.
     *
     * @param configuration
     *        The configuration to be used by this global registry.
     * @param registry
     *        The registry of the this ADEPT2 instance.
     * @throws ConfigurationException
     *         If the configuration of the global registry contains invalid values,
     *         such that it can't be used or initialized.
     */
    public AbstractGlobalRegistry(Configuration configuration, Registry registry, //
            String[] startupRequiredServices, String[] runtimeRequiredServices) //
            throws ConfigurationException {

        super(configuration, registry, startupRequiredServices, runtimeRequiredServices, GlobalRegistry.class);

        clusterName = configuration.getString(CONF_CLUSTER_NAME);
        serviceExportServices = ConfigurationTools.getList(configuration, CONF_SERVICE_EXPORT_SERVICES);
        globalServiceExport = new DefaultGlobalServiceExport(this, clusterName, registry);
        mySimpleName = registry.getSimpleInstanceName(registry.getInstanceName());
        // Only early services collect early information; globalSecurityManagerAvailable checks for
        // null before using it.
        if (registry.isEarlyService()) {
            earlyInformation = new HashSet<>();
        } else {
            earlyInformation = null;
        }
        lock = new ReentrantReadWriteLock();
        // Synchronized because ServiceInvalidator removes entries from executor threads outside
        // the monitor used in invalidate.
        invalidatingSessions = Collections.synchronizedSet(new HashSet<>());
        // Two threads, so at most two invalidations run at a time; more are queued.
        executor = ExecutorTools.createScheduledExecutor(2, "GlobalRegistry-Invalidator", logger, true);
    }

    /**
     * Creates a new abstract global registry.
     *
     * @param configuration
     *        The configuration to be used by this global registry.
     * @param registry
     *        The registry of the this ADEPT2 instance.
     * @throws ConfigurationException
     *         If the configuration of the global registry contains invalid values,
     *         such that it can't be used or initialized.
     */
    public AbstractGlobalRegistry(Configuration configuration, Registry registry) //
            throws ConfigurationException {

        super(configuration, registry, GlobalRegistry.class);

        clusterName = configuration.getString(CONF_CLUSTER_NAME);
        serviceExportServices = ConfigurationTools.getList(configuration, CONF_SERVICE_EXPORT_SERVICES);
        globalServiceExport = new DefaultGlobalServiceExport(this, clusterName, registry);
        mySimpleName = registry.getSimpleInstanceName(registry.getInstanceName());
        if (registry.isEarlyService()) {
            earlyInformation = new HashSet<>();
        } else {
            earlyInformation = null;
        }
        lock = new ReentrantReadWriteLock();
        invalidatingSessions = Collections.synchronizedSet(new HashSet<>());
        executor = ExecutorTools.createScheduledExecutor(2, "GlobalRegistry-Invalidator", logger, true);
    }

    //
    // Service methods
    //

    @Override
    public String[] getStartupRequiredServices() {

        // Lazy merge of own and export requirements; the HashSet removes duplicates, so the array
        // order is unspecified. The unsynchronized check can compute the array twice under races,
        // which gives the same content.
        if (startupRequired == null) {
            Set<String> ret = new HashSet<>();
            ret.addAll(Arrays.asList(super.getStartupRequiredServices()));
            ret.addAll(Arrays.asList(globalServiceExport.getStartupRequiredServices()));
            startupRequired = ret.toArray(new String[ret.size()]);
        }
        // A clone is returned so callers cannot change the cached array.
        return startupRequired.clone();
    }

    @Override
    public String[] getRuntimeRequiredServices() {

        // Same lazy, duplicate-free merge as for the startup requirements.
        if (runtimeRequired == null) {
            Set<String> ret = new HashSet<>();
            ret.addAll(Arrays.asList(super.getRuntimeRequiredServices()));
            ret.addAll(Arrays.asList(globalServiceExport.getRuntimeRequiredServices()));
            runtimeRequired = ret.toArray(new String[ret.size()]);
        }
        return runtimeRequired.clone();
    }

    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {

        super.init(localExportedUris, globalExportedUris);

        // The service must be authenticated before createSession below is used to initialise the
        // export.
        try {
            authenticateService();
        } catch (AuthenticationException ae) {
            String msg = "Failed to authenticate at the local security manager due to wrong authentication data. Check the configuration of the service '%s'";
            msg = String.format(msg, Arrays.toString(getURIs()));
            throw new AbortServiceException(msg, ae);
        }

        // The export can only start after authentication, since it needs a session of this
        // service.
        globalServiceExport.init(createSession(), serviceExportServices);
    }

    @Override
    public void shutdown(boolean emergency) {

        // Active sessions are awaited first so running requests can finish before the invalidator
        // executor stops accepting work.
        super.awaitActiveSessions(emergency);
        if (emergency) {
            // In an emergency, queued and running invalidations are interrupted instead of
            // completed.
            executor.shutdownNow();
        } else {
            executor.shutdown();
        }

        globalServiceExport.shutdown(emergency);

        super.shutdown(emergency);
        // The executor termination is awaited only after the export and the base service are shut
        // down, so those steps are not delayed by pending invalidations.
        ExecutorTools.awaitTermination(executor);
    }

    @Override
    public void globalSecurityManagerAvailable() throws AbortServiceException {

        super.globalSecurityManagerAvailable();

        // The write lock keeps the early information from changing while every entry is told about
        // the new security manager.
        lock.writeLock().lock();

        try {
            // Only early services create this set; for all others it is null and nothing needs
            // updating.
            if (earlyInformation != null) {
                for (PublishedServiceInformation psi : earlyInformation) {
                    psi.securityManagerChanged();
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    //
    // Global registry methods
    //

    @Override
    public List<URI> getGlobalServiceUris(String reqClustName, String serviceType, String serviceName)
            throws ServiceNotKnownException {
        ArgChecks.notBlank(serviceType, "serviceType");
        ArgChecks.notBlank(serviceName, "serviceName");

        // A null cluster name skips the check and accepts any request; a non-null one must equal
        // this registry's cluster exactly.
        if (null != reqClustName && !reqClustName.equals(clusterName)) {
            throw new WrongClusterException(reqClustName, serviceType, serviceName, clusterName);
        }
        // The shut-down check comes after the argument and cluster checks, so those errors are
        // reported even for an inactive registry.
        if (!isActive()) {
            String msg = "Request refused since the global registry is already shut down. ";
            throw new InvalidServiceStateException(msg);
        }

        List<URI> ret = getGlobalUrisFromStorage(serviceType, serviceName);

        // Storage reports an unknown service as null, which is turned into an exception here; an
        // empty list is returned as is.
        if (ret == null) {
            throw new ServiceNotKnownException(serviceType, serviceName);
        }

        return ret;
    }

    @Override
    public List<URI> getLocalServiceUris(String reqClustName, String serviceType, String serviceName)
            throws ServiceNotKnownException {
        ArgChecks.notBlank(serviceType, "serviceType");
        ArgChecks.notBlank(serviceName, "serviceName");

        if (null != reqClustName && !reqClustName.equals(clusterName)) {
            throw new WrongClusterException(reqClustName, serviceType, serviceName, clusterName);
        }
        if (!isActive()) {
            String msg = "Request refused since the global registry is already shut down. ";
            throw new InvalidServiceStateException(msg);
        }

        List<URI> ret = getLocalUrisFromStorage(serviceType, serviceName);

        if (null == ret) {
            throw new ServiceNotKnownException(serviceType, serviceName);
        }

        return ret;
    }


    @Override
    public List<URI> getGlobalServiceUris(String reqClustName, URI entityUri) {
        throw new RuntimeException("Not yet implemented.");
    }


    @Override
    public List<URI> getLocalServiceUris(String reqClustName, URI entityUri) //
            throws ServiceNotKnownException {

        if (null != reqClustName && !reqClustName.equals(clusterName)) {
            String msg = "The entity with URI is requested with cluster '%s' but from global registry in cluster '%s'.";
            msg = String.format(msg, reqClustName, clusterName);
            throw new WrongClusterException(reqClustName, entityUri, clusterName, msg);
        }
        if (!isActive()) {
            String msg = "Request refused since the global registry is already shut down. ";
            throw new InvalidServiceStateException(msg);
        }

        // Unlike the type/name lookup, storage throws for unknown entities itself, so the result
        // is returned without a null check.
        return getLocalUrisFromStorage(entityUri);
    }

    @Override
    public Map<String, Map<String, Pair<List<URI>, List<URI>>>> getAllServices() {

        if (!isActive()) {
            String msg = "Request refused since the global registry is already shut down. ";
            throw new InvalidServiceStateException(msg);
        }

        return getAllServicesFromStorage();
    }

    @Override
    public Map<String, Pair<List<URI>, List<URI>>> getAllServices(String serviceType) {
        ArgChecks.notBlank(serviceType, "serviceType");

        if (!isActive()) {
            String msg = "Request refused since the global registry is already shut down. ";
            throw new InvalidServiceStateException(msg);
        }

        return getAllServicesFromStorage(serviceType);
    }


    @Override
    public List<URI> getLocalServiceUris(String reqClustName, URI[] globalServiceUris) throws ServiceNotKnownException {

        List<URI> ret = null;
        Pair<String, String> prevPair = null;

        if (null != reqClustName && !reqClustName.equals(clusterName)) {
            throw new WrongClusterException(reqClustName, globalServiceUris, clusterName);
        }
        if (!isActive()) {
            String msg = "Request refused since the global registry is already shut down. ";
            throw new InvalidServiceStateException(msg);
        }

        // Each URI must name this registry and the same type/name pair as the first one; the
        // lookup runs only once, for the first URI. A foreign URI aborts the whole request even if
        // others matched, and an empty array returns null rather than throwing.
        for (URI uri : globalServiceUris) {

            Pair<String, String> parsedUri = parseGlobalUri(uri);

            // prevPair is set only here, so this branch is taken only for the first URI; every
            // later URI must equal that pair.
            if (null == prevPair && null != parsedUri) {

                // The cluster name is forwarded unchanged; it already passed the cluster check
                // above, so this nested lookup cannot throw WrongClusterException.
                ret = getLocalServiceUris(reqClustName, parsedUri.getFirst(), parsedUri.getSecond());

                prevPair = parsedUri;

            } else if (null == parsedUri) {

                String msg = "The URIs do not refer to a service exported by this registry.";
                throw new ServiceNotKnownException(globalServiceUris, msg);

            } else if (!parsedUri.equals(prevPair)) {

                throw new ServiceNotKnownException(parsedUri.getFirst(), parsedUri.getSecond());
            }
        }

        return ret;
    }

    @Override
    public List<URI> prepareServicePublishing(SessionToken session, String reqClustName, //
            String serviceType, String serviceName, List<URI> localServiceUris) //
            throws WrongClusterException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notBlank(serviceType, "serviceType");
        ArgChecks.notBlank(serviceName, "serviceName");
        ArgChecks.notEmpty(localServiceUris, "localServiceUris");

        if (null != reqClustName && !reqClustName.equals(clusterName)) {
            throw new WrongClusterException(reqClustName, serviceType, serviceName, clusterName);
        }
        if (!isActive()) {
            String msg = "Request refused since the global registry is already shut down. ";
            throw new InvalidServiceStateException(msg);
        }

        // A publication always gets exactly one global URI, built from this registry's simple name
        // and the hierarchical service name.
        List<URI> ret = Collections.singletonList(createGlobalUri(serviceType, serviceName));

        // Preparation only stores the entry; lookups should succeed only after publishService
        // completes the second step.
        storePreparedService(session, serviceType, serviceName, ret, localServiceUris);

        return ret;
    }

    @Override
    public void publishService(SessionToken session, String serviceType, //
            String serviceName, List<URI> globalServiceUris) throws ServiceNotKnownException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notBlank(serviceType, "serviceType");
        ArgChecks.notBlank(serviceName, "serviceName");
        ArgChecks.notEmpty(globalServiceUris, "globalServiceUris");

        if (!isActive()) {
            String msg = "Request refused since the global registry is already shut down. ";
            throw new InvalidServiceStateException(msg);
        }

        storePublishedService(session, serviceType, serviceName, globalServiceUris);
    }

    @Override
    public boolean unpublishService(SessionToken session, String reqClustName, //
            String serviceType, String serviceName, List<URI> globalServiceUris) //
            throws ServiceNotKnownException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notBlank(serviceType, "serviceType");
        ArgChecks.notBlank(serviceName, "serviceName");
        ArgChecks.notEmpty(globalServiceUris, "globalServiceUris");

        // The cluster name is not checked when unpublishing, unlike when preparing.
        if (!isActive()) {
            String msg = "Request refused since the global registry is already shut down. ";
            throw new InvalidServiceStateException(msg);
        }

        return removePublishedService(session, serviceType, serviceName, globalServiceUris);
    }

    @Override
    public void invalidate(SessionToken session, String reqClustName, URI[] globalServiceUris) //
            throws WrongClusterException {

        super.sessionActive(session);
        try {
            // Only the first URI of this registry is used; URIs of other registries are skipped,
            // and if none belongs here the request is silently ignored.
            Pair<String, String> pair = parseGlobalUris(globalServiceUris);

            if (null != pair) {

                // This nested call marks the same session active again and finishes it in its own
                // finally block, so active and finished calls stay paired.
                invalidate(session, reqClustName, pair.getFirst(), pair.getSecond());
            }
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public void invalidate(SessionToken session, String reqClustName, String serviceType, String serviceName) //
            throws WrongClusterException {

        super.sessionActive(session);
        try {
            if (null != reqClustName && !reqClustName.equals(clusterName)) {
                throw new WrongClusterException(reqClustName, serviceType, serviceName, clusterName);
            }

            // The loop check, the doubtful check and the add happen under one monitor so two
            // concurrent requests with the same session ID cannot both pass and start two
            // invalidators.
            synchronized (invalidatingSessions) {
                // A session ID already present means this invalidation was triggered, directly or
                // indirectly, by itself; returning here breaks the cycle instead of scheduling the
                // same work again.
                if (invalidatingSessions.contains(session.getSessionID())) {

                    if (logger.isLoggable(Level.INFO)) {
                        String msg = "Found a loop when invalidating service '/%s/%s/%s/%s'. " //
                                + "Session-ID '%s' is already handled. Aborting loop.";
                        msg = String.format(msg, clusterName, mySimpleName, serviceType, serviceName, session.getSessionID());
                        logger.info(msg);
                    }

                    return;
                }

                // A doubtful service already has a pending recheck and time to reexport, so no
                // second invalidator is scheduled for it.
                if (isDoubtful(serviceType, serviceName)) {

                    if (logger.isLoggable(Level.FINE)) {
                        String msg = "The service '/%s/%s/%s/%s' to be invalidated is doubtful. " //
                                + "That is, it will be rechecked shortly. " //
                                + "But it has some time to reexport itself. " //
                                + "Waiting until then.";
                        msg = String.format(msg, clusterName, mySimpleName, serviceType, serviceName);
                        logger.fine(msg);
                    }

                    return;
                }

                // The ID is removed again only by ServiceInvalidator.run in its finally block; if
                // execute below rejects the task, the ID stays in the set and later requests with
                // this session are treated as loops.
                invalidatingSessions.add(session.getSessionID());
            }

            // Validation runs asynchronously on the invalidator executor, so this method returns
            // before the service is checked or removed.
            executor.execute(new ServiceInvalidator(session, serviceType, serviceName));
        } finally {
            super.sessionFinished(session);
        }
    }

    @Override
    public GlobalServiceExport getGlobalServiceExport() {
        return globalServiceExport;
    }


    //
    // Protected helper methods
    //

    /**
     * Creates the URI a service has been published at. This URI has the form<br>
     * <code>&lt;globalScheme&gt;://&lt;regName&gt;&lt;hierarchicalServiceName&gt;</code>
     *
     * @param serviceType
     *        The simple server type name of the published service.
     * @param serviceName
     *        The service name of the service published.
     * @return The unique global URI the service can be looked up at.
     */
    protected URI createGlobalUri(String serviceType, String serviceName) {

        String service = registry.getHierarchicalInstanceName(serviceType, serviceName);
        try {
            // Produces a URI such as <scheme>://<simple registry name><hierarchical name>;
            // parseGlobalUri relies on the host being the simple name.
            return new URI(ConfigurationConstants.CommunicationProtocol.COMM_GLOBAL.getScheme(), //
                    mySimpleName, service, null);
        } catch (URISyntaxException urise) {
            String msg = "Could not create a URI for publishing service '/%s/%s' at global registry '%s'.";
            msg = String.format(msg, serviceType, serviceName, mySimpleName);
            // A syntax failure is rethrown unchecked, since the parts come from this registry's
            // configuration.
            throw new IllegalArgumentException(msg, urise);
        }
    }


    /**
     * Parses an array of uris to check whether the represent globally exported services provided by this registry and
     * and return them as a pair of type/name.
     *
     * @param globalUris
     *        The uri(s) to be parsed.
     * @return The pair representing type/name if the globalUris are from this registry, <code>null</code> otherwise.
     */
    protected Pair<String, String> parseGlobalUris(URI[] globalUris) {

        Pair<String, String> ret = null;

        // The first URI that belongs to this registry wins; an empty array or one with no matching
        // host gives null.
        for (URI globalUri : globalUris) {
            ret = parseGlobalUri(globalUri);

            if (null != ret) { // Found one that is concrete.
                break;
            }
        }

        return ret;
    }


    /**
     * Parses the given uri and checks whether it represents an uri provided by this registry.<br>
     * If the uri is from this registry, the service type and name are returned as first and second of a pair.
     *
     * @param globalUri
     *        The URI that should be parsed.
     * @return The pair of service type and name if the URI is from this registry, <code>null</code> otherwise.
     */
    protected Pair<String, String> parseGlobalUri(URI globalUri) {

        Pair<String, String> ret = null;

        // Only the host decides ownership; the path is split into type and name by the registry,
        // which may also give null.
        if (mySimpleName.equals(globalUri.getHost())) {

            ret = registry.getNames(globalUri.getPath());
        }

        return ret;
    }


    /**
     * Re-validates the availability of the given service.<br>
     * A published service that is not doubtful is considered available, an unknown one is not. A doubtful service is
     * validated with a privileged child session of the given session.<br>
     * <br>
     * The published service information is retrieved while holding the write lock.
     *
     * @param session
     *        The session the revalidation is requested with.
     * @param servType
     *        The type of the service to be revalidated.
     * @param servName
     *        The simple name of the service to be revalidated.
     * @return <code>true</code> if the service is available, <code>false</code> otherwise.
     */
    protected boolean revalidateService(SessionToken session, String servType, String servName) {

        PublishedServiceInformation psi = null;
        Boolean ret;

        // The write lock, not the read lock, makes the lookup and the doubtful check one step
        // relative to other lock holders. The slow remote validation below runs after the lock is
        // released.
        lock.writeLock().lock();
        try {
            psi = getPublishedServiceInformationFromStorage(servType, servName);
            // A tri-state result: null means "known but doubtful, must be validated remotely";
            // otherwise known and not doubtful gives true, unknown gives false.
            if (null != psi && isDoubtful(servType, servName)) {
                ret = null;
            } else {
                ret = null != psi;
            }
        } finally {
            lock.writeLock().unlock();
        }

        if (null == ret) {
            // The check runs with a privileged child session of the caller's session, so the
            // caller's own rights do not limit the lookup at the registry.
            SessionToken privSession = getSessionFactory().getPrivilegedChildSession(session, getURIs());
            ret = validateService(privSession, servType, servName, psi);
        }

        return ret;
    }

    /**
     * Validates the availability of the service.<br>
     * This requires that the local and all global uris of the published service are the same as the corresponding ones
     * from the registry fronted by this global registry.
     *
     * @param parentSession
     *        The parent session to create a child session for the registry lookup from.
     * @param servType
     *        The type of the service to be validated.
     * @param servName
     *        The simple name of the service to be validated.
     * @param psi
     *        The information about the published service that is to be validated.
     * @return <code>true</code> if the service's uris are known by the registry, <code>false</code> otherwise.
     */
    protected boolean validateService(SessionToken parentSession, String servType, String servName, //
            PublishedServiceInformation psi) {

        boolean ret = false;

        SessionToken session = createChildSession(parentSession);
        String hierName = registry.getHierarchicalInstanceName(servType, servName);
        try {
            // psi must not be null here; callers only pass information fetched from storage and
            // checked for null.
            List<URI> locUriList = psi.getLocalServiceUris();
            URI[] locUris = locUriList.toArray(new URI[locUriList.size()]);
            ADEPT2Service service = registry.getService(session, locUris, ADEPT2Service.class);

            // Both the local and the global URI arrays must match in content and order; the same
            // URIs in a different order count as invalid.
            ret = Arrays.equals(locUris, service.getLocalUris()) && //
                    Arrays.equals(psi.getGlobalServiceUris().toArray(), service.getURIs());

        } catch (ServiceNotKnownException snke) {

            if (logger.isLoggable(Level.INFO)) {
                String msg = String.format("Could not retrieve service '%s' from registry.", hierName);
                logger.log(Level.INFO, msg, snke);
            }
        } catch (RuntimeException re) {

            if (logger.isLoggable(Level.INFO)) {
                String msg = String.format("Could not retrieve service '%s' from registry.", hierName);
                logger.log(Level.INFO, msg, re);
            }
        }

        return ret;
    }

    //
    // Abstract helper methods
    //

    /**
     * Retrieves the global service URI a service is registered with.
     *
     * @param serviceType
     *        The type of the service to be looked up.
     * @param serviceName
     *        The name of the service to be looked up.
     * @return The global service URI of the service if registered, <code>null</code> otherwise.
     */
    protected abstract List<URI> getGlobalUrisFromStorage(String serviceType, String serviceName);

    /**
     * Retrieves the local service URI a service is registered with.
     *
     * @param serviceType
     *        The type of the service to be looked up.
     * @param serviceName
     *        The name of the service to be looked up.
     * @return The local service URI of the service if registered, <code>null</code> otherwise.
     */
    protected abstract List<URI> getLocalUrisFromStorage(String serviceType, String serviceName);


    /**
     * Retrieves the local service uris for a given entity using the URI this entity was created with. This enables
     * lookup of servers responsible for entities.
     *
     * @param entityUri
     *        The uri this type of entity is registered with a server (i.e. with the entity id as path).
     * @return The local service URI of the service, if the entity is modeled.
     * @throws ServiceNotKnownException
     *         if the entity is either not modeled in the registry or if it's not permanently accessible by a unique
     *         URI.
     */
    protected abstract List<URI> getLocalUrisFromStorage(URI entityUri) throws ServiceNotKnownException;

    /**
     * Retrieves the published service information of the designated service.
     *
     * @param serviceType
     *        The type of the service to be looked up.
     * @param serviceName
     *        The name of the service to be looked up.
     * @return The published information if present, <code>null</code> otherwise.
     */
    protected abstract PublishedServiceInformation getPublishedServiceInformationFromStorage(String serviceType, //
            String serviceName);

    /**
     * Retrieves all services that published their global and local URIs via this registry.
     *
     * @return The map of all services.
     */
    protected abstract Map<String, Map<String, Pair<List<URI>, List<URI>>>> getAllServicesFromStorage();

    /**
     * Retrieves all services with type <code>serviceType</code> that published their global and local URIs via this
     * registry.
     *
     * @param serviceType
     *        The type of services to be looked up.
     * @return The map of all services of this type.
     */
    protected abstract Map<String, Pair<List<URI>, List<URI>>> getAllServicesFromStorage(String serviceType);

    /**
     * Stores the local details and global URIs of the prepared service in the global registry. This is the first step
     * of the publication process.
     *
     * @param session
     *        The session to be used for service preparation.
     * @param serviceType
     *        The type of the service to be prepared.
     * @param serviceName
     *        The name of the service to be prepared.
     * @param globalServiceUris
     *        The global service URIs to be used for this publication.
     * @param localServiceUris
     *        The local service URIs to be used for this publication.
     */
    protected abstract void storePreparedService(SessionToken session, String serviceType, String serviceName, //
            List<URI> globalServiceUris, List<URI> localServiceUris);

    /**
     * Updates the service information of the previously prepared service by the given global uris.<br>
     * Subsequent lookups are answered successfully.
     *
     * @param session
     *        The session to be used for service publication.
     * @param serviceType
     *        The type of the service to be prepared.
     * @param serviceName
     *        The name of the service to be prepared.
     * @param globalServiceUris
     *        The global service URIs to be used for this publication.
     *
     * @throws ServiceNotKnownException
     *         if the service to be published has not been prepared before.
     */
    protected abstract void storePublishedService(SessionToken session, String serviceType, String serviceName, //
            List<URI> globalServiceUris) throws ServiceNotKnownException;

    /**
     * Removes the service from the registry and releases its global URIs.
     *
     * @param session
     *        The session to be used for service un-publication.
     * @param serviceType
     *        The type of the service to be unpublished.
     * @param serviceName
     *        The name of the service to be unpulbished.
     * @param globalServiceUris
     *        The global service URIs held by the service to be unpublished.
     * @return <code>true</code>, if the service was present and could be unpublished, <code>false</code> otherwise.
     */
    protected abstract boolean removePublishedService(SessionToken session, String serviceType, String serviceName, //
            List<URI> globalServiceUris) throws ServiceNotKnownException;

    /**
     * Checks whether the service identified by the given type and name is doubtful to be available.<br>
     * A service that is doubtful got an invalidation request and has not republished, yet.
     *
     * @param serviceType
     *        The type of the service to be checked.
     * @param serviceName
     *        The name of the service to be checked.
     * @return <code>true</code>, if the service is considered doubtful, <code>false</code> otherwise.
     */
    protected abstract boolean isDoubtful(String serviceType, String serviceName);


    //
    //	 Inner Classes
    //

    /**
     * ServiceInvalidator used for service re-validation.
     *
     */
    protected class ServiceInvalidator implements Runnable {

        //
        // Members
        //

        /**
         * The parent session to be used for invalidation.
         */
        protected final SessionToken parentSession;

        /** The type of the service to be invalidated. */
        protected final String serviceType;

        /** The name of the service to be invalidated. */
        protected final String serviceName;


        //
        // Constructors
        //

        /**
         * Creates a new ServiceInvalidator with the parameters to be used for re-validation.
         *
         * @param parentSession
         *        The parent session created and used. May be <code>null</code>.
         * @param serviceType
         *        The type of the service to be invalidated.
         * @param serviceName
         *        The name of the service to be invalidated.
         */
        public ServiceInvalidator(SessionToken parentSession, String serviceType, String serviceName) {

            this.parentSession = parentSession;
            this.serviceType = serviceType;
            this.serviceName = serviceName;
        }


        //
        // Runnable implementation
        //

        @Override
        public void run() {
            try {
                // The storage is read without the lock, unlike in revalidateService; a service
                // removed meanwhile simply yields null and nothing is done.
                PublishedServiceInformation psi = getPublishedServiceInformationFromStorage(serviceType, serviceName);

                if (null != psi) {

                    SessionToken session;
                    // A null parent session is allowed: the invalidator then opens its own
                    // session, and there is no session ID to release in the finally block.
                    if (null == parentSession) {
                        session = createSession();
                    } else {
                        session = createChildSession(parentSession);
                    }

                    // Only a service that fails validation is removed; one that is still reachable
                    // with matching URIs stays published.
                    if (!validateService(session, serviceType, serviceName, psi)) {
                        try {
                            removePublishedService(session, serviceType, serviceName, psi.getGlobalServiceUris());
                        } catch (ServiceNotKnownException snke) {
                            if (logger.isLoggable(Level.FINE)) {
                                String msg = "The invalid service '/%s/%s' is not known by the global registry '/%s/%s'. Ignoring service invalidation.";
                                msg = String.format(msg, serviceType, serviceName, clusterName, mySimpleName);
                                logger.log(Level.FINE, msg, snke);
                            }
                        }
                    }
                }
            } finally {
                // Releasing the ID in finally makes later invalidations with this session possible
                // again even if validation or removal threw.
                if (null != parentSession) {
                    invalidatingSessions.remove(parentSession.getSessionID());
                }
            }
        }
    }
}
