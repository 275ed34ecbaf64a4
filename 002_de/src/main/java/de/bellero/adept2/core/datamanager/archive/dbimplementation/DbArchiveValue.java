package de.bellero.adept2.core.datamanager.archive.dbimplementation;

import java.sql.Timestamp;

/**
 * A value of a data element as moved to the archive: when and by whom it has been written and the
 * value itself.
 */
public abstract class DbArchiveValue {

	private final Timestamp createTime;
	private final long agent;
	private final long orgPosition;
	private final boolean isNull;
	private final Object value;

	/**
	 * @param createTime
	 *            when the value has been written (UTC)
	 * @param agent
	 *            the ID of the agent who wrote the value
	 * @param orgPosition
	 *            the ID of the org position of the agent
	 * @param isNull
	 *            whether the value is null
	 * @param value
	 *            the value: Boolean, Long (INTEGER, DATE), Double, String, java.net.URI or byte[]
	 *            (USERDEFINED)
	 */
	protected DbArchiveValue(Timestamp createTime, long agent, long orgPosition, boolean isNull, Object value) {
		// Timestamp is mutable, so it is cloned here and in the getter. Changes by the caller
		// never alter the stored time.
		this.createTime = (null == createTime) ? null : (Timestamp) createTime.clone();
		this.agent = agent;
		this.orgPosition = orgPosition;
		this.isNull = isNull;
		// The value is kept as given even when isNull is true; getValue hides it then.
		this.value = value;
	}

	/**
	 * @return when the value has been written (UTC)
	 */
	public Timestamp getCreateTime() {
		return (null == createTime) ? null : (Timestamp) createTime.clone();
	}

	/**
	 * @return the ID of the agent who wrote the value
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
	 * @return the value, <code>null</code> if {@link #isNull()}
	 */
	public Object getValue() {
		// The null flag wins over the stored value.
		return isNull ? null : value;
	}
}
