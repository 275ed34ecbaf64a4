package de.bellero.adept2.core.datamanager.archive.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.core.datamanager.dbimplementation.DbDataManager;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves the data elements of an instance to the archive tables of the data manager (created by
 * <code>sqlscripts/dm-arc-create.sql</code>):
 * <ul>
 * <li><code>dataElementsArchive</code>: one row per data element with its type, the newest valid
 * value written by a node (<code>isNull_</code>, <code>latest*Value</code>) and the newest
 * externally set value (<code>external*Value</code>, all NULL if there is none or it is null),</li>
 * <li><code>dataValuesArchive</code>: all values written by nodes,</li>
 * <li><code>externalDataValuesArchive</code>: all values set externally.</li>
 * </ul>
 * The value columns are <code>BooleanValue</code>, <code>IntegerValue</code> (INTEGER and DATE),
 * <code>FloatValue</code>, <code>StringValue</code> and <code>BLOBValue</code> (URI serialised, user
 * defined types as their bytes), as in the tables of the current data. All rows of one call are
 * written in one transaction; rows archived before for the same instances are replaced.
 */
public class DbDataManagerArchive {

	private static final String DeleteArchivedElements = "DELETE FROM dataElementsArchive WHERE instanceID_hi = ? AND instanceID_lo = ?";

	private static final String DeleteArchivedValues = "DELETE FROM dataValuesArchive WHERE instanceID_hi = ? AND instanceID_lo = ?";

	private static final String DeleteArchivedExternalValues = "DELETE FROM externalDataValuesArchive WHERE instanceID_hi = ? AND instanceID_lo = ?";

