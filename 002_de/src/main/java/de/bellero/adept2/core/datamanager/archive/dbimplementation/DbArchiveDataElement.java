package de.bellero.adept2.core.datamanager.archive.dbimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A data element of an instance as it is moved to the archive: its type, all values written by
 * nodes (newest first) and all values set externally (newest first).
 */
public class DbArchiveDataElement {

	private final UUID instanceLogID;
	private final int dataElementID;
	private final AdeptDataType type;
	private final String userDefinedType;
	private final List<DbArchiveDataValue> dataValues;
	private final List<DbArchiveExternalValue> externalValues;

	/**
	 * @param instanceLogID
	 *            the log ID of the instance
	 * @param dataElementID
	 *            the ID of the data element
	 * @param type
	 *            the data type
	 * @param userDefinedType
	 *            the name of the user defined type if <code>type</code> is
	 *            {@link AdeptDataType#USERDEFINED}, otherwise <code>null</code>
	 * @param dataValues
	 *            the values written by nodes, newest first
	 * @param externalValues
	 *            the values set externally, newest first
	 */
	public DbArchiveDataElement(UUID instanceLogID, int dataElementID, AdeptDataType type, String userDefinedType,
			List<DbArchiveDataValue> dataValues, List<DbArchiveExternalValue> externalValues) {
		this.instanceLogID = instanceLogID;
		this.dataElementID = dataElementID;
		this.type = type;
		this.userDefinedType = userDefinedType;
		// Copied and wrapped unmodifiable, so later changes to the caller's list don't reach the
		// archive. Null becomes an empty list, so the getters never return null.
		this.dataValues = (null == dataValues) ? Collections.<DbArchiveDataValue> emptyList()
				: Collections.unmodifiableList(new ArrayList<>(dataValues));
		this.externalValues = (null == externalValues) ? Collections.<DbArchiveExternalValue> emptyList()
				: Collections.unmodifiableList(new ArrayList<>(externalValues));
	}

	/**
	 * @return the log ID of the instance
	 */
	public UUID getInstanceLogID() {
		return instanceLogID;
	}

	/**
	 * @return the ID of the data element
	 */
	public int getDataElementID() {
		return dataElementID;
	}

	/**
	 * @return the data type
	 */
	public AdeptDataType getType() {
		return type;
	}

	/**
	 * @return the name of the user defined type, <code>null</code> for primitive types
	 */
	public String getUserDefinedType() {
		return userDefinedType;
	}

	/**
	 * @return the values written by nodes, newest first
	 */
	public List<DbArchiveDataValue> getDataValues() {
		return dataValues;
	}

	/**
	 * @return the values set externally, newest first
	 */
	public List<DbArchiveExternalValue> getExternalValues() {
		return externalValues;
	}

	/**
	 * @return the newest valid value written by a node, <code>null</code> if there is none
	 */
	public DbArchiveDataValue getLatestValidDataValue() {
		// Chosen by create time, not list position, so this does not rely on the newest-first
		// order. Invalid values are skipped. On equal times the earlier entry wins, since after()
		// is strict.
		DbArchiveDataValue ret = null;
		for (DbArchiveDataValue value : dataValues) {
			if (value.isValid() && (null == ret || value.getCreateTime().after(ret.getCreateTime()))) {
				ret = value;
			}
		}
		return ret;
	}

	/**
	 * @return the newest value set externally, <code>null</code> if there is none
	 */
	public DbArchiveExternalValue getLatestExternalValue() {
		// Same choice by create time as above, but with no validity filter.
		DbArchiveExternalValue ret = null;
		for (DbArchiveExternalValue value : externalValues) {
			if (null == ret || value.getCreateTime().after(ret.getCreateTime())) {
				ret = value;
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		// The user defined type name is shown in parentheses only when it is set.
		return String.format("DbArchiveDataElement[instance=%s, id=%d, type=%s%s, values=%d, external=%d]", instanceLogID,
				dataElementID, type, null == userDefinedType ? "" : "(" + userDefinedType + ")", dataValues.size(),
				externalValues.size());
	}
}
