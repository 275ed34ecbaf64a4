package de.bellero.adept2.base.cluster;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.globalregistry.GlobalRegistryProvider;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * An implementation of {@link GlobalRegistryProvider} that uses the global registry information configured in the given configuration.
 */
@ConfigurationDescription(
    properties = { @Property(
        name = RegistryProviderConf.CONF_GLOBAL_REGISTRY_URIS,
        type = Property.Type.STRING,
        isRequired = true,
        description = "A list of URIs that refer to global registries running on the available cluster nodes. "
                      + "At most one of the URIs will be valid at a time."
    ), @Property(
        name = RegistryProviderConf.CONF_TIMEOUT,
        type = Property.Type.LONG,
        defaultValue = "120000",
        description = "The time (in milliseconds) to wait for the service requests."
    )}
)
public class RegistryProviderConf extends AbstractADEPT2Service implements GlobalRegistryProvider {
    
    /**
     * The name of the list of global registries to contact. {@value}
     */
    public static final String CONF_GLOBAL_REGISTRY_URIS = "GlobalRegistryUris";
    
    /**
     * The name of the timeout configuration property. {@value}
     */
    public static final String CONF_TIMEOUT = "Timeout";
    
    /**
     * All URIs from the configuration.
     */
    protected final List<URI> globRegUris;
    
    /**
     * The executor to start the requests. The size of the pool should be at most one higher than the number of {@link #globRegUris}.
     */
    protected final ExecutorService requests;
    
    /**
     * The executor used to start the call after the registry has been started but before it was activated.
     */
    protected final ExecutorService earlyRequests;
    
    /**
     * Milliseconds to wait for the results of the requests. 
     */
    protected final long timeout;

    /**
     * 
     * @param conf The configuration - must contain URIs of global registries.
     * 
     * @param registry See {@link AbstractADEPT2Service#AbstractADEPT2Service(Configuration, Registry, Class)}
     * 
     * @throws AbortServiceException If there are problems with the configuration.
     */
    public RegistryProviderConf(Configuration conf, Registry registry) throws AbortServiceException {
        // The super constructor runs first so the inherited logger and registry exist before the
        // executors below are created with them.
        super(conf, registry, GlobalRegistryProvider.class);
        
        List<String> confUris = ConfigurationTools.getList(conf, CONF_GLOBAL_REGISTRY_URIS);
        // An empty list fails the service at construction, because a provider with no URIs could
        // never return a global registry.
        if (confUris.isEmpty()) {
            String msg = "The global registry provider needs a list of global registry URIs in its configuration.";
            throw new ConfigurationException(msg);
        }
        
        globRegUris = new ArrayList<>(confUris.size());
        try {
            // All URIs are parsed up front, so a single malformed entry aborts the whole service
            // instead of failing later during a request.
            for (String confUri : confUris) {
                globRegUris.add(new URI(confUri));
            }
        } catch (URISyntaxException urise) {
            String msg = "The configured list of global registry URIs contains invalid URIs: %s";
            msg = String.format(msg, confUris);
            throw new AbortServiceException(msg, urise);
        }
        
        // No default is passed here; the 120000 ms default comes from the configuration
        // description, not from this call.
        timeout = conf.getLong(CONF_TIMEOUT);
        
        // One thread per configured URI plus one, so every request submitted by getGlobalRegistry
        // can run in parallel without queueing.
        requests = ExecutorTools.createExecutor(globRegUris.size() + 1, "GlobRegRequester", logger, true);
        earlyRequests = ExecutorTools.createCurrentExecutor();
    }
    
    
    @Override
    public void shutdown(boolean emergency) {
        // Graceful shutdown lets running requests finish, while an emergency shutdown interrupts
        // them.
        if (!emergency) {
            requests.shutdown();
            earlyRequests.shutdown();
        } else {
            requests.shutdownNow();
            earlyRequests.shutdownNow();
        }
        // The executors stop accepting work before the superclass shuts down, but are only awaited
        // afterwards, so the superclass shutdown is not delayed by in-flight requests.
        super.shutdown(emergency);
        
        ExecutorTools.awaitTermination(requests);
        ExecutorTools.awaitTermination(earlyRequests);
    }
    
    
    /**
     * Helper class to submit requests for global registries to all available global registry URIs.
     */
    static class GlobalRegistryRequest implements Callable<URI[]> {

