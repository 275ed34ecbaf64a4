package de.bellero.adept2.base.globalregistry;

import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Caches the answers of the global registry within a registry: the global and local URIs of the
 * services by component type and instance name, and the local URIs of global URIs. Entries are
 * invalidated when a cached URI turns out to be unusable.
 */
public class GlobalRegistryCache
{
	/** Global and local URIs by component type and simple instance name. */
	private final Map<Pair<String, String>, Pair<List<URI>, List<URI>>>	services;
	/** Local URIs by global (service or entity) URI. */
	private final Map<URI, List<URI>>									globalToLocal;

	/**
	 * Creates an empty cache.
	 */
	public GlobalRegistryCache()
	{
		this.services = new HashMap<Pair<String, String>, Pair<List<URI>, List<URI>>>();
		this.globalToLocal = new HashMap<URI, List<URI>>();
	}

	/**
	 * Stores the URIs of a published service.
	 * 
	 * @param serviceType
	 *            the component type
	 * @param serviceName
	 *            the simple instance name
	 * @param globalUris
	 *            the global URIs
	 * @param localUris
	 *            the local URIs
	 */
	public synchronized void publishService(String serviceType, String serviceName, List<URI> globalUris, List<URI> localUris)
	{
		// Stores unmodifiable snapshots. Later changes to the caller's lists do not reach the
		// cache, and the lists the getters return cannot be changed.
		List<URI> global = copy(globalUris);
		List<URI> local = copy(localUris);
		// The old global URIs are removed before the new ones are put. If the old and new lists
		// share a URI, the new mapping survives. A URI the service no longer has stops resolving.
		Pair<List<URI>, List<URI>> old = services.put(new Pair<String, String>(serviceType, serviceName), new Pair<List<URI>, List<URI>>(global, local));
		if (null != old)
			removeGlobals(old.getFirst());
		if (null != global)
		{
			for (URI uri : global)
				putGlobal(uri, local);
		}
	}

	/**
	 * @param serviceType
	 *            the component type
	 * @param serviceName
	 *            the simple instance name
	 * @return the cached global URIs of the service or <code>null</code>
	 */
	public synchronized List<URI> getGlobalServiceUris(String serviceType, String serviceName)
	{
		Pair<List<URI>, List<URI>> entry = services.get(new Pair<String, String>(serviceType, serviceName));
		return (null != entry) ? entry.getFirst() : null;
	}

	/**
	 * @param serviceType
	 *            the component type
	 * @param serviceName
	 *            the simple instance name
	 * @return the cached local URIs of the service or <code>null</code>
	 */
	public synchronized List<URI> getLocalServiceUris(String serviceType, String serviceName)
	{
		Pair<List<URI>, List<URI>> entry = services.get(new Pair<String, String>(serviceType, serviceName));
		return (null != entry) ? entry.getSecond() : null;
	}

	/**
	 * @param globalUris
	 *            global URIs of one service
	 * @return the cached local URIs of the first known global URI or <code>null</code>
	 */
	public synchronized List<URI> getLocalServiceUris(List<URI> globalUris)
	{
		// Returns the mapping of the first global URI, in list order, that has one. A null list
		// throws a NullPointerException.
		for (URI uri : globalUris)
		{
			List<URI> ret = globalToLocal.get(uri);
			if (null != ret)
				return ret;
		}
		return null;
	}

	/**
	 * @param globalUri
	 *            a global URI of a service or an entity of a service
	 * @return the cached local URIs or <code>null</code>
	 */
	public synchronized List<URI> getLocalServiceUris(URI globalUri)
	{
		return globalToLocal.get(globalUri);
	}

	/**
	 * Stores the local URIs of a global URI.
	 * 
	 * @param globalUri
	 *            a global URI of a service or an entity of a service
	 * @param localUris
	 *            its local URIs; <code>null</code> removes the entry
	 */
	public synchronized void addAndRenew(URI globalUri, List<URI> localUris)
	{
		putGlobal(globalUri, copy(localUris));
	}

