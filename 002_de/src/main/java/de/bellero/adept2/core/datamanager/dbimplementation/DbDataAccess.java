package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.types.Pair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.UUID;

/**
 * Abstract class for internal data handling using ADEPT primitive types.
 */
public abstract class DbDataAccess extends AbstractSubService<DbDataManager> {

	/**
	 * Offsets of each value column relative to the first parameter index passed to
	 * setParametersForValue. With offset 3, BooleanValue binds to 3 and BLOBValue to 7. The
	 * statement must list the columns in this order.
	 */
	protected static final int	BOOLEANVALUE	= 0;
	protected static final int	INTEGERVALUE	= 1;
	protected static final int	FLOATVALUE		= 2;
	protected static final int	STRINGVALUE		= 3;
	protected static final int	BLOBVALUE		= 4;
	protected static final int	UDT_TYPE_NAME	= 5;

	protected final DbDataManager dataManager;

	/**
	 * Constructor.
	 * 
	 * @param dataManager the data manager
	 */
	public DbDataAccess( DbDataManager dataManager ) {
		super( dataManager );
		this.dataManager = dataManager;
	}

	/**
	 * Get the datasource.
	 * 
	 * @return the datasource
	 */
	protected JDBCDataSource getDataSource() {
		return dataManager.getDataSource();
	}

	/**
	 * Get the log manager instance.
	 * 
	 * @return the log manager instance
	 */
	protected LogManager getDataLogManager() {
		return dataManager.getDataLogManager();
	}

	/**
	 * Method for transforming the value from the database into its appropriate java type.
	 * 
	 * @param rs the resultset
	 * @param type the type
	 * @return the pair with the value
	 * @throws SQLException in case of database errors
	 */
	protected Pair<Boolean, Serializable> getValueFrom( ResultSet rs, AdeptDataType type ) throws SQLException {
		String dbField = getDBField( type );
		Serializable value = null;
		switch ( type ) {
			case BOOLEAN:
				value = rs.getBoolean( dbField );
				break;
			case FLOAT:
				value = rs.getDouble( dbField );
				break;
			case INTEGER:
				value = rs.getLong( dbField );
				break;
			case STRING:
				value = SQLTools.getString( rs, dbField );
				break;
			case DATE:
				// DATE is stored as epoch milliseconds in the IntegerValue column, as written by
				// setParametersForValue. A null column reads as 0, giving a Date of the epoch,
				// which the wasNull check below replaces with null.
				value = new Date( rs.getLong( dbField ) );
				break;
			case URI:
				// URI values are Java-serialized objects in the BLOB column. A null stream leaves
				// value null, and the wasNull check below reports it as null.
				InputStream blobInput = rs.getBinaryStream( dbField );
				if ( null != blobInput && !rs.wasNull() ) {
					try ( ObjectInput objInput = new ObjectInputStream( blobInput ) ) {
						Object res = objInput.readObject();
						if ( res instanceof URI ) {
							value = (URI) res;
						}
						else {
							String msg = "Object in database is not of type URI as it should be.";
							throw new InternalServiceException( msg );
						}
					}
					catch ( IOException e ) {
						String msg = "IOException occurred.";
						throw new InternalServiceException( msg, e );
					}
					catch ( ClassNotFoundException e ) {
						String msg = "Object in database is not of type URI as it should be.";
						throw new InternalServiceException( msg, e );
					}
				}
				break;
			case USERDEFINED:
				// The UDT type name is read from the "type" column, so the result set must include
				// it next to BLOBValue.
				String udtName = rs.getString( "type" );
				byte[] udtBytes = rs.getBytes( dbField );

				if ( null == udtBytes || rs.wasNull() )
					udtBytes = new byte[0];

				value = new ADEPT2UDTValue( udtName, udtBytes );
				break;
			default:
				throw new AssertionError( type );
		}
		// wasNull reflects the last column read. For URI that is the BLOB column, for USERDEFINED
		// it is the BLOB column and not "type". The result is a pair of (was null, value).
		boolean isNull = rs.wasNull();
		// A null USERDEFINED value keeps its ADEPT2UDTValue with an empty byte array, so the UDT
		// type name survives. Every other null type yields a null value.
		if ( isNull && AdeptDataType.USERDEFINED != type ) {
			value = null;
		}
		return new Pair<>( isNull, value );
	}

