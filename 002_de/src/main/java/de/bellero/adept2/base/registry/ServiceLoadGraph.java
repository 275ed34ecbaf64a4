package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.NullArgumentException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

/**
 * Dependency graph of local services; an edge runs from a used service to the service using it, so
 * a topological order is a valid start order.
 */
class ServiceLoadGraph
{
	interface ServiceNameResolution
	{
		public String getUsedServiceNameFor( String serviceName, String usedServiceType ) throws ConfigurationException;

		public ADEPT2Service getUnstartedLocalServiceObject( String usedServiceName ) throws ConfigurationException;
	}

	private static class ServiceInfo
	{
		final String			serviceName;
		final ADEPT2Service		service;

		boolean					isLoaded	= false;

		Set<String>				inEdges;
		Set<String>				outEdges;

		int						tempInDegree;
		int						tempOutDegree;

		public ServiceInfo( String serviceName, ADEPT2Service service )
		{
			this.serviceName = serviceName;
			this.service = service;
			this.inEdges = new HashSet<String>();
			this.outEdges = new HashSet<String>();
		}
	}

	protected ServiceNameResolution	registry;

	protected Map<String, ServiceInfo>	services;
	protected List<String>				totalOrder		= new ArrayList<String>();

	private boolean						isBuilt			= false;

	protected boolean					inOutDegreesValid	= false;

	public ServiceLoadGraph( ServiceNameResolution registry )
	{
		if (registry == null)
			throw new NullArgumentException( "The parameter 'registry' must not be null!" );

		this.registry = registry;

		this.services = new HashMap<String, ServiceInfo>();
	}

	/**
	 * Adds the given service and all its runtime dependencies to this graph. Adding a service more than once is possible, but does not change the graph.
	 *
	 * @param serviceName Identifies the service for which to obtain the load graph.
	 * @param service The instance of {@link ADEPT2Service} for which to determine the load graph.
	 */
	public void addService( String serviceName, ADEPT2Service service )
	{
		if (serviceName == null)
			throw new NullArgumentException( "The parameter 'serviceName' must not be null!" );

		if (service == null)
			throw new NullArgumentException( "The parameter 'service' must not be null!" );

		if (isBuilt())
			throw new IllegalStateException( "The graph is already built. No more services can be added!" );

		// The first object registered under a name is kept; later calls with the same name change
		// nothing.
		if (!this.services.containsKey( serviceName ))
			this.services.put( serviceName, new ServiceInfo( serviceName, service ) );
	}

	/**
	 * Adds the given services and all their runtime dependencies to this graph. Adding a service more than once is possible, but does not change the
	 * graph.
	 *
	 * @param services The instances of {@link ADEPT2Service}, identified by string, for which to determine the load graph.
	 */
	public void addServices( Map<String, ADEPT2Service> services )
	{
		if (services == null)
			throw new NullArgumentException( "The parameter 'services' must not be null!" );

		if (isBuilt())
			throw new IllegalStateException( "The graph is already built. No more services can be added!" );

		for (Map.Entry<String, ADEPT2Service> entry : services.entrySet()) {
			this.addService( entry.getKey(), entry.getValue() );
		}
	}

	private boolean isBuilt()
	{
		return this.isBuilt;
	}