	/**
	 * Renews the local URIs of a service.
	 * 
	 * @param serviceType
	 *            the component type
	 * @param serviceName
	 *            the simple instance name
	 * @param localUris
	 *            the local URIs
	 */
	public synchronized void renew(String serviceType, String serviceName, List<URI> localUris)
	{
		List<URI> local = copy(localUris);
		Pair<String, String> key = new Pair<String, String>(serviceType, serviceName);
		Pair<List<URI>, List<URI>> entry = services.get(key);
		// An unknown service gets an entry with null global URIs. Its local URIs are then cached,
		// but getGlobalServiceUris still returns null and no global-to-local mapping is made.
		List<URI> global = (null != entry) ? entry.getFirst() : null;
		services.put(key, new Pair<List<URI>, List<URI>>(global, local));
		if (null != global)
		{
			for (URI uri : global)
				putGlobal(uri, local);
		}
	}

	/**
	 * Renews the local URIs of the global URIs of a service.
	 * 
	 * @param globalUris
	 *            the global URIs of a service
	 * @param localUris
	 *            the local URIs; <code>null</code> removes the entries
	 */
	public synchronized void renew(List<URI> globalUris, List<URI> localUris)
	{
		List<URI> local = copy(localUris);
		// Null local URIs remove these global-to-local mappings. Matching service entries keep
		// their global URIs with null local URIs.
		for (URI uri : globalUris)
			putGlobal(uri, local);
		// Any service sharing at least one global URI gets the new local list. setValue is no
		// structural change, so updating while iterating the entry set is allowed.
		for (Map.Entry<Pair<String, String>, Pair<List<URI>, List<URI>>> entry : services.entrySet())
		{
			List<URI> global = entry.getValue().getFirst();
			if (null != global && !Collections.disjoint(global, globalUris))
				entry.setValue(new Pair<List<URI>, List<URI>>(global, local));
		}
	}

	/**
	 * Removes the entries of a service.
	 * 
	 * @param serviceType
	 *            the component type
	 * @param serviceName
	 *            the simple instance name
	 */
	public synchronized void invalidateService(String serviceType, String serviceName)
	{
		Pair<List<URI>, List<URI>> old = services.remove(new Pair<String, String>(serviceType, serviceName));
		if (null != old)
			removeGlobals(old.getFirst());
	}

	/**
	 * Removes the entries of the service with the given global URIs.
	 * 
	 * @param globalUris
	 *            global URIs of a service
	 */
	public synchronized void invalidateService(List<URI> globalUris)
	{
		// Removing through the iterator lets the map change during the loop. A matched service
		// also loses the mappings of all its other global URIs. Entity URIs added by addAndRenew
		// that are not in these lists stay cached.
		removeGlobals(globalUris);
		for (Iterator<Pair<List<URI>, List<URI>>> it = services.values().iterator(); it.hasNext();)
		{
			List<URI> global = it.next().getFirst();
			if (null != global && !Collections.disjoint(global, globalUris))
			{
				it.remove();
				removeGlobals(global);
			}
		}
	}

	/**
	 * Removes all entries, e.g. since another global registry is used.
	 */
	public synchronized void invalidateAll()
	{
		services.clear();
		globalToLocal.clear();
	}

	private void putGlobal(URI globalUri, List<URI> localUris)
	{
		// A null list removes the entry, so globalToLocal never maps a URI to null. A null result
		// from the getters therefore always means "not cached".
		if (null == localUris)
			globalToLocal.remove(globalUri);
		else
			globalToLocal.put(globalUri, localUris);
	}

	private void removeGlobals(List<URI> globalUris)
	{
		if (null != globalUris)
		{
			for (URI uri : globalUris)
				globalToLocal.remove(uri);
		}
	}

	private static List<URI> copy(List<URI> uris)
	{
		return (null == uris) ? null : Collections.unmodifiableList(new ArrayList<URI>(uris));
	}
}