	/**
	 * Helper Method for ALL DATA TYPES to set correct parameter for value in a prepared statement.
	 * 
	 * @param value serialized value
	 * @param expectedValue expected adept data type of the value
	 * @param stmt Prepared statement the value should be added to
	 * @param offset Offset of prepared statements for the value
	 * @param setUdtType flag that determines if the statement includes the type or not
	 * @throws SQLException in case of a database error
	 * @throws IOException in case of an IO error
	 */
	protected void setParametersForValue( Object value, AdeptDataType expectedValue, PreparedStatement stmt, int offset,
			boolean setUdtType ) throws SQLException, IOException {
		// Every column slot is written on each call: the slot matching the expected type gets the
		// value, and every other slot is set to SQL NULL. Each row then holds at most one non-null
		// value column. A value whose Java class does not match the expected type is stored as all
		// NULLs.
		if ( expectedValue == AdeptDataType.BOOLEAN && value instanceof Boolean ) {
			stmt.setBoolean( offset + BOOLEANVALUE, (Boolean) value );
		}
		else {
			stmt.setNull( offset + BOOLEANVALUE, Types.BIT );
		}
		if ( expectedValue == AdeptDataType.INTEGER && value instanceof Long ) {
			stmt.setLong( offset + INTEGERVALUE, (Long) value );
		}
		else if ( expectedValue == AdeptDataType.DATE && value instanceof Date ) {
			stmt.setLong( offset + INTEGERVALUE, ( (Date) value ).getTime() );
		}
		else {
			stmt.setNull( offset + INTEGERVALUE, Types.BIGINT );
		}
		if ( expectedValue == AdeptDataType.FLOAT && value instanceof Double ) {
			stmt.setDouble( offset + FLOATVALUE, (Double) value );
		}
		else {
			stmt.setNull( offset + FLOATVALUE, Types.DOUBLE );
		}
		if ( expectedValue == AdeptDataType.STRING && value instanceof String ) {
			stmt.setString( offset + STRINGVALUE, (String) value );
		}
		else {
			stmt.setNull( offset + STRINGVALUE, Types.VARCHAR );
		}
		if ( expectedValue == AdeptDataType.URI && value instanceof URI ) {
			byte[] uriBytes = StreamTools.toByteArray( (Serializable) value );
			InputStream inputStream = new ByteArrayInputStream( uriBytes );
			stmt.setBinaryStream( offset + BLOBVALUE, inputStream, uriBytes.length );
		}
		else if ( expectedValue == AdeptDataType.USERDEFINED && value instanceof UDTValue ) {
			InputStream is = ( (UDTValue) value ).getValueAsStream();
			// The length passed to the driver is the number of bytes available() reports without
			// blocking. This assumes the UDT stream can report its full size up front.
			int length = is.available();
			stmt.setBinaryStream( offset + BLOBVALUE, is, length );
			if ( setUdtType ) {
				stmt.setString( offset + UDT_TYPE_NAME, ( (UDTValue) value ).getUserDefinedType() );
			}
		}
		else {
			stmt.setBytes( offset + BLOBVALUE, null );
		}
		// The type-name slot exists only when setUdtType is true. For anything but a matching UDT
		// it is set to NULL here, so no slot is left unbound.
		if ( setUdtType && ( expectedValue != AdeptDataType.USERDEFINED || !( value instanceof UDTValue ) ) ) {
			stmt.setNull( offset + UDT_TYPE_NAME, Types.VARCHAR );
		}
	}

