package de.bellero.adept2.core.datamanager.archive.dbimplementation;

import java.sql.Timestamp;

/**
 * A value of a data element that has been set externally (not by a node), as moved to the archive.
 */
public class DbArchiveExternalValue extends DbArchiveValue {

	/**
	 * @param createTime
	 *            when the value has been set (UTC)
	 * @param agent
	 *            the ID of the agent who set the value
	 * @param orgPosition
	 *            the ID of the org position of the agent
	 * @param isNull
	 *            whether the value is null
	 * @param value
	 *            the value: Boolean, Long (INTEGER, DATE), Double, String, java.net.URI or byte[]
	 *            (USERDEFINED)
	 */
	public DbArchiveExternalValue(Timestamp createTime, long agent, long orgPosition, boolean isNull, Object value) {
		// An external value has no writing node, iteration or validity flag. Everything else is
		// kept by DbArchiveValue.
		super(createTime, agent, orgPosition, isNull, value);
	}

	@Override
	public String toString() {
		// Same layout as DbArchiveDataValue, without the node part.
		return String.format("DbArchiveExternalValue[%s by %d/%d: %s]", getCreateTime(), getAgent(), getOrgPosition(), getValue());
	}
}