	private static final String InsertElement = "INSERT INTO dataElementsArchive(instanceID_hi, instanceID_lo, dataElementID, type, "
			+ "isNull_, latestBooleanValue, latestIntegerValue, latestFloatValue, latestStringValue, latestBLOBValue, "
			+ "externalBooleanValue, externalIntegerValue, externalFloatValue, externalStringValue, externalBLOBValue) "
			+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String InsertValue = "INSERT INTO dataValuesArchive(instanceID_hi, instanceID_lo, dataElementID, nodeID, "
			+ "iteration, createTime, agent, orgPosition, valid, isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, "
			+ "BLOBValue) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String InsertExternalValue = "INSERT INTO externalDataValuesArchive(instanceID_hi, instanceID_lo, "
			+ "dataElementID, createTime, agent, orgPosition, isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, "
			+ "BLOBValue) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/** The data source holding the archive tables. */
	protected final JDBCDataSource dataSource;

	/** The logger. */
	protected final Logger logger;

	/**
	 * @param dataSource
	 *            the data source holding the archive tables
	 * @param dataManager
	 *            the data manager whose data is archived
	 */
	public DbDataManagerArchive(JDBCDataSource dataSource, DbDataManager dataManager) {
		ArgChecks.notNull(dataSource, "dataSource");
		ArgChecks.notNull(dataManager, "dataManager");
		this.dataSource = dataSource;
		// The logger comes from the data manager's class specific logger for this class.
		this.logger = dataManager.getClassSpecificJulLogger(getClass());
	}

	/**
	 * Writes the given data elements with all their values to the archive tables in one transaction.
	 *
	 * @param dataElements
	 *            the data elements to archive
	 * @throws InternalServiceException
	 *             if the archive cannot be written; nothing has been archived then
	 */
	public void archiveDataElements(List<DbArchiveDataElement> dataElements) {
		ArgChecks.notNull(dataElements, "dataElements");
		// Nothing to write, so return before a connection is opened.
		if (dataElements.isEmpty()) {
			return;
		}

		ExtendedConnection con = null;
		PreparedStatement deleteElements = null;
		PreparedStatement deleteValues = null;
		PreparedStatement deleteExternal = null;
		PreparedStatement insertElement = null;
		PreparedStatement insertValue = null;
		PreparedStatement insertExternal = null;
		try {
			// All statements run on this one connection, so the call is one transaction. The close
			// after the inserts commits; the quiet close in finally rolls back otherwise.
			con = dataSource.getConnection(false);

			// replace what an earlier, interrupted archiving of the same instances left
			deleteElements = con.prepareStatement(DeleteArchivedElements);
			deleteValues = con.prepareStatement(DeleteArchivedValues);
			deleteExternal = con.prepareStatement(DeleteArchivedExternalValues);
			// The set makes sure each instance is deleted only once, even when many of its
			// elements are in the list.
			Set<UUID> instances = new HashSet<>();
			for (DbArchiveDataElement element : dataElements) {
				if (instances.add(element.getInstanceLogID())) {
					for (PreparedStatement stmt : new PreparedStatement[] { deleteElements, deleteValues, deleteExternal }) {
						// The UUID is split into two longs: the most significant bits go to
						// instanceID_hi, the least significant to instanceID_lo.
						stmt.setLong(1, element.getInstanceLogID().getMostSignificantBits());
						stmt.setLong(2, element.getInstanceLogID().getLeastSignificantBits());
						stmt.executeUpdate();
					}
				}
			}
			deleteElements = JDBCTools.close(deleteElements);
			deleteValues = JDBCTools.close(deleteValues);
			deleteExternal = JDBCTools.close(deleteExternal);

			// The deletes have all run before any insert, so they cannot remove rows written by
			// this call.
			insertElement = con.prepareStatement(InsertElement);
			insertValue = con.prepareStatement(InsertValue);
			insertExternal = con.prepareStatement(InsertExternalValue);
			int values = 0;
			int externals = 0;

			for (DbArchiveDataElement element : dataElements) {
				UUID instanceLogID = element.getInstanceLogID();
				AdeptDataType type = element.getType();

				DbArchiveDataValue latest = element.getLatestValidDataValue();
				DbArchiveExternalValue latestExternal = element.getLatestExternalValue();
				insertElement.clearParameters();
				insertElement.setLong(1, instanceLogID.getMostSignificantBits());
				insertElement.setLong(2, instanceLogID.getLeastSignificantBits());
				insertElement.setInt(3, element.getDataElementID());
				// For USERDEFINED the stored type name is the user defined type name.
				insertElement.setString(4, getTypeName(type, element.getUserDefinedType()));
				// True both when no valid node value exists and when the newest valid one is null.
				insertElement.setBoolean(5, null == latest || latest.isNull());
				// Parameters 6 to 10 fill the latest* columns and 11 to 15 the external* columns.
				// setValue fills five columns from its start index.
				setValue(insertElement, 6, type, null == latest ? null : latest.getValue());
				setValue(insertElement, 11, type, null == latestExternal ? null : latestExternal.getValue());
				insertElement.addBatch();

				for (DbArchiveDataValue value : element.getDataValues()) {
					insertValue.clearParameters();
					insertValue.setLong(1, instanceLogID.getMostSignificantBits());
					insertValue.setLong(2, instanceLogID.getLeastSignificantBits());
					insertValue.setInt(3, element.getDataElementID());
					insertValue.setInt(4, value.getNodeID());
					insertValue.setInt(5, value.getIteration());
					// Written with a UTC calendar, matching the UTC create times.
					insertValue.setTimestamp(6, value.getCreateTime(), JDBCTools.createUTCCalendar());
					insertValue.setLong(7, value.getAgent());
					insertValue.setLong(8, value.getOrgPosition());
					insertValue.setBoolean(9, value.isValid());
					insertValue.setBoolean(10, value.isNull());
					setValue(insertValue, 11, type, value.getValue());
					insertValue.addBatch();
					values++;
				}

				for (DbArchiveExternalValue value : element.getExternalValues()) {
					insertExternal.clearParameters();
					insertExternal.setLong(1, instanceLogID.getMostSignificantBits());
					insertExternal.setLong(2, instanceLogID.getLeastSignificantBits());
					insertExternal.setInt(3, element.getDataElementID());
					insertExternal.setTimestamp(4, value.getCreateTime(), JDBCTools.createUTCCalendar());
					insertExternal.setLong(5, value.getAgent());
					insertExternal.setLong(6, value.getOrgPosition());
					insertExternal.setBoolean(7, value.isNull());
					setValue(insertExternal, 8, type, value.getValue());
					insertExternal.addBatch();
					externals++;
				}
			}

			// The element batch always has one row per element, since the list is not empty. The
			// other two batches run only if something was added to them.
			insertElement.executeBatch();
			if (0 < values) {
				insertValue.executeBatch();
			}
			if (0 < externals) {
				insertExternal.executeBatch();
			}
			insertElement = JDBCTools.close(insertElement);
			insertValue = JDBCTools.close(insertValue);
			insertExternal = JDBCTools.close(insertExternal);

			// commits
			con = JDBCTools.close(con);

			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format("Archived %d data element(s) with %d value(s) and %d external value(s).",
						dataElements.size(), values, externals));
			}
		} catch (SQLException e) {
			// Every SQL failure ends up here, including a failed URI serialisation. The rollback
			// in finally leaves the archive as it was.
			throw new InternalServiceException("The data elements could not be archived.", e);
		} finally {
			// The statements are closed before the connection.
			JDBCTools.closeQuietly(deleteElements, deleteValues, deleteExternal, insertElement, insertValue, insertExternal);
			// rolls back if not committed
			JDBCTools.closeQuietly(con);
		}
	}

	/**
	 * Sets the five value columns (Boolean, Integer, Float, String, BLOB) starting at the given
	 * parameter index; the column of the type gets the value (or NULL), the others NULL.
	 */
	private static void setValue(PreparedStatement stmt, int firstIndex, AdeptDataType type, Object value) throws SQLException {
		// All five columns are set to NULL first, so only the column of the type ends up filled. A
		// null value or null type leaves all five NULL.
		stmt.setNull(firstIndex, Types.BOOLEAN);
		stmt.setNull(firstIndex + 1, Types.BIGINT);
		stmt.setNull(firstIndex + 2, Types.DOUBLE);
		stmt.setNull(firstIndex + 3, Types.VARCHAR);
		stmt.setNull(firstIndex + 4, Types.BLOB);
		if (null == value || null == type) {
			return;
		}
		switch (type) {
		case BOOLEAN:
			stmt.setBoolean(firstIndex, (Boolean) value);
			break;
		case INTEGER:
		// DATE shares the integer column and is read as a Number.
		case DATE:
			stmt.setLong(firstIndex + 1, ((Number) value).longValue());
			break;
		case FLOAT:
			stmt.setDouble(firstIndex + 2, ((Number) value).doubleValue());
			break;
		case STRING:
			stmt.setString(firstIndex + 3, value.toString());
			break;
		case URI:
			// stored serialised, as the data manager stores URIs
			stmt.setBytes(firstIndex + 4, serialise(value));
			break;
		case USERDEFINED:
			// User defined values are stored as their raw bytes, without serialisation.
			stmt.setBytes(firstIndex + 4, (byte[]) value);
			break;
		default:
			// IllegalArgumentException is not an SQLException, so it passes the catch in
			// archiveDataElements. The finally block still rolls back.
			throw new IllegalArgumentException(String.format("Unexpected data type '%s'.", type));
		}
	}

	/**
	 * Uses Java serialisation into a byte array. IOException is rethrown as SQLException, so the
	 * caller reports it like any other database error.
	 */
	private static byte[] serialise(Object value) throws SQLException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
				oos.writeObject(value);
			}
			return bos.toByteArray();
		} catch (IOException e) {
			throw new SQLException("The value could not be serialised.", e);
		}
	}

	/**
	 * @return the type name as stored in the column <code>type</code> of the data element tables
	 *         (the same names as the current data uses)
	 */
	private static String getTypeName(AdeptDataType type, String userDefinedType) {
		// Every type without its own case, USERDEFINED included, gets the user defined type name,
		// which may be null.
		switch (type) {
		case BOOLEAN:
			return "Boolean";
		case FLOAT:
			return "Float";
		case INTEGER:
			return "Integer";
		case STRING:
			return "String";
		case DATE:
			return "Date";
		case URI:
			return "URI";
		default:
			return userDefinedType;
		}
	}
}
