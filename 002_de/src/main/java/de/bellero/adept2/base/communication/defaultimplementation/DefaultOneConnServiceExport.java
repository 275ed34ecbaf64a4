package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.GlobalRegistryServiceProvider;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.globalregistry.GlobalServiceExport;
import de.bellero.adept2.base.globalregistry.WrongClusterException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.NameResolution;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service export of a communication service that is a client with one connection to its
 * server and no port of its own. Its services cannot be reached directly, so they are exported by
 * the global service export of the global registry: the server exports them (named with the
 * identifier of this client as suffix) and forwards their invocations over the connection of this
 * client. The URIs of the exported services are those of the server.
 * <p>
 * When the connection is (re-)established, {@link #reexportAll()} exports all services again, since
 * a restarted server has lost them.
 */
public class DefaultOneConnServiceExport implements ADEPT2ServiceExport {

	/** The logger. */
	protected final Logger logger;

	/** The communication service this export belongs to. */
	protected final CommunicationService<?, ?, ?, ?> commService;

	/** Provides the session factory for the calls to the global registry. */
	protected final Supplier<SessionFactory> sfProvider;

	/** The name of the cluster. */
	protected final String clusterName;

	/** The identifier of this client. */
	protected final String clientId;

	/** Provides the global registry. */
	protected final GlobalRegistryServiceProvider globRegProvider;

	/** The factory of the identifiers of the communication service. */
	protected final ADEPT2RemoteObjectIdentifierFactory roiFactory;

	/** The name resolution. */
	protected final NameResolution nameRes;

	/** The prepared exports by the URI returned by the preparation. */
	protected final Map<URI, Export> exports;

	/** Performs the re-exports without blocking the thread of the connection. */
	protected final ExecutorService reexporter;

	/**
	 * Creates the export.
	 *
	 * @param commService
	 *            the communication service this export belongs to
	 * @param sfProvider
	 *            provides the session factory for the calls to the global registry
	 * @param clusterName
	 *            the name of the cluster
	 * @param clientId
	 *            the identifier of this client
	 * @param globRegProvider
	 *            provides the global registry
	 * @param roiFactory
	 *            the factory of the identifiers of the communication service
	 * @param nameRes
	 *            the name resolution
	 * @param logService
	 *            the log service
	 */
	public DefaultOneConnServiceExport(CommunicationService<?, ?, ?, ?> commService, Supplier<SessionFactory> sfProvider,
		String clusterName, String clientId, GlobalRegistryServiceProvider globRegProvider, ADEPT2RemoteObjectIdentifierFactory roiFactory,
		NameResolution nameRes, LogService logService) {
		this.logger = logService.getClassSpecificJulLogger(getClass());
		this.commService = ArgChecks.notNull(commService, "commService");
		this.sfProvider = ArgChecks.notNull(sfProvider, "sfProvider");
		// The only argument not checked. It is passed unchanged to the global service export.
		this.clusterName = clusterName;
		this.clientId = ArgChecks.notNull(clientId, "clientId");
		this.globRegProvider = ArgChecks.notNull(globRegProvider, "globRegProvider");
		this.roiFactory = ArgChecks.notNull(roiFactory, "roiFactory");
		this.nameRes = ArgChecks.notNull(nameRes, "nameRes");
		// Concurrent map, because the re-export thread iterates it while callers add and remove
		// exports.
		this.exports = new ConcurrentHashMap<>();
		this.reexporter = ExecutorTools.createCachedExecutor(1, 1, "OneConnReexport-" + clientId, logger);
	}

	@Override
	public URI prepareServiceExport(String serviceType, String simpleServiceName, Class<? extends ADEPT2Service> serviceInterface)
		throws AbortServiceException {
		// Nothing is stored until the global preparation succeeds. A refused preparation leaves no
		// entry, so a later exportService for it fails.
		Export export = new Export(serviceType, simpleServiceName, serviceInterface);
		URI[] uris = prepareGlobally(export);
		if (null == uris) {
			String msg = "The global export of service '%s/%s' could not be prepared. See the log of the global registry.";
			throw new AbortServiceException(String.format(msg, serviceType, simpleServiceName));
		}
		// Kept so that exportGlobally can pass them and can name each URI that failed.
		export.uris = uris;

		// the URI of the server reachable by this communication service
		String scheme = roiFactory.createRemoteObjectIdentifier(serviceType, simpleServiceName).getScheme();
		// Falls back to the first URI when none has the scheme. This assumes the array is not
		// empty.
		URI ret = uris[0];
		for (URI uri : uris) {
			if (null != uri && scheme.equals(uri.getScheme())) {
				ret = uri;
				break;
			}
		}
		// Keyed by the returned URI, which callers pass back to exportService, getService and
		// unregisterService. Preparing the same URI again replaces the entry.
		exports.put(ret, export);
		return ret;
	}

	@Override
	public boolean exportService(URI serviceURI, Class<? extends ADEPT2Service> serviceInterface, ADEPT2Service service)
		throws AbortServiceException {
		Export export = exports.get(serviceURI);
		// Rejects both an unprepared URI and a second export of the same URI. A non-null service
		// marks an export as done.
		if (null == export || null != export.service) {
			String msg = "The export of service '%s' has not been prepared or has already been performed.";
			throw new AbortServiceException(String.format(msg, serviceURI));
		}
		// The global export comes first. The service is recorded only if it succeeds, so after a
		// failure the export stays prepared and can be tried again.
		exportGlobally(export, service);
		export.service = service;
		return false;
	}

	@Override
	public void unregisterService(URI serviceURI) {
		// Removed before the global call, so the entry is gone even if that call throws. An export
		// that is only prepared is dropped without any global call.
		Export export = exports.remove(serviceURI);
		if (null != export && null != export.service) {
			unregisterGlobally(export);
		}
	}

	@Override
	public void unregisterService(String serviceName) {
		// Iterates over a snapshot, since unregisterService removes entries. The loop does not
		// stop at the first match, so every export with this name is unregistered.
		for (Map.Entry<URI, Export> e : new ArrayList<>(exports.entrySet())) {
			Export export = e.getValue();
			if (serviceName.equals(nameRes.getHierarchicalInstanceName(export.serviceType, export.simpleName))) {
				unregisterService(e.getKey());
			}
		}
	}

	@Override
	public Pair<Class<?>, ADEPT2Service> getService(URI serviceURI) {
		Export export = exports.get(serviceURI);
		// Null both for an unknown URI and for an export that is only prepared.
		return null == export || null == export.service ? null : new Pair<>(export.serviceInterface, export.service);
	}

	@Override
	public boolean isExportPrepared(URI serviceURI) {
		Export export = exports.get(serviceURI);
		return null != export && null == export.service;
	}

	@Override
	public boolean isRegisteredService(URI serviceURI) {
		Export export = exports.get(serviceURI);
		return null != export && null != export.service;
	}

	/**
	 * Exports all exported services again at the global service export, e.g. after the connection to
	 * the server has been (re-)established. The work is done in the background.
	 */
	public void reexportAll() {
		// Only exports that have a service are re-exported. Exports that are only prepared wait
		// for their own exportService call.
		List<Export> toExport = new ArrayList<>();
		for (Export export : exports.values()) {
			if (null != export.service) {
				toExport.add(export);
			}
		}
		// No task is submitted when nothing is exported.
		if (toExport.isEmpty()) {
			return;
		}
		try {
			// The list is a snapshot taken on the calling thread. An export unregistered after
			// this point is still re-exported by this task.
			reexporter.execute(() -> {
				for (Export export : toExport) {
					try {
						URI[] uris = prepareGlobally(export);
						// null: the server still knows the export
						if (null != uris) {
							export.uris = uris;
							exportGlobally(export, export.service);
						}
					} catch (AbortServiceException | RuntimeException e) {
						String msg = "The service '%s/%s' could not be exported again at the global registry.";
						logger.log(Level.WARNING, String.format(msg, export.serviceType, export.simpleName), e);
					}
				}
			});
		} catch (RejectedExecutionException ree) {
			logger.log(Level.FINE, "Not exporting the services again, the export is shut down.", ree);
		}
	}

	/**
	 * Shuts the export down; unless in an emergency, the services are unregistered at the global
	 * service export.
	 *
	 * @param emergency
	 *            whether this is an emergency shutdown
	 */
	public void shutdown(boolean emergency) {
		if (emergency) {
			// Emergency shutdown interrupts running re-exports. The services are not unregistered
			// at the global registry.
			reexporter.shutdownNow();
		} else {
			// No new re-export task is accepted from here on, before the services are
			// unregistered.
			reexporter.shutdown();
			// Iterates over a copy of the keys, since unregisterService removes them. A failure
			// for one service is logged and the others are still unregistered.
			for (URI uri : new ArrayList<>(exports.keySet())) {
				try {
					unregisterService(uri);
				} catch (RuntimeException re) {
					String msg = "Could not unregister the service '%s' from the global registry while shutting down.";
					logger.log(Level.WARNING, String.format(msg, uri), re);
				}
			}
			// Waits for a re-export task that is already running.
			ExecutorTools.awaitTermination(reexporter);
		}
		// Reached in both modes. Afterwards getService, isExportPrepared and isRegisteredService
		// find nothing.
		exports.clear();
	}

	/**
	 * @return a session token for the calls to the global registry
	 */
	protected SessionToken createSession() {
		// A new token for each registry call, built from the current URIs of the communication
		// service.
		return sfProvider.get().getSessionToken(commService.getURIs());
	}

	/**
	 * @return the global service export of the global registry
	 */
	protected GlobalServiceExport getGlobalServiceExport(SessionToken session) throws AbortServiceException {
		return globRegProvider.getGlobalRegistry(session).getGlobalServiceExport();
	}

	/**
	 * Prepares the export at the global service export.
	 *
	 * @return the URIs of the service, <code>null</code> if the global service export refused
	 */
	protected URI[] prepareGlobally(Export export) throws AbortServiceException {
		SessionToken session = createSession();
		try {
			// The clientId lets the server name the export after this client and forward
			// invocations over this client's connection.
			return getGlobalServiceExport(session).prepareServiceExport(session, clusterName, export.serviceType, export.simpleName,
				export.serviceInterface, clientId);
		} catch (WrongClusterException wce) {
			String msg = "The global registry does not serve the cluster '%s' of service '%s/%s'.";
			throw new AbortServiceException(String.format(msg, clusterName, export.serviceType, export.simpleName), wce);
		}
	}

	/**
	 * Exports the service at the global service export.
	 */
	protected void exportGlobally(Export export, ADEPT2Service service) throws AbortServiceException {
		SessionToken session = createSession();
		// errors is read in parallel with export.uris: entry i belongs to uris[i], and null means
		// success. A null array counts as full success.
		Throwable[] errors = getGlobalServiceExport(session).exportService(session, export.uris, export.serviceInterface, service);
		if (null != errors) {
			int failed = 0;
			for (int i = 0; i < errors.length; i++) {
				if (null != errors[i]) {
					failed++;
					String msg = "The service '%s/%s' could not be exported as '%s' at the global registry.";
					logger.log(Level.WARNING, String.format(msg, export.serviceType, export.simpleName, export.uris[i]), errors[i]);
				}
			}
			// Fails only if every URI failed. For example, 1 failure out of 3 is logged and the
			// export counts as done. An empty array also fails, since 0 >= 0.
			if (failed >= errors.length) {
				String msg = "The service '%s/%s' could not be exported with any of the URIs %s at the global registry.";
				throw new AbortServiceException(String.format(msg, export.serviceType, export.simpleName, Arrays.toString(export.uris)));
			}
		}
	}

	/**
	 * Unregisters the service at the global service export.
	 */
	protected void unregisterGlobally(Export export) {
		// Only AbortServiceException is caught here. Runtime failures reach the caller; during
		// shutdown they are logged there.
		try {
			SessionToken session = createSession();
			// Unregistered by the service object, not by its URIs.
			getGlobalServiceExport(session).unregisterService(session, export.service);
		} catch (AbortServiceException ase) {
			String msg = "The service '%s/%s' could not be unregistered at the global registry, which is not available.";
			logger.log(Level.WARNING, String.format(msg, export.serviceType, export.simpleName), ase);
		}
	}

	/**
	 * The data of an export.
	 */
	protected static class Export {

		/** The type of the service. */
		protected final String serviceType;

		/** The simple instance name of the service. */
		protected final String simpleName;

		/** The interface of the service. */
		protected final Class<? extends ADEPT2Service> serviceInterface;

		/** The URIs prepared at the global service export. */
		protected volatile URI[] uris;

		/** The exported service, <code>null</code> while the export is only prepared. */
		protected volatile ADEPT2Service service;

		/**
		 * Only the names and the interface are fixed. uris and service are set later and are
		 * volatile, because the re-export thread reads and writes them.
		 */
		protected Export(String serviceType, String simpleName, Class<? extends ADEPT2Service> serviceInterface) {
			this.serviceType = serviceType;
			this.simpleName = simpleName;
			this.serviceInterface = serviceInterface;
		}
	}
}