	/**
	 * Method for checking within dataElements table if the data element exists with that type.
	 * 
	 * @param con the connection
	 * @param instanceID the ID of ProcessInstance of the DataElement
	 * @param instanceLogID the ID of ProcessInstance of the DataElement
	 * @param dataElementID the id of the data element
	 * @param expectedType the expected type of the data element
	 * @return true, if the data element exists, false otherwise
	 * @throws InvalidDataTypeException in case of a different type
	 */
	protected boolean checkDataElementAndType( Connection con, UUID instanceID, UUID instanceLogID, int dataElementID,
			AdeptDataType expectedType ) throws InvalidDataTypeException {
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement( "SELECT type FROM dataElements de"
					+ " WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?" );

			boolean ret = checkDataElementAndType( stmt, instanceID, instanceLogID, dataElementID, expectedType );

			// The statement is closed explicitly on success so close errors surface as
			// SQLException. closeQuietly in finally covers the failure paths.
			stmt = JDBCTools.close( stmt );
			return ret;
		}
		catch ( SQLException e ) {
			String msg = "Database access failed when checking data element and type.";
			throw new InternalServiceException( msg, e );
		}
		finally {
			JDBCTools.closeQuietly( stmt );
		}
	}

	/**
	 * Method for checking within dataElements table if the data element exists with that type.
	 * 
	 * @param stmt the prepared statement
	 * @param instanceID the ID of ProcessInstance of the DataElement
	 * @param instanceLogID the ID of ProcessInstance of the DataElement
	 * @param dataElementID the ID of DataElement
	 * @param expectedType the expected type of the data element
	 * @return true, if the data element exists, false otherwise
	 * @throws InvalidDataTypeException in case of a different type
	 */
	protected boolean checkDataElementAndType( PreparedStatement stmt, UUID instanceID, UUID instanceLogID,
			int dataElementID, AdeptDataType expectedType ) throws InvalidDataTypeException {
		ResultSet rs = null;
		try {
			// The lookup uses instanceLogID, not instanceID. instanceID only feeds the exception
			// message.
			stmt.setLong( 1, instanceLogID.getMostSignificantBits() );
			stmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
			stmt.setInt( 3, dataElementID );
			rs = stmt.executeQuery();

			boolean exists;
			// Only the first row is checked. Existence alone does not prove the type: a mismatch
			// throws instead of returning false.
			if ( rs.next() ) {
				exists = true;

				// getType maps any unknown name to USERDEFINED, so the type comparison treats
				// every UDT name alike. A null type column would throw a NullPointerException
				// there.
				String type = rs.getString( "type" );
				AdeptDataType actualType = getType( type );
				if ( actualType != expectedType ) {
					throw new InvalidDataTypeException( instanceID, dataElementID, expectedType, actualType );
				}
			}
			else {
				exists = false;
			}

			rs = JDBCTools.close( rs );
			return exists;
		}
		catch ( SQLException e ) {
			String msg = "Database access failed when checking data element and type.";
			throw new InternalServiceException( msg, e );
		}
		finally {
			JDBCTools.closeQuietly( rs );
		}
	}

	/**
	 * Create a savepoint.
	 * 
	 * @param session the session
	 * @param con the extended connection
	 * @param savepoint the name of the savepoint
	 * @param instanceLogId the process instance id
	 * @param nodeId the node id
	 * @param iteration the iteration
	 * @return the savepoint id and whether the savepoint already existed
	 * @throws SQLException in case of a database error
	 */
	protected Pair<Long, Boolean> createSavepoint( SessionToken session, ExtendedConnection con, String savepoint,
			UUID instanceLogId, int nodeId, int iteration ) throws SQLException {
		PreparedStatement selSp = null;
		PreparedStatement insertSp = null;
		PreparedStatement updateSp = null;
		try {
			// SQL "= NULL" never matches, so an unnamed savepoint needs a separate IS NULL query
			// with no fifth parameter.
			if ( savepoint != null ) {
				selSp = con.prepareStatement( "SELECT ID_ FROM DM_Savepoint sp"
						+ " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ?"
						+ " AND sp.iteration = ? AND sp.savepointName = ? ORDER BY sp.createTime DESC" );
			}
			else {
				selSp = con.prepareStatement( "SELECT ID_ FROM DM_Savepoint sp"
						+ " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ?"
						+ " AND sp.iteration = ? AND sp.savepointName IS NULL ORDER BY sp.createTime DESC" );
			}

			insertSp = con.prepareStatement( "INSERT INTO DM_Savepoint"
					+ " (ID_, "
					+ " instanceID_hi, instanceID_lo, nodeID, iteration, createTime,"
					+ " agent, orgPosition, savepointName, valid) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, 0)" );

			updateSp = con.prepareStatement( "UPDATE DM_Savepoint"
					+ " SET createTime = ?, agent = ?, orgPosition = ?, valid = 0 WHERE ID_ = ?" );

			Pair<Long, Boolean> ret = createSavepoint( session, con, selSp, insertSp, updateSp, savepoint,
					instanceLogId, nodeId, iteration );

			// The statements are closed in reverse order of creation. The quiet close in finally
			// handles the exception path.
			updateSp = JDBCTools.close( updateSp );
			insertSp = JDBCTools.close( insertSp );
			selSp = JDBCTools.close( selSp );

			return ret;
		}
		finally {
			JDBCTools.closeQuietly( selSp, insertSp, updateSp );
		}
	}

	/**
	 * Create a savepoint.
	 * 
	 * @param session the session
	 * @param con the extended connection
	 * @param selSp the select savepoint statement (do not close there)
	 * @param insertSp the insert savepoint statement (do not close there)
	 * @param updateSp the update savepoint statement (do not close there)
	 * @param savepoint the name of the savepoint
	 * @param instanceLogId the process instance id
	 * @param nodeId the node id
	 * @param iteration the iteration
	 * @return the savepoint id and whether the savepoint already existed
	 * @throws SQLException in case of a database error
	 */
	protected Pair<Long, Boolean> createSavepoint( SessionToken session, ExtendedConnection con,
			PreparedStatement selSp, PreparedStatement insertSp, PreparedStatement updateSp, String savepoint,
			UUID instanceLogId, int nodeId, int iteration ) throws SQLException {
		ResultSet rs = null;
		try {
			QualifiedAgent agent = dataManager.getTopLevelAgent( session );
			Timestamp now = new Timestamp( System.currentTimeMillis() );

			selSp.setLong( 1, instanceLogId.getMostSignificantBits() );
			selSp.setLong( 2, instanceLogId.getLeastSignificantBits() );
			selSp.setInt( 3, nodeId );
			selSp.setInt( 4, iteration );
			if ( savepoint != null ) {
				selSp.setString( 5, savepoint );
			}
			// Only the newest row (createTime descending) is used, so a small fetch size suffices.
			selSp.setFetchSize( 2 );

			long savepointId;
			rs = selSp.executeQuery();
			boolean found = rs.next();
			// An existing savepoint for the same instance, node, iteration and name is reused. Its
			// time and agent are refreshed and it is marked invalid again (valid = 0) instead of
			// inserting a duplicate.
			if ( found ) {
				savepointId = rs.getLong( 1 );

				// The result set is closed before the update runs on the same connection.
				rs = JDBCTools.close( rs );

				// Times are stored in UTC, independent of the JVM's default zone.
				updateSp.setTimestamp( 1, now, JDBCTools.createUTCCalendar() );
				updateSp.setLong( 2, agent.getAgentID() );
				updateSp.setLong( 3, agent.getOrgPositionID() );
				updateSp.setLong( 4, savepointId );

				updateSp.execute();
			}
			else {
				// A new ID is drawn from the "DM_SavepointId" sequence only when no row exists.
				savepointId = con.nextID( "DM_SavepointId" );
				rs = JDBCTools.close( rs );

				insertSp.setLong( 1, savepointId );
				insertSp.setLong( 2, instanceLogId.getMostSignificantBits() );
				insertSp.setLong( 3, instanceLogId.getLeastSignificantBits() );
				insertSp.setInt( 4, nodeId );
				insertSp.setInt( 5, iteration );
				insertSp.setTimestamp( 6, now, JDBCTools.createUTCCalendar() );
				insertSp.setLong( 7, agent.getAgentID() );
				insertSp.setLong( 8, agent.getOrgPositionID() );
				insertSp.setString( 9, savepoint );

				insertSp.execute();
			}

			// The commit runs on the insert statement's connection. It covers both the update and
			// insert branches, so the caller's open transaction on this connection is committed
			// too.
			insertSp.getConnection().commit();

			// The Boolean is true when an existing savepoint was reused.
			return new Pair<>( savepointId, found );
		}
		finally {
			JDBCTools.closeQuietly( rs );
		}
	}

	/**
	 * Transforms the data type represented as {@link AdeptDataType} into its appropriate string representation for the
	 * column name in the database.
	 * 
	 * @param type the adept data type
	 * @return the column name for the type in the database
	 */
	protected static String getDBField( AdeptDataType type ) {
		// DATE shares IntegerValue with INTEGER, and URI shares BLOBValue with USERDEFINED. The
		// stored type name, not the column, tells them apart. Unknown types give null.
		switch ( type ) {
			case BOOLEAN:
				return "BooleanValue";
			case FLOAT:
				return "FloatValue";
			case INTEGER:
			case DATE:
				return "IntegerValue";
			case STRING:
				return "StringValue";
			case URI:
			case USERDEFINED:
				return "BLOBValue";
			default:
				return null;
		}
	}

	/**
	 * Transforms the AdeptDataType into its string representation.
	 * 
	 * @param type the adept data type
	 * @return the type name
	 */
	protected static String getTypeRepresentation( AdeptDataType type ) {
		// USERDEFINED has no fixed name here. Its row stores the UDT's own type name, which
		// getType maps back to USERDEFINED.
		switch ( type ) {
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
				return null;
		}
	}

	/**
	 * Retrieves the primitive type of the string representation.
	 * 
	 * @param typeRepresentation the string representation
	 * @return the primitive type of the string representation
	 */
	protected static AdeptDataType getType( String typeRepresentation ) {
		// typeRepresentation must not be null. Any string other than the six primitive names
		// counts as USERDEFINED.
		if ( typeRepresentation.equals( getTypeRepresentation( AdeptDataType.BOOLEAN ) ) ) {
			return AdeptDataType.BOOLEAN;
		}
		if ( typeRepresentation.equals( getTypeRepresentation( AdeptDataType.FLOAT ) ) ) {
			return AdeptDataType.FLOAT;
		}
		if ( typeRepresentation.equals( getTypeRepresentation( AdeptDataType.INTEGER ) ) ) {
			return AdeptDataType.INTEGER;
		}
		if ( typeRepresentation.equals( getTypeRepresentation( AdeptDataType.STRING ) ) ) {
			return AdeptDataType.STRING;
		}
		if ( typeRepresentation.equals( getTypeRepresentation( AdeptDataType.DATE ) ) ) {
			return AdeptDataType.DATE;
		}
		if ( typeRepresentation.equals( getTypeRepresentation( AdeptDataType.URI ) ) ) {
			return AdeptDataType.URI;
		}
		return AdeptDataType.USERDEFINED;
	}
}