	private void build() throws ConfigurationException
	{
		if (isBuilt())
			return;

		// Find all services' runtime dependencies!

		List<String> queue = new ArrayList<String>();

		// This list will be extended by NEW services in the following loop!
		queue.addAll( this.services.keySet() );

		// Index loop rather than iterator because the queue grows while it is walked; each newly
		// found local dependency is visited once.
		for (int nextElementIndex = 0; nextElementIndex < queue.size(); nextElementIndex++) {

			// What is the current service for which we determine dependencies?
			String serviceName = queue.get( nextElementIndex );
			ADEPT2Service service = this.services.get( serviceName ).service;

			// Find out all its runtime dependencies! We need an instance of each of these dependencies
			// to ask each one in turn for its own dependencies.

			for (String usedServiceType : service.getStartupRequiredServices()) {

				String usedServiceName = this.registry.getUsedServiceNameFor( serviceName, usedServiceType );

				// A null result marks a dependency that is not a local service; it gets no node
				// and no edge.
				ADEPT2Service usedService = this.registry.getUnstartedLocalServiceObject( usedServiceName );

				// If the dependency is a local service, we need an instance: We add the dependency to the queue.
				if (usedService != null) {

					// If the target already contains the current service, we do not add the latter
					// twice!
					this.addService( usedServiceName, usedService );

					// If the target is not yet in the queue, add it for later processing.
					if (!queue.contains( usedServiceName ))
						queue.add( usedServiceName );

					// Add dependency to graph: The used service was started before the current
					// service,
					// therefore we add an edge FROM used service TO using service!

					ServiceInfo usedServiceDepInfo = this.services.get( usedServiceName );

					// If the current service already uses the used service, we do not add a
					// multigraph!
					if (!usedServiceDepInfo.outEdges.contains( serviceName )) {
						usedServiceDepInfo.outEdges.add( serviceName );
						// Degrees raised here are overwritten by fixInOutDegrees before sorting,
						// since inOutDegreesValid is still false on the first build.
						usedServiceDepInfo.tempOutDegree++;

						ServiceInfo usingServiceDepInfo = this.services.get( serviceName );

						usingServiceDepInfo.inEdges.add( usedServiceName );
						usingServiceDepInfo.tempInDegree++;
					}
				}
			}
		}

		// Now build total order! We use Kahn's Algorithm for this.

		this.isBuilt = true;

		List<String> result = new ArrayList<String>( this.services.size() );
		Queue<ServiceInfo> nullQueue = new LinkedList<ServiceInfo>();

		Collection<ServiceInfo> values = this.services.values();

		if (!inOutDegreesValid)
			this.fixInOutDegrees();

		// Kahn's algorithm below decrements tempInDegree, so the counts are marked stale for any
		// later recount.
		inOutDegreesValid = false;

		for (ServiceInfo el : values) {
			if (el.tempInDegree == 0)
				nullQueue.add( el );
		}

		while (!nullQueue.isEmpty()) {

			ServiceInfo fromNode = nullQueue.poll();

			result.add( fromNode.serviceName );

			for (String edge : fromNode.outEdges) {

				ServiceInfo toNode = this.services.get( edge );

				toNode.tempInDegree--;

				if (toNode.tempInDegree == 0)
					nullQueue.add( toNode );
			}
		}

		// If the list contains all services, there was no cycle
		this.totalOrder = (result.size() == this.services.size() ? result : null);
	}

	private void fixInOutDegrees()
	{
		if (this.inOutDegreesValid)
			return;

		for (Map.Entry<String, ServiceInfo> entry : this.services.entrySet()) {

			ServiceInfo serviceInfo = entry.getValue();

			serviceInfo.tempInDegree = serviceInfo.inEdges.size();
			serviceInfo.tempOutDegree = serviceInfo.outEdges.size();
		}

		this.inOutDegreesValid = true;
	}

	public int getServiceCount() throws ConfigurationException
	{
		if (!this.isBuilt())
			this.build();

		return this.services.size();
	}

	public boolean containsCycle() throws ConfigurationException
	{
		if (!this.isBuilt())
			this.build();

		return this.totalOrder == null;
	}

	public List<String> getAnyCycle() throws ConfigurationException
	{
		if (!this.containsCycle())
			return null;

		List<String> cycle = new ArrayList<String>();
		Stack<String> currentPath = new Stack<String>();

		for (String serviceName : this.services.keySet()) {

			boolean cycleFound = this.findCycle( serviceName, currentPath );

			if (!cycleFound)
				continue;

			// Only the path from the point where the cycle starts (marked by first repeated service)
			// to the first repeat of that service is relevant. Therefore, we have to remove all
			// elements of the path from the cycle until and including the next occurrence of the
			// first repeated service:
			String pivot = currentPath.peek();

			String element = currentPath.pop();

			do {
				cycle.add( element );
				element = currentPath.pop();
			}
			while (!element.equals( pivot ));
			cycle.add( pivot );

			// Any cycle is valid, no need to continue.
			break;
		}

		// Empty only if no start node reaches a cycle, which cannot happen once containsCycle
		// returned true.
		return cycle;
	}

