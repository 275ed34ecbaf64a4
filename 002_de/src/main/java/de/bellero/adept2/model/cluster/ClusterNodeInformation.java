package de.bellero.adept2.model.cluster;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;

/**
 * A snapshot of the information about a node of a cluster as stored in the cluster table. All
 * points in time are milliseconds of the database clock; -1 marks a point in time that is not
 * set.
 */
public class ClusterNodeInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the name of the cluster */
	private final String clusterName;

	/** the name of the node */
	private final String nodeName;

	/** the address of the node */
	private final String nodeAddress;

	/** the status of the node */
	private final Status status;

	/** when this information was retrieved */
	private final long retrievalTime;

	/** when the node last updated its own entry */
	private final long lastOwnUpdate;

	/** the time between the last own update and the retrieval */
	private final long sinceLastOwnUpdate;

	/** when another node last updated the entry of this node, -1 if never */
	private final long lastForeignUpdate;

	/** the time between the last foreign update and the retrieval */
	private final long sinceLastForeignUpdate;

	/** since when the node runs, -1 if not set */
	private final long runningSince;

	/** the URIs of the global registry of the node */
	private final URI[] globalRegUris;

	/** the URIs for the communication between the nodes */
	private final URI[] interNodeCommUris;

	/** how often the nodes lost the communication to this node as server */
	private final int serverLostCommCount;

	/**
	 * @param clusterName the name of the cluster
	 * @param nodeName the name of the node
	 * @param nodeAddress the address of the node
	 * @param status the status of the node
	 * @param retrievalTime when this information was retrieved
	 * @param lastOwnUpdate when the node last updated its own entry
	 * @param sinceLastOwnUpdate the time between the last own update and the retrieval
	 * @param lastForeignUpdate when another node last updated the entry of this node, -1 if never
	 * @param sinceLastForeignUpdate the time between the last foreign update and the retrieval
	 * @param runningSince since when the node runs, -1 if not set
	 * @param globalRegUris the URIs of the global registry of the node
	 * @param interNodeCommUris the URIs for the communication between the nodes
	 * @param serverLostCommCount how often the nodes lost the communication to this node as server
	 */
	public ClusterNodeInformation(String clusterName, String nodeName, String nodeAddress, Status status, long retrievalTime,
			long lastOwnUpdate, long sinceLastOwnUpdate, long lastForeignUpdate, long sinceLastForeignUpdate, long runningSince,
			URI[] globalRegUris, URI[] interNodeCommUris, int serverLostCommCount) {
		// The URI arrays are stored as given, not copied, so the snapshot shares them with the
		// caller.
		this.clusterName = clusterName;
		this.nodeName = nodeName;
		this.nodeAddress = nodeAddress;
		this.status = status;
		this.retrievalTime = retrievalTime;
		this.lastOwnUpdate = lastOwnUpdate;
		// Taken as given, not computed or checked here. By its meaning it is retrievalTime minus
		// lastOwnUpdate: retrieved at 10500 with own update at 10000 gives 500.
		this.sinceLastOwnUpdate = sinceLastOwnUpdate;
		this.lastForeignUpdate = lastForeignUpdate;
		// Stored as passed, even when lastForeignUpdate is -1.
		this.sinceLastForeignUpdate = sinceLastForeignUpdate;
		this.runningSince = runningSince;
		this.globalRegUris = globalRegUris;
		this.interNodeCommUris = interNodeCommUris;
		this.serverLostCommCount = serverLostCommCount;
	}

	/**
	 * @return the name of the cluster
	 */
	public String getClusterName() {
		return clusterName;
	}

	/**
	 * @return the name of the node
	 */
	public String getNodeName() {
		return nodeName;
	}

	/**
	 * @return the address of the node
	 */
	public String getNodeAddress() {
		return nodeAddress;
	}

	/**
	 * @return the status of the node
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * @return when the node last updated its own entry
	 */
	public long getLastOwnUpdate() {
		return lastOwnUpdate;
	}

	/**
	 * @return the time between the last own update and the retrieval of this information
	 */
	public long getSinceLastOwnUpdate() {
		return sinceLastOwnUpdate;
	}

	/**
	 * @return when another node last updated the entry of this node, -1 if never
	 */
	public long getLastForeignUpdate() {
		return lastForeignUpdate;
	}

	/**
	 * @return since when the node runs, -1 if not set
	 */
	public long getRunningSince() {
		return runningSince;
	}

	/**
	 * @return the URIs of the global registry of the node
	 */
	public URI[] getGlobalRegUris() {
		// Returns the stored array itself; changing its elements changes this snapshot.
		return globalRegUris;
	}

	@Override
	public String toString() {
		// The only place where retrievalTime, sinceLastForeignUpdate, interNodeCommUris and
		// serverLostCommCount are exposed, since they have no getters. Arrays.toString prints
		// "null" for a null array.
		return String.format("%s/%s (%s): %s, retrieved %d, own update %d (%d ago), foreign update %d (%d ago), running since %d, "
				+ "global registry %s, inter-node communication %s, lost communication %d", clusterName, nodeName, nodeAddress, status,
				retrievalTime, lastOwnUpdate, sinceLastOwnUpdate, lastForeignUpdate, sinceLastForeignUpdate, runningSince,
				Arrays.toString(globalRegUris), Arrays.toString(interNodeCommUris), serverLostCommCount);
	}
}
