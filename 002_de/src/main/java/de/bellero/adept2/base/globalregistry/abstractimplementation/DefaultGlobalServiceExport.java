/*
 * Coordinates exporting one service through several communication export mechanisms in three
 * steps: preparation, export and unregistering. init collects one ADEPT2ServiceExport per named
 * CommunicationService. prepareServiceExport asks each mechanism for a URI and records the
 * resulting array against a hierarchical service id. exportService finds that id from the array
 * and exports on each mechanism whose URI is present, and unregisterService undoes both steps. Per
 * service id, a concurrent map holds one of three marker objects, and each step claims the id with
 * an atomic putIfAbsent or replace, so the steps cannot overlap for the same service. URI arrays
 * are positional, slot i belonging to the i-th export service, so init must run before any other
 * method.
 */
package de.bellero.adept2.base.globalregistry.abstractimplementation;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.globalregistry.GlobalServiceExport;
import de.bellero.adept2.base.globalregistry.WrongClusterException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools.ArrayWrapper;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisableTriple;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

public class DefaultGlobalServiceExport extends AbstractSubService<AbstractGlobalRegistry> implements GlobalServiceExport {

	private final Registry registry;

	/**
	 * Filled by init in the order of the given names; that order fixes each mechanism's slot in
	 * every URI array handled below.
	 */
	protected List<ADEPT2ServiceExport> exportServices;

	/**
	 * Maps a service id to the marker of the step holding it, and a missing key means the id is
	 * free; markers are compared by identity, never with equals.
	 */
	protected final ConcurrentMap<String, Object> synchronisation;

	/**
	 * Each instance creates its own marker objects, so states belonging to different instances
	 * never compare equal.
	 */
	protected final Object PREPARATION;

	protected final Object EXPORTED;

	protected final Object UNREGISTERING;

	/**
	 * Keys wrap a copy of the array returned by prepareServiceExport and values are service ids,
	 * so exportService can recover the id from the URIs the caller passes back.
	 */
	protected final Map<ArrayWrapper<URI>, String> preparedServices;

	/**
	 * The stored array has null in every slot whose mechanism failed during export, and
	 * unregisterService skips those slots.
	 */
	protected final Map<ADEPT2Service, Pair<String, URI[]>> exportedServices;

	protected final String clusterName;

	public DefaultGlobalServiceExport(AbstractGlobalRegistry service, String clusterName, Registry registry) {
		super(new String[] { "CommunicationService" }, new String[0], service);
		this.clusterName = clusterName;
		this.registry = registry;
		this.synchronisation = new ConcurrentHashMap<>();
		this.PREPARATION = new Object();
		this.EXPORTED = new Object();
		this.UNREGISTERING = new Object();
		// Both maps are synchronized wrappers because the three steps may run on different
		// threads; iterating still needs an explicit lock on the map, as unregisterService takes.
		this.preparedServices = Collections.synchronizedMap(new HashMap<>());
		this.exportedServices = Collections.synchronizedMap(new HashMap<>());
	}

	/**
	 * Collects the {@link ADEPT2ServiceExport}s of the {@link CommunicationService}s with the given names.
	 */
	public void init(SessionToken session, Collection<String> exportServiceNames) throws AbortServiceException {
		// Replaces any earlier list, so calling init again drops the previously collected
		// mechanisms.
		this.exportServices = new ArrayList<>(exportServiceNames.size());

		CommunicationService<?, ?, ?, ?> cService;
		for ( String exportServiceName : exportServiceNames ) {
			cService = this.registry.getService(session, exportServiceName, CommunicationService.class);
			this.exportServices.add(cService.getADEPT2ServiceExport());
		}
	}

