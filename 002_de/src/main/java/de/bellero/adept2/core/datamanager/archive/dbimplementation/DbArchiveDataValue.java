package de.bellero.adept2.core.datamanager.archive.dbimplementation;

import java.sql.Timestamp;

/**
 * A value of a data element written by a node (at a savepoint), as moved to the archive.
 */
public class DbArchiveDataValue extends DbArchiveValue {

	private final int nodeID;
	private final int iteration;
	/**
	 * Set only by the constructor. getLatestValidDataValue skips values where this is false.
	 */
	private final boolean valid;

	/**
	 * @param nodeID
	 *            the ID of the writing node
	 * @param iteration
	 *            the iteration of the writing node
	 * @param createTime
	 *            when the value has been written (UTC)
	 * @param agent
	 *            the ID of the agent who performed the node
	 * @param orgPosition
	 *            the ID of the org position of the agent
	 * @param isNull
	 *            whether the value is null
	 * @param valid
	 *            whether the value is valid (its savepoint has been committed and not reset)
	 * @param value
	 *            the value: Boolean, Long (INTEGER, DATE), Double, String, java.net.URI or byte[]
	 *            (USERDEFINED)
	 */
	public DbArchiveDataValue(int nodeID, int iteration, Timestamp createTime, long agent, long orgPosition, boolean isNull,
			boolean valid, Object value) {
		// Create time, agent, org position, null flag and value are kept by DbArchiveValue.
		super(createTime, agent, orgPosition, isNull, value);
		this.nodeID = nodeID;
		this.iteration = iteration;
		this.valid = valid;
	}

	/**
	 * @return the ID of the writing node
	 */
	public int getNodeID() {
		return nodeID;
	}

	/**
	 * @return the iteration of the writing node
	 */
	public int getIteration() {
		return iteration;
	}

	/**
	 * @return whether the value is valid
	 */
	public boolean isValid() {
		return valid;
	}

	@Override
	public String toString() {
		// Node/iteration and agent/orgPosition are printed as slash pairs, e.g. "node 3/2 at ...
		// by 17/4".
		return String.format("DbArchiveDataValue[node %d/%d at %s by %d/%d, valid=%b: %s]", nodeID, iteration, getCreateTime(),
				getAgent(), getOrgPosition(), valid, getValue());
	}
}
