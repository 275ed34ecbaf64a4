package de.bellero.adept2.core.datamanager.archive.dbimplementation;

import java.sql.Timestamp;

/**
 * A value of a data element written by a node (at a savepoint), as moved to the archive.
 */
public class DbArchiveDataValue {

	private final int nodeID;
	private final int iteration;
	private final Timestamp createTime;
	private final long agent;
	private final long orgPosition;
	private final boolean isNull;
	private final boolean valid;
	private final Object value;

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
		this.nodeID = nodeID;
		this.iteration = iteration;
		this.createTime = (null == createTime) ? null : (Timestamp) createTime.clone();
		this.agent = agent;
		this.orgPosition = orgPosition;
		this.isNull = isNull;
		this.valid = valid;
		this.value = value;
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
	 * @return when the value has been written (UTC)
	 */
	public Timestamp getCreateTime() {
		return (null == createTime) ? null : (Timestamp) createTime.clone();
	}

	/**
	 * @return the ID of the agent who performed the node
	 */
	public long getAgent() {
		return agent;
	}

	/**
	 * @return the ID of the org position of the agent
	 */
	public long getOrgPosition() {
		return orgPosition;
	}

	/**
	 * @return whether the value is null
	 */
	public boolean isNull() {
		return isNull;
	}

	/**
	 * @return whether the value is valid
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * @return the value, <code>null</code> if {@link #isNull()}
	 */
	public Object getValue() {
		return isNull ? null : value;
	}

	@Override
	public String toString() {
		return String.format("DbArchiveDataValue[node %d/%d at %s by %d/%d, valid=%b: %s]", nodeID, iteration, createTime,
				agent, orgPosition, valid, getValue());
	}
}