	/**
	 * @see de.bellero.adept2.base.globalregistry.GlobalServiceExport#prepareServiceExport(SessionToken,
	 *      java.lang.String, java.lang.String, java.lang.String, java.lang.Class, java.lang.String)
	 */
	@Override
	public URI[] prepareServiceExport(SessionToken session, String reqClustName, String serviceTypeName, String simpleServiceName,
			Class<? extends ADEPT2Service> serviceInterface, String peerId) throws WrongClusterException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notEmpty(serviceTypeName, "serviceTypeName");
		ArgChecks.notEmpty(simpleServiceName, "simpleServiceName");
		// A null requested cluster name is accepted; only a non-null name that differs from this
		// cluster is rejected.
		if ( null != reqClustName && !reqClustName.equals(clusterName) )
			throw new WrongClusterException(reqClustName, serviceTypeName, simpleServiceName, clusterName);

		// Example: simpleServiceName "Worklist" with peerId "p1" gives "Worklist_p1", and a null
		// peerId gives "Worklist_null".
		String globalName = String.format("%s_%s", simpleServiceName, peerId);
		String serviceId = this.registry.getHierarchicalInstanceName(serviceTypeName, globalName);
		URI[] ret = null;
		int failed = 0;
		boolean successful = false;

		// prevObj is null only if this call won the claim, and only the winner may release it in
		// the finally block.
		Object prevObj = this.synchronisation.putIfAbsent(serviceId, PREPARATION);
		try {
			// A lost claim is logged and the method returns null instead of throwing.
			if ( null != prevObj ) {
				String msg;
				if ( PREPARATION == prevObj ) {
					msg = "Export of service '%s' is currently being prepared by another thread. Aborting preparation.";
				} else if ( EXPORTED == prevObj ) {
					msg = "Service '%s' has already been exported. Aborting preparation.";
				} else {
					// msg: UNREGISTERING == prevObj
					msg = "Service '%s' is currently being unregistered from global service export. Aborting preparation. You may retry preparation after some time.";
				}
				msg = String.format(msg, serviceId);
				this.logger.warning(msg);
			} else {
				List<URI> retList = new ArrayList<>(this.exportServices.size());

				for ( ADEPT2ServiceExport export : this.exportServices ) {
					try {
						// Each mechanism fills exactly one slot in order; a failing one leaves
						// null, so later slots still line up with their mechanisms.
						retList.add(export.prepareServiceExport(serviceTypeName, globalName, serviceInterface));
					} catch (AbortServiceException ase) {
						String msg =
								"Could not export service '%s' of type '%s' due to problems with export service '%s'. Trying further export services.";
						msg = String.format(msg, simpleServiceName, serviceTypeName, export.getClass().getName());
						this.logger.log(Level.WARNING, msg, ase);
						retList.add(null);
						failed++;
					}
				}
				// Succeeds if at least one mechanism produced a URI; with three mechanisms and two
				// failures, failed is 2 and an array such as [uriA, null, null] is returned, while
				// three failures leave ret null.
				if ( this.exportServices.size() > failed ) {
					ret = retList.toArray(new URI[retList.size()]);
					// A copy is stored so a caller changing the returned array cannot alter the
					// map key; PREPARATION stays in place, marking the id as prepared until export
					// or unregistering.
					this.preparedServices.put(new ArrayWrapper<>(ret.clone()), serviceId);
					successful = true;
				}
			}
		} finally {
			// After a won claim that did not succeed, including on an exception, the id is freed;
			// the two-argument remove deletes only if the marker is still PREPARATION.
			if ( null == prevObj && !successful )
				this.synchronisation.remove(serviceId, PREPARATION);
		}
		return ret;
	}

	/**
	 * @see de.bellero.adept2.base.globalregistry.GlobalServiceExport#exportService(SessionToken, java.net.URI[], java.lang.Class,
	 *      ADEPT2Service)
	 */
	@Override
	public Throwable[] exportService(SessionToken session, URI[] serviceURIs, Class<? extends ADEPT2Service> serviceInterface,
			ADEPT2Service expService) throws AbortServiceException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notEmpty(serviceURIs, "serviceURIs");
		ArgChecks.notNull(serviceInterface, "serviceInterface");
		ArgChecks.notNull(expService, "expService");
		// Copied so that nulling failed slots below leaves the caller's array untouched.
		serviceURIs = serviceURIs.clone();
		boolean successful = false;

		// Unregistering removes this entry, so URIs from an export that has since been
		// unregistered are rejected here.
		String serviceId = this.preparedServices.get(new ArrayWrapper<>(serviceURIs));
		if ( null == serviceId ) {
			String msg =
					"Export of service with URIs '%s' has not been prepared. Maybe it has been unregistered in the meantime. Try preparing the export first (again) and drop the current URIs.";
			msg = String.format(msg, Arrays.toString(serviceURIs));
			throw new AbortServiceException(msg);
		}
		// Moves PREPARATION to EXPORTED atomically; it fails when the service is already exported,
		// is being unregistered, or has no marker.
		boolean replaced = this.synchronisation.replace(serviceId, PREPARATION, EXPORTED);
		Throwable[] ret;

		try {
			if ( !replaced ) {
				Object prevObj = this.synchronisation.get(serviceId);
				String msg;
				if ( EXPORTED == prevObj ) {
					msg = "Service '%s' has already been exported. Aborting second export.";
				} else if ( UNREGISTERING == prevObj ) {
					msg =
							"Service '%s' is currently being unregistered from global service export. Aborting export. You may retry after some time, prepare export first.";
				} else {
					msg =
							"Service '%s' is currently being prepared for export. Please make sure that service export preparation, service export and service unregistering do not run concurrently.";
				}
				msg = String.format(msg, serviceId);
				throw new AbortServiceException(msg);
			}
			// One slot per URI, holding the exception of the mechanism that failed on that URI.
			ret = new Throwable[serviceURIs.length];
			boolean allSucceeded = true;

			// For each non-null slot, every mechanism reporting that URI as prepared exports it; a
			// failure stores the exception and nulls the URI.
			for ( int i = 0; i < this.exportServices.size(); i++ ) {
				if ( serviceURIs[i] != null ) {
					for ( ADEPT2ServiceExport export : this.exportServices ) {
						if ( export.isExportPrepared(serviceURIs[i]) ) {
							try {
								export.exportService(serviceURIs[i], serviceInterface, expService);
							} catch (AbortServiceException ase) {
								ret[i] = ase;
								serviceURIs[i] = null;
								allSucceeded = false;
							}
						}
					}
				}
			}
			// Recorded even if some mechanisms failed; only the surviving URIs remain non-null.
			this.exportedServices.put(expService, new Pair<>(serviceId, serviceURIs));

			// The registry splits the third element of the instance name into component type and
			// simple instance name, which are passed to revalidateService on the owning service.
			SerialisableTriple<String, String, String> servName = expService.getServiceInstanceName();
			if ( null != servName ) {
				String servType = this.registry.getComponentType(servName.getThird());
				String servInst = this.registry.getSimpleInstanceName(servName.getThird());

				this.service.revalidateService(session, servType, servInst);
			}
			// The caller gets null when all mechanisms succeeded, otherwise the exceptions at the
			// failed positions and null elsewhere.
			if ( allSucceeded )
				ret = null;
			successful = true;
		} finally {
			// If anything threw after the switch to EXPORTED, the marker returns to PREPARATION so
			// the export can be retried with the same URIs.
			if ( replaced && !successful )
				this.synchronisation.replace(serviceId, EXPORTED, PREPARATION);
		}

		return ret;
	}

	/**
	 * @see de.bellero.adept2.base.globalregistry.GlobalServiceExport#unregisterService(SessionToken, de.bellero.adept2.base.service.ADEPT2Service)
	 */
	@Override
	public void unregisterService(SessionToken session, ADEPT2Service expService) {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(expService, "expService");
		int i = 0;

		// Only services recorded by exportService can be unregistered here.
		Pair<String, URI[]> t = this.exportedServices.get(expService);
		if ( null != t && null != t.getSecond() ) {
			boolean successful = false;

			String serviceId = t.getFirst();
			ArrayWrapper<URI> aw = null;
			// Because failed URIs were nulled, the stored array can differ from the prepared key,
			// so the key is found by the stored service id.
			synchronized (this.preparedServices) {
				// Iteration over the synchronized map needs its lock; the key is matched by
				// service id.
				for ( Map.Entry<ArrayWrapper<URI>, String> e : this.preparedServices.entrySet() ) {
					if ( serviceId.equals(e.getValue()) )
						aw = e.getKey();
				}
			}
			if ( null == aw ) {
				String msg =
						"Export of service with URIs '%s' has not been prepared but the service has been exported. A previous unregistering must have failed. Cannot synchronise and therefore cannot unregister.";
				msg = String.format(msg, Arrays.toString(t.getSecond()));
				this.logger.warning(msg);
				return;
			}
			// At most one of the two replaces can succeed, because the id holds a single marker.
			boolean replacedPrep = this.synchronisation.replace(serviceId, PREPARATION, UNREGISTERING);
			boolean replacedExp = this.synchronisation.replace(serviceId, EXPORTED, UNREGISTERING);

			try {
				if ( replacedPrep || replacedExp ) {
					URI[] uris = t.getSecond();

					// i walks the mechanisms in slot order, so only mechanisms whose slot is
					// non-null are told to unregister the service id.
					for ( ADEPT2ServiceExport export : this.exportServices ) {
						if ( null != uris[i] ) {
							export.unregisterService(t.getFirst());
						}
						i++;
					}
					this.exportedServices.remove(expService);
					successful = true;
				} else {
					Object prevObj = this.synchronisation.get(serviceId);
					String msg;
					if ( UNREGISTERING == prevObj ) {
						msg = "Service '%s' is already being unregistered. Aborting additional unregistering.";
					} else if ( null == prevObj ) {
						msg = "Service '%s' has already been unregistered. Aborting additional unregistering.";
					} else {
						// msg: EXPORTED == prevObj || PREPARATION == prevObj
						msg =
								"Service '%s' is currently being prepared for export or exported. Aborting unregistering. Please make sure that service export preparation, service export and service unregistration do not run concurrently.";
					}
					msg = String.format(msg, serviceId);
					this.logger.warning(msg);
				}
			} finally {
				// On success, the prepared key and the marker are both dropped, freeing the id for
				// a new preparation; on failure the marker returns to whichever state was taken
				// over.
				if ( replacedPrep || replacedExp ) {
					if ( successful ) {
						this.preparedServices.remove(aw);
						this.synchronisation.remove(serviceId, UNREGISTERING);
					} else if ( replacedPrep ) {
						this.synchronisation.replace(serviceId, UNREGISTERING, PREPARATION);
					} else {
						this.synchronisation.replace(serviceId, UNREGISTERING, EXPORTED);
					}
				}
			}
		} else {
			Triple<String, String, String> triple = expService.getServiceInstanceName();
			// Without an instance name, the class name identifies the service in the log message.
			String serviceId = null != triple ? triple.getThird() : expService.getClass().getName();
			String msg = "Service '%s' cannot be unregistered, it has not been exported.";
			msg = String.format(msg, serviceId);
			this.logger.warning(msg);
		}
	}

	/**
	 * @see de.bellero.adept2.base.globalregistry.GlobalServiceExport#isRegisteredService(java.net.URI[])
	 */
	@Override
	public boolean[] isRegisteredService(URI[] serviceUris) {
		// Requires exactly one URI per export service, and each URI is checked only by the
		// mechanism at its own index.
		ArgChecks.arrayLength(serviceUris, this.exportServices.size(), "serviceUris");
		boolean[] ret = new boolean[serviceUris.length];
		for ( int i = 0; serviceUris.length > i; i++ ) {
			ret[i] = this.exportServices.get(i).isRegisteredService(serviceUris[i]);
		}
		return ret;
	}
}