	/**
	 * Depth-first search along out-edges; on success the stack holds the path ending in the
	 * repeated service, on failure it is left as it was on entry.
	 */
	private boolean findCycle( String serviceName, Stack<String> currentPath )
	{
		if (currentPath.contains( serviceName )) // Cycle found!
		{
			currentPath.push( serviceName );
			return true;
		}

		currentPath.push( serviceName );

		ServiceInfo serviceInfo = this.services.get( serviceName );

		for (String usingServiceName : serviceInfo.outEdges) {

			boolean cycleFound = this.findCycle( usingServiceName, currentPath );

			if (cycleFound)
				return true;
		}

		currentPath.pop();

		return false;
	}

	public List<String> getTotalOrder() throws ConfigurationException
	{
		if (!this.isBuilt())
			this.build();

		if (this.containsCycle())
			throw new IllegalStateException( "This graph contains at least one cycle!" );

		return totalOrder;
	}

	public List<String> getTopLevelServices() throws ConfigurationException
	{
		if (!this.isBuilt())
			this.build();

		if (this.containsCycle())
			throw new IllegalStateException( "This graph contains at least one cycle!" );

		List<String> result = new ArrayList<String>();

		for (Map.Entry<String, ServiceInfo> entry : this.services.entrySet()) {

			ServiceInfo serviceInfo = entry.getValue();

			// No out-edges means no service uses this one, so it is the last to start.
			if (serviceInfo.outEdges.size() == 0)
				result.add( serviceInfo.serviceName );
		}

		return result;
	}

	public List<String> getBottomLevelServices() throws ConfigurationException
	{
		if (!this.isBuilt())
			this.build();

		if (this.containsCycle())
			throw new IllegalStateException( "This graph contains at least one cycle!" );

		List<String> result = new ArrayList<String>();

		for (Map.Entry<String, ServiceInfo> entry : this.services.entrySet()) {

			ServiceInfo serviceInfo = entry.getValue();

			// No in-edges means this service depends on no local service and can start first.
			if (serviceInfo.inEdges.size() == 0)
				result.add( serviceInfo.serviceName );
		}

		return result;
	}

	public List<String> getUsedServicesFor( String usingServiceName ) throws ConfigurationException
	{
		if (!this.isBuilt())
			this.build();

		if (this.containsCycle())
			throw new IllegalStateException( "This graph contains at least one cycle!" );

		ServiceInfo serviceInfo = this.services.get( usingServiceName );

		if (serviceInfo == null)
			throw new IllegalArgumentException( String.format( "The service with the name '%s' is not part of this graph!", usingServiceName ) );

		List<String> result = new ArrayList<String>();

		for (String usedServiceName : serviceInfo.inEdges) {

			result.add( usedServiceName );
		}

		return result;
	}

	/**
	 * Returns the services whose local dependencies are now all loaded; a null name asks for the
	 * services that can start at once. Synchronized because each call changes isLoaded flags.
	 */
	public synchronized List<String> serviceStarted( String startedServiceName ) throws ConfigurationException
	{
		if (!this.isBuilt())
			this.build();

		if (this.containsCycle())
			throw new IllegalStateException( "This graph contains at least one cycle!" );

		List<String> loadableServices = new ArrayList<String>();

		if (startedServiceName != null) {

			ServiceInfo serviceInfo = this.services.get( startedServiceName );

			if (serviceInfo == null)
				throw new IllegalArgumentException( String.format( "The service with the name '%s' is not part of this graph!", startedServiceName ) );

			serviceInfo.isLoaded = true;

			for (String usingServiceName : serviceInfo.outEdges) {

				ServiceInfo usingServiceDepInfo = this.services.get( usingServiceName );

				// Loading in edge order never marks a using service before the service it uses.
				if (usingServiceDepInfo.isLoaded) {

					// A service using the started service cannot have been loaded before it.
					assert (false);
					continue;
				}

				boolean allUsedServicesLoaded = true;

				// A using service with several dependencies is reported only by the call for its
				// last loaded dependency; a service name repeated after it is loaded may report it
				// again.
				for (String usedServiceName : usingServiceDepInfo.inEdges) {

					if (!this.services.get( usedServiceName ).isLoaded) {

						allUsedServicesLoaded = false;
						break;
					}
				}

				if (allUsedServicesLoaded)
					loadableServices.add( usingServiceName );
			}
		} else {
			// 'No service was started' => Determine all services that can be started.
			for (Map.Entry<String, ServiceInfo> entry : this.services.entrySet()) {
				if (entry.getValue().inEdges.size() == 0)
					loadableServices.add( entry.getKey() );
			}
		}

		return loadableServices;
	}
}