        /**
         * See {@link #GlobalRegistryRequest(SessionToken, URI, Registry)}
         */
        protected final SessionToken session;
        
        /**
         * See {@link #GlobalRegistryRequest(SessionToken, URI, Registry)}
         */
        protected final URI globRegUri;
        
        /**
         * See {@link #GlobalRegistryRequest(SessionToken, URI, Registry)}
         */
        protected final Registry registry;
        
        /**
         * See {@link RegistryProviderConf#RegistryProviderConf(Configuration, Registry)}
         * 
         * @param session      The session to use for the request.
         * 
         * @param globRegUri   The URI of a global registry (to be used with {@link Registry#getService(SessionToken, URI[], Class)}).
         * 
         * @param registry See {@link RegistryProviderConf#RegistryProviderConf(Configuration, Registry)}
         */
        protected GlobalRegistryRequest(SessionToken session, URI globRegUri, Registry registry) {
            this.session = session;
            this.globRegUri = globRegUri;
            this.registry = registry;
        }

        
        @Override
        public URI[] call() throws Exception {
            // Each request asks the registry for a GlobalRegistry at exactly one URI, so a failure
            // at one node does not affect requests to the others.
            GlobalRegistry ret = registry.getService(session, new URI[] {globRegUri}, GlobalRegistry.class);
            return ret.getURIs();
        }
        
    }

    
    /**
     * {@inheritDoc}
     * 
     * See {@link #RegistryProviderConf(Configuration, Registry)} for details on how configurations and URIs are retrieved.
     */
    @Override
    public URI[] getGlobalRegistry(SessionToken session) throws ServiceNotKnownException {
        List<Future<URI[]>> results = new ArrayList<>(globRegUris.size());
        // Before the registry is active, requests run on the early executor instead of the shared
        // pool.
        ExecutorService executor = registry.registryActive() ? requests : earlyRequests;
        
        // All requests are submitted before any result is awaited, so the URIs are contacted
        // concurrently rather than one after another.
        for (URI globRegUri : globRegUris) {
            Callable<URI[]> request = new GlobalRegistryRequest(session, globRegUri, registry);
            results.add(executor.submit(request));
        }
        
        URI[] ret = null;
        long rem = timeout;
        Throwable last = null;
        // Results are checked in configuration order, and the first successful one wins even if a
        // later URI answered sooner.
        for (int i = 0; results.size() > i; ++i) {
            Future<URI[]> result = results.get(i);
            long start = System.currentTimeMillis();
            
            try {
                // Once a result exists, the remaining futures are cancelled with interruption so
                // they do not keep pool threads busy.
                if (ret != null) {
                    result.cancel(true);
                    continue;
                }
                // This waits only for the time left overall, not the full timeout per URI.
                ret = result.get(rem, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // The real failure of the request is unwrapped from ExecutionException so the
                // cause can be reported; timeouts and interrupts are kept as they are.
                if (e instanceof ExecutionException) {
                    last = e.getCause();
                } else {
                    last = e;
                }
                
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "Could not retrieve global registry for configured URI '%s'. ";
                    msg = String.format(msg, globRegUris.get(i));
                    if (results.size() - 1 > i) {
                        msg += "Trying next configured URI.";
                    } else {
                        msg += "No global registry retrieved, forwarding exception.";
                    }
                    logger.log(Level.INFO, msg, last);
                }
            }
            
            // The remaining budget shrinks by the time spent on this future and never goes below
            // 0. For example, with 120000 ms left and 30000 ms spent, 90000 ms remain for the next
            // future; a budget of 0 makes later get calls return only already finished results.
            rem = Math.max(0L, (rem + start) - System.currentTimeMillis());
        }
        
        // Only the last failure is forwarded as the cause; earlier ones appear only in the INFO
        // log.
        if (ret == null) {
            throw new ServiceNotKnownException("GlobalRegistry", last);
        }
        
        return ret;
    }

}
