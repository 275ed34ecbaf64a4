/*
 * Reads and writes process data-element values over JDBC for callers that address an instance by
 * ID rather than through process elements. Two stores are used. The externalDataValues table is
 * append-only: each store inserts a timestamped row naming the agent, and reads take the newest
 * row. The savepoint tables DM_Savepoint and DM_DataValue are read only from savepoints with Valid
 * <> 0, newest first. Public methods bracket their work with dataManager.sessionActive and
 * sessionFinished, the latter in a finally block; the incremental UDT getters do this through the
 * getters they call. Typed getters delegate to retrieveExternalValue or retrieveLatestValue and
 * then cast, while the two container builders share one connection and two prepared statements
 * across all their data elements.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.ServerUDTInputStream;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SimpleInputDataContainer;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Access for the values stored by external agents and non-ADEPT agents (i.e., which have no actual access to process (elements)).
 */
public class DbProcessUnAwareAccess extends DbDataAccess implements ProcessUnawareAccess
{

  /**
   * Factory for the context built by getPublicDataContext; no other method in this class uses it.
   */
  protected final ExecutionFactory exFact;

  /**
   * Instantiates a new process-unaware access.
   *
   * @param dataManager
   * @param exFact the factory used to create parameter data contexts.
   */
  public DbProcessUnAwareAccess(DbDataManager dataManager, ExecutionFactory exFact)
  {
    // Hands the data manager to the superclass; the methods below reach it as dataManager for
    // session bracketing, agent lookup and log ID lookup.
    super(dataManager);

    this.exFact = exFact;
  }


  /**
   * Reports whether the newest externalDataValues row for the element is a NULL marker. The
   * instance ID is first mapped to its log ID, which is the key the table stores. When the element
   * has no external row at all, an InternalServiceException is thrown instead of a boolean being
   * returned, whether or not the data element exists.
   */
  @Override
  public boolean isExternalValueNull(SessionToken session, UUID instanceID, int dataElementID)
  {
    // Must be paired with sessionFinished, which the finally block guarantees on every exit path,
    // including exceptions.
    dataManager.sessionActive(session);

    ExtendedConnection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      con = getDataSource().getConnection(true);

      UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);

      stmt = con.prepareStatement(
        "SELECT isNull_ AS value FROM externalDataValues ev WHERE ev.instanceID_hi = ? AND ev.instanceID_lo = ? AND ev.dataElementID = ? ORDER BY createTime DESC");

      // A UUID is stored as two BIGINT columns: for 00000000-0000-0001-0000-000000000002,
      // instanceID_hi gets 1 and instanceID_lo gets 2.
      stmt.setLong(1, instanceLogID.getMostSignificantBits());
      stmt.setLong(2, instanceLogID.getLeastSignificantBits());
      stmt.setInt(3, dataElementID);

      rs = stmt.executeQuery();

      // Only the first row is read; ORDER BY createTime DESC makes it the most recent write.
      if (!rs.next()) {
        throw new InternalServiceException("Data element does not exist.");
      }

      boolean result = rs.getBoolean("value");

      // Closed explicitly on success; closeQuietly in the finally block covers the paths that
      // leave through an exception.
      rs = JDBCTools.close(rs);
      stmt = JDBCTools.close(stmt);
      con = JDBCTools.close(con);

      return result;
    }
    catch (SQLException e) {
      String msg = "Database access failed when retrieving external NULL.";
      throw new InternalServiceException(msg, e);
    }
    finally {
      JDBCTools.closeQuietly(con, stmt, rs);
      dataManager.sessionFinished(session);
    }

  }


  /**
   * Typed external getters all follow one pattern: bracket the session, let retrieveExternalValue
   * look up the value against the expected type, then cast. A stored type different from the
   * expected one surfaces as InvalidDataTypeException, and a NULL or never-set value surfaces as
   * IllegalStateException.
   */
  @Override
  public boolean retrieveExternalBooleanValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Object obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.BOOLEAN);

      // retrieveExternalValue never returns null, so this check fails only when the value read for
      // BOOLEAN is not a Boolean.
      if (!(obj instanceof Boolean)) {
        throw new InternalServiceException("Value could not be retrieved.");
      }

      return ((Boolean) obj).booleanValue();
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  @Override
  public Date retrieveExternalDateValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Object obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.DATE);

      // A stored DATE must come back as java.util.Date; any other class is reported as an internal
      // error.
      if (!(obj instanceof Date)) {
        throw new InternalServiceException("Value could not be retrieved.");
      }

      return (Date) obj;
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  @Override
  public double retrieveExternalFloatValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Object obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.FLOAT);

      // FLOAT values are expected as Double, which matches the double return type.
      if (!(obj instanceof Double)) {
        throw new InternalServiceException("Value could not be retrieved.");
      }

      return ((Double) obj).doubleValue();
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  @Override
  public long retrieveExternalIntegerValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Object obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.INTEGER);

      // INTEGER values are expected as Long, which matches the long return type.
      if (!(obj instanceof Long)) {
        throw new InternalServiceException("Value could not be retrieved.");
      }

      return ((Long) obj).longValue();
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  @Override
  public String retrieveExternalStringValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Object obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.STRING);

      if (!(obj instanceof String)) {
        throw new InternalServiceException("Value could not be retrieved.");
      }

      return (String) obj;
    }
    finally {
      dataManager.sessionFinished(session);
    }

  }


  @Override
  public UDTValue retrieveExternalUDTValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Object obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.USERDEFINED);

      // USERDEFINED values are expected as UDTValue instances.
      if (!(obj instanceof UDTValue)) {
        throw new InternalServiceException("Value could not be retrieved.");
      }

      return (UDTValue) obj;
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  /**
   * Reads the whole UDT value first and then wraps it in a stream. The session is bracketed inside
   * retrieveExternalUDTValue, not here.
   */
  @Override
  public ServerUDTInputStream retrieveExternalUDTValueIncrementally(SessionToken session, UUID instanceID, int dataElementID)
      throws InvalidDataTypeException
  {
    UDTValue value = retrieveExternalUDTValue(session, instanceID, dataElementID);

    return new ServerUDTInputStream(value);
  }


  @Override
  public URI retrieveExternalURIValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Object obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.URI);

      if (!(obj instanceof URI)) {
        throw new InternalServiceException("Value could not be retrieved.");
      }

      return (URI) obj;
    }
    finally {
      dataManager.sessionFinished(session);
    }

  }


  /**
   * Records an explicit NULL by appending a row with isNull_ true and every value column NULL.
   * Older rows remain, and readers pick this one because it is the newest. Unlike
   * storeValueExternal, this method makes no data element or type check before the insert.
   */
  @Override
  public void setNullExternal(SessionToken session, UUID instanceID, int dataElementID)
  {
    dataManager.sessionActive(session);

    ExtendedConnection con = null;
    PreparedStatement stmt = null;

    try {
      // Writes pass false to getConnection, while the read paths in this class pass true.
      con = getDataSource().getConnection(false);

      UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);

      stmt = con.prepareStatement(
          "INSERT INTO externalDataValues(instanceID_hi, instanceID_lo, dataElementID, createTime, agent, orgPosition, isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, BLOBValue) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

      // The row records the session's top-level agent and that agent's org position.
      QualifiedAgent qa = dataManager.getTopLevelAgent(session);
      Timestamp now = new Timestamp(System.currentTimeMillis());

      stmt.setLong(1, instanceLogID.getMostSignificantBits());
      stmt.setLong(2, instanceLogID.getLeastSignificantBits());
      stmt.setInt(3, dataElementID);
      // The timestamp is bound through a UTC calendar, so the stored value does not depend on the
      // server's default time zone.
      stmt.setTimestamp(4, now, JDBCTools.createUTCCalendar());
      stmt.setLong(5, qa.getAgentID());
      stmt.setLong(6, qa.getOrgPositionID());
      stmt.setBoolean(7, true);
      // Each of the five value columns gets a typed NULL; these are the same columns that
      // setParametersForValue fills from index 8 in storeValueExternal.
      stmt.setNull(8, java.sql.Types.BIT);
      stmt.setNull(9, java.sql.Types.BIGINT);
      stmt.setNull(10, java.sql.Types.DOUBLE);
      stmt.setNull(11, java.sql.Types.VARCHAR);
      stmt.setNull(12, java.sql.Types.BLOB);

      stmt.executeUpdate();

      stmt = JDBCTools.close(stmt);
      con = JDBCTools.close(con);
    }
    catch (SQLException e) {
      String msg = "Database access failed when setting external NULL.";
      throw new InternalServiceException(msg, e);
    }
    finally {
      JDBCTools.closeQuietly(con, stmt);
      dataManager.sessionFinished(session);
    }
  }


  /**
   * Typed setters box primitive values and pass them to storeValueExternal together with the
   * session's top-level agent. That method rejects a null value, so setNullExternal is the way to
   * store NULL.
   */
  @Override
  public void storeBooleanExternal(SessionToken session, UUID instanceID, int dataElementID, boolean value) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Boolean obj = Boolean.valueOf(value);
      storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.BOOLEAN, obj);
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  @Override
  public void storeDateExternal(SessionToken session, UUID instanceID, int dataElementID, Date value) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      // A null Date is rejected by the ArgChecks.notNull call in storeValueExternal.
      storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.DATE, value);
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  @Override
  public void storeFloatExternal(SessionToken session, UUID instanceID, int dataElementID, double value) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Double obj = Double.valueOf(value);
      storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.FLOAT, obj);
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  @Override
  public void storeIntegerExternal(SessionToken session, UUID instanceID, int dataElementID, long value) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Long obj = Long.valueOf(value);
      storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.INTEGER, obj);
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  @Override
  public void storeStringExternal(SessionToken session, UUID instanceID, int dataElementID, String value) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.STRING, value);
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  @Override
  public void storeUDTExternal(SessionToken session, UUID instanceID, int dataElementID, UDTValue value) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      // The UDT value is passed on unchanged. An IOException raised while it is written into the
      // statement is wrapped as InternalServiceException.
      storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.USERDEFINED, value);
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  @Override
  public void storeURIExternal(SessionToken session, UUID instanceID, int dataElementID, URI value) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.URI, value);
    }
    finally {
      dataManager.sessionFinished(session);
    }

  }

  /**
   * Reports whether the element's newest value in a valid savepoint is NULL, and treats an element
   * with no such value as NULL.
   */
  @Override
  public boolean isLatestValueNull(SessionToken session, UUID instanceID, int dataElementID) {
    dataManager.sessionActive(session);

    UUID instanceLogID = null;
    ExtendedConnection con = null;
    PreparedStatement isNullStmt = null;

    try {
      con = getDataSource().getConnection(true);

      isNullStmt = con.prepareStatement(
          "SELECT dv.isNull_ AS value FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid <> 0 ORDER BY sp.createTime DESC"
      );

      // instanceLogID is still null here, so the private overload looks it up on the statement's
      // own connection.
      boolean latestNull = isLatestValueNull(isNullStmt, instanceID, instanceLogID, dataElementID);

      isNullStmt = JDBCTools.close(isNullStmt);
      con = JDBCTools.close(con);

      return latestNull;
    }
    catch (SQLException e) {
      String msg = "Database access failed when retrieving whether the latest value is NULL.";
      throw new InternalServiceException(msg, e);
    }
    finally {
      JDBCTools.closeQuietly(con, isNullStmt);
      dataManager.sessionFinished(session);
    }
  }

  /**
   * Runs an already prepared savepoint NULL query for one element, so the container builders can
   * prepare it once and rebind it for each element. The statement must be the three-parameter
   * query with column alias value. The result set is closed here, and the statement is left to the
   * caller.
   */
  private boolean isLatestValueNull(PreparedStatement isNullStmt, UUID instanceID, UUID instanceLogID, int dataElementID)
      throws SQLException
  {
    ResultSet rs = null;

    try {
      // fetch the log ID if it has not been provided
      if (instanceLogID == null) {
        // Looked up through the statement's connection, so callers need not pass the connection
        // separately.
        instanceLogID = dataManager.getLogIDForInstanceID(isNullStmt.getConnection(), instanceID);
      }

      isNullStmt.setLong(1, instanceLogID.getMostSignificantBits());
      isNullStmt.setLong(2, instanceLogID.getLeastSignificantBits());
      isNullStmt.setInt(3, dataElementID);

      rs = isNullStmt.executeQuery();

      // Defaults to true: when no valid savepoint holds a value for the element, as before the
      // first savepoint, the value counts as NULL.
      boolean isNull = true;

      // Only the newest row matters, given ORDER BY sp.createTime DESC.
      if (rs.next()) {
        isNull = rs.getBoolean("value");
      }

      rs = JDBCTools.close(rs);

      return isNull;
    }
    finally {
      JDBCTools.closeQuietly(rs);
    }
  }


  /**
   * Latest-value getters read savepoint data, not external rows. A NULL or missing value in an
   * existing element raises IllegalStateException, and a type mismatch raises
   * InvalidDataTypeException.
   */
  @Override
  public boolean retrieveLatestBooleanValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      // The three nulls make retrieveLatestValue open its own connection, check the element
      // through that connection and look up the log ID itself.
      Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.BOOLEAN);

      if (!(obj instanceof Boolean)) {
        throw new InternalServiceException("Value could not be retrieved.");
      }

      return ((Boolean) obj).booleanValue();
    }
    catch (SQLException e) {
      String msg = "Database access failed when retrieving latest value.";
      throw new InternalServiceException(msg, e);
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  @Override
  public Date retrieveLatestDateValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.DATE);

      if (!(obj instanceof Date)) {
        throw new InternalServiceException("Value could not be retrieved.");
      }

      return (Date) obj;
    }
    catch (SQLException e) {
      String msg = "Database access failed when retrieving latest value.";
      throw new InternalServiceException(msg, e);
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  @Override
  public double retrieveLatestFloatValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.FLOAT);

      if (!(obj instanceof Double)) {
        throw new InternalServiceException("Value could not be retrieved.");
      }

      return ((Double) obj).doubleValue();
    }
    catch (SQLException e) {
      String msg = "Database access failed when retrieving latest value.";
      throw new InternalServiceException(msg, e);
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  @Override
  public long retrieveLatestIntegerValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.INTEGER);

      if (!(obj instanceof Long)) {
        throw new InternalServiceException("Value could not be retrieved.");
      }

      return ((Long) obj).longValue();
    }
    catch (SQLException e) {
      String msg = "Database access failed when retrieving latest value.";
      throw new InternalServiceException(msg, e);
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  @Override
  public String retrieveLatestStringValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.STRING);

      if (!(obj instanceof String)) {
        throw new InternalServiceException("Value could not be retrieved.");
      }

      return (String) obj;
    }
    catch (SQLException e) {
      String msg = "Database access failed when retrieving latest value.";
      throw new InternalServiceException(msg, e);
    }
    finally {
      dataManager.sessionFinished(session);
    }

  }


  @Override
  public UDTValue retrieveLatestUDTValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.USERDEFINED);

      if (!(obj instanceof UDTValue)) {
        throw new InternalServiceException("Value could not be retrieved.");
      }

      return (UDTValue) obj;
    }
    catch (SQLException e) {
      String msg = "Database access failed when retrieving latest value.";
      throw new InternalServiceException(msg, e);
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  /**
   * Same as the external variant, but over the latest savepoint value; the session is bracketed
   * inside retrieveLatestUDTValue.
   */
  @Override
  public ServerUDTInputStream retrieveLatestUDTValueIncrementally(SessionToken session, UUID instanceID, int dataElementID)
      throws InvalidDataTypeException
  {
    UDTValue value = retrieveLatestUDTValue(session, instanceID, dataElementID);

    return new ServerUDTInputStream(value);
  }


  @Override
  public URI retrieveLatestURIValue(SessionToken session, UUID instanceID, int dataElementID) throws InvalidDataTypeException
  {
    dataManager.sessionActive(session);

    try {
      Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.URI);

      if (!(obj instanceof URI)) {
        throw new InternalServiceException("Value could not be retrieved.");
      }

      return (URI) obj;
    }
    catch (SQLException e) {
      String msg = "Database access failed when retrieving latest value.";
      throw new InternalServiceException(msg, e);
    }
    finally {
      dataManager.sessionFinished(session);
    }

  }


  /**
   * Builds a parameter context over every public data element of the instance. Each element's type
   * is recorded, but its value only when the latest valid savepoint value is not NULL. It uses the
   * instance's own log ID, so no lookup query runs, and one read connection with two prepared
   * statements is shared across the loop.
   */
  @Override
  public ParameterDataContext getPublicDataContext(SessionToken session, Instance instance)
  {
    dataManager.sessionActive(session);

    try {
      Map<String, Serializable> parameters = new HashMap<>();
      UUID instanceID = instance.getID();
      UUID instanceLogID = instance.getLogID();

      Map<String, AdeptDataType> parameterTypes = new HashMap<>();

      ExtendedConnection con = null;
      PreparedStatement checkDe = null;
      PreparedStatement isNull = null;

      try {
        // This connection is passed into retrieveLatestValue, which then leaves it open; it is
        // closed below or in the finally block.
        con = getDataSource().getConnection(true);

        // data element and type check
        checkDe = con.prepareStatement(
            "SELECT type FROM dataElements de WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?");

        // The same NULL query as in isLatestValueNull, prepared once and rebound for each element
        // by the private helper.
        isNull = con.prepareStatement(
            "SELECT dv.isNull_ AS value FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid <> 0 ORDER BY sp.createTime DESC"
        );

        for (DataElement de : instance.getTemplate().getDataElements()) {
          if (de.isPublic()) {
            String paramName = de.getName();

            // The type is added before the NULL test, so a NULL element appears with a type but
            // without a value.
            parameterTypes.put(paramName, de.getDataType());

            // The NULL test comes first because retrieveLatestValue throws IllegalStateException
            // on a NULL value.
            if (!isLatestValueNull(isNull, instanceID, instanceLogID, de.getID())) {
              Serializable value;
              try {
                value = retrieveLatestValue(con, checkDe, instanceID, instanceLogID, de.getID(), de.getDataType());
              }
              catch (InvalidDataTypeException e) {
                // A type mismatch aborts the whole context. getInputDataContainer instead logs the
                // mismatch and skips the element.
                throw new RuntimeException("InvalidDataTypeException while trying to create a data context.", e);
              }

              parameters.put(paramName, value);
            }
          }
        }

        checkDe = JDBCTools.close(checkDe);
        isNull = JDBCTools.close(isNull);
        con = JDBCTools.close(con);
      }
      catch (SQLException e) {
        String msg = "Database access failed when retrieving public data container.";
        throw new InternalServiceException(msg, e);
      }
      finally {
        JDBCTools.closeQuietly(checkDe, isNull);
        JDBCTools.closeQuietly(con);
      }

      // Built after the connection has been released; the last three arguments are passed as null.
      return exFact.createParameterDataContext(parameterTypes, parameters, null, null, null);
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  /**
   * Builds an input container for just the requested element IDs of the instance's template, using
   * one connection and statements shared across the loop. An element whose stored type differs
   * from its template type is logged and left out of both maps, while a NULL element keeps its
   * type but gets no value. Both maps are keyed by element name, so if two IDs share a name, only
   * the one processed last remains.
   */
  @Override
  public InputDataContainer getInputDataContainer(SessionToken session, Instance instance, Set<Integer> dataElementIDs)
  {
    dataManager.sessionActive(session);

    try {
      Template template = instance.getTemplate();
      // Sized by the number of requested IDs, since each ID adds at most one entry to each map.
      Map<String, AdeptDataType> parameterTypes = new HashMap<>(dataElementIDs.size());
      Map<String, Serializable> parameterValues = new HashMap<>(dataElementIDs.size());
      UUID instanceID = instance.getID();
      UUID instanceLogID = instance.getLogID();

      ExtendedConnection con = null;
      PreparedStatement checkDe = null;
      PreparedStatement isNull = null;

      try {
        con = getDataSource().getConnection(true);

        // data element and type check
        checkDe = con.prepareStatement(
            "SELECT type FROM dataElements de WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?");

        isNull = con.prepareStatement(
            "SELECT dv.isNull_ AS value FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid <> 0 ORDER BY sp.createTime DESC"
        );

        for (Integer id : dataElementIDs) {
          DataElement de = template.getDataElement(id.intValue());

          try {
            // retrieve the values or NULL
            if (!isLatestValueNull(isNull, instanceID, instanceLogID, id.intValue())) {
              Serializable value = retrieveLatestValue(con, checkDe, instanceID, instanceLogID, id, de.getDataType());

              parameterValues.put(de.getName(), value);
            }

            // Recorded only after the value read succeeded, so a type mismatch keeps the element
            // out of the types map as well.
            parameterTypes.put(de.getName(), de.getDataType());
          }
          catch (InvalidDataTypeException idte) {
            // The format arguments are the template type, the element name, the ID and the stored
            // type taken from the exception.
            String msg = "The data type '%s' of data element '%s' (%d) does not match the stored type '%s'. Ignoring this data element.";

            msg = String.format(msg, de.getDataType(), de.getName(), id, idte.getActualDataType());

            logger.log(Level.WARNING, msg, idte);
          }
        }

        checkDe = JDBCTools.close(checkDe);
        isNull = JDBCTools.close(isNull);
        con = JDBCTools.close(con);
      }
      catch (SQLException e) {
        String msg = "Database access failed when retrieving input data container.";
        throw new InternalServiceException(msg, e);
      }
      finally {
        JDBCTools.closeQuietly(checkDe, isNull);
        JDBCTools.closeQuietly(con);
      }

      return new SimpleInputDataContainer(parameterTypes, parameterValues);
    }
    finally {
      dataManager.sessionFinished(session);
    }
  }


  /**
   * Retrieves and returns the latest external data value for the given data element.
   *
   * @param instanceID
   * @param dataElementID
   * @param expectedType
   *
   * @return the value (not {@code null})
   *
   * @throws InvalidDataTypeException if the data types do not match.
   */
  private Object retrieveExternalValue(UUID instanceID, int dataElementID, AdeptDataType expectedType) throws InvalidDataTypeException
  {
    ExtendedConnection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      con = getDataSource().getConnection(true);

      // The external table is keyed by the log ID, not by the instance ID itself.
      UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);

      // The join with dataElements supplies the element's declared type alongside each external
      // row, newest row first.
      stmt = con.prepareStatement(
          "SELECT isNull_, IntegerValue, BooleanValue, FloatValue, StringValue, BLOBValue, de.type AS type FROM dataElements de JOIN externalDataValues ev ON de.instanceID_hi = ev.instanceID_hi AND de.instanceID_lo = ev.instanceID_lo AND de.dataElementID = ev.dataElementID WHERE ev.instanceID_hi = ? AND ev.instanceID_lo = ? AND ev.dataElementID = ? ORDER BY createTime DESC");

      stmt.setLong(1, instanceLogID.getMostSignificantBits());
      stmt.setLong(2, instanceLogID.getLeastSignificantBits());
      stmt.setInt(3, dataElementID);

      rs = stmt.executeQuery();

      Object result = null;

      if (!rs.next()) { // there was no entry for the given data element in the externalDataValues table
        // With no external row, this check separates a missing element, which raises
        // InternalServiceException, from an existing but never-set one, which leaves result null
        // and ends in the IllegalStateException below.
        if (!checkDataElementAndType(con, instanceID, instanceLogID, dataElementID, expectedType)) {
          String msg = "Data element does not exist.";
          throw new InternalServiceException(msg);
        }
      }
      else {
        // The declared type is compared with the expected one before any value column is read.
        AdeptDataType actualDataType = getType(rs.getString("type"));

        if (actualDataType != expectedType) {
          throw new InvalidDataTypeException(instanceID, dataElementID, expectedType, actualDataType);
        }

        if (!rs.getBoolean("isNull_")) {// if is NULL, we have null, otherwise we extract the value from the corresponding column:
          // getValueFrom reads the column that matches the type, and getSecond() yields the value
          // returned.
          result = getValueFrom(rs, expectedType).getSecond();
        }
      }

      // NULL and never-set values both end here. IllegalStateException is unchecked, so it passes
      // the SQLException handler and reaches the caller.
      if (null == result) {
        String msg = "Data element value is null and cannot be returned.";
        throw new IllegalStateException(msg);
      }

      rs = JDBCTools.close(rs);
      stmt = JDBCTools.close(stmt);
      con = JDBCTools.close(con);

      return result;
    }
    catch (SQLException e) {
      String msg = "Database access failed when retrieving external value.";

      throw new InternalServiceException(msg, e);
    }
    finally {
      JDBCTools.closeQuietly(con, stmt, rs);
    }
  }


  /**
   * Stores the given value for the given data element into the external data values.
   *
   * @param instanceID
   * @param dataElementID
   * @param agent the agent storing the value.
   * @param expectedType
   * @param value must be an instance of the data type {@code expectedType} (e.g., a {@link String} for the data type
   *        {@link AdeptDataType#STRING}).
   *
   * @throws InvalidDataTypeException if the data element does not exist or the given data types don't match.
   */
  private void storeValueExternal(UUID instanceID, int dataElementID, QualifiedAgent agent, AdeptDataType expectedType, Object value)
      throws InvalidDataTypeException
  {
    // Checked before a connection is opened, so a null value causes no database work.
    ArgChecks.notNull(value, "value");

    ExtendedConnection con = null;
    PreparedStatement stmt = null;

    try {
      con = getDataSource().getConnection(false);

      UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);

      // check data element and types
      if (!checkDataElementAndType(con, instanceID, instanceLogID, dataElementID, expectedType)) {
        // The actual type is passed as null because the check returns only a boolean.
        throw new InvalidDataTypeException(instanceID, dataElementID, expectedType, null);
      }

      stmt = con.prepareStatement(
          "INSERT INTO externalDataValues(instanceID_hi, instanceID_lo, dataElementID, createTime, agent, orgPosition, isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, BLOBValue) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

      Timestamp now = new Timestamp(System.currentTimeMillis());

      stmt.setLong(1, instanceLogID.getMostSignificantBits());
      stmt.setLong(2, instanceLogID.getLeastSignificantBits());
      stmt.setInt(3, dataElementID);
      stmt.setTimestamp(4, now, JDBCTools.createUTCCalendar());
      stmt.setLong(5, agent.getAgentID());
      stmt.setLong(6, agent.getOrgPositionID());
      // isNull_ false marks that the value columns hold a real value.
      stmt.setBoolean(7, false);

      // setParametersForValue fills the value columns from parameter 8 onward according to
      // expectedType. An IOException it raises is wrapped below.
      setParametersForValue(value, expectedType, stmt, 8, false);

      stmt.executeUpdate();

      stmt = JDBCTools.close(stmt);
      con = JDBCTools.close(con);
    }
    catch (SQLException e) {
      String msg = "Database access failed when storing external value.";

      throw new InternalServiceException(msg, e);
    }
    catch (IOException e) {
      throw new InternalServiceException("IOException occurred.", e);
    }
    finally {
      JDBCTools.closeQuietly(con, stmt);
    }
  }

  /**
   * Tries to retrieve the latest valid data value for the given data element ID.
   *
   * @param con the connection to use or {@code null} to open a new one.
   * @param checkDe the prepared statement for checking the data element or {@code null} to use the connection.
   * @param instanceID
   * @param instanceLogID the log ID of the instance or {@code null} to retrieve it.
   * @param dataElementID
   * @param expectedType the data type that must be compatible.
   *
   * @throws InvalidDataTypeException if the given data type is not compatible to the actual one.
   * @throws SQLException There was a problem when communicating with the database
   */
  private Serializable retrieveLatestValue(ExtendedConnection con, PreparedStatement checkDe, UUID instanceID, UUID instanceLogID,
      int dataElementID, AdeptDataType expectedType) throws InvalidDataTypeException, SQLException
  {
    Serializable result = null;
    ExtendedConnection eCon = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      // initialize the ExtendedConnection
      if (con == null) {
        eCon = getDataSource().getConnection(true);
      }
      else {
        eCon = con;
      }

      // get instanceLogID if it is not provided.
      if (instanceLogID == null) {
        instanceLogID = dataManager.getLogIDForInstanceID(eCon, instanceID);
      }

      // Joins the element's declared type with its values from valid savepoints, newest savepoint
      // first; only the first row is read.
      stmt = eCon.prepareStatement(
          "SELECT isNull_, IntegerValue, BooleanValue, FloatValue, StringValue, BLOBValue, de.type AS type FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid <> 0 ORDER BY sp.createTime DESC");

      stmt.setLong(1, instanceLogID.getMostSignificantBits());
      stmt.setLong(2, instanceLogID.getLeastSignificantBits());
      stmt.setInt(3, dataElementID);

      rs = stmt.executeQuery();

      if (!rs.next()) { // we did not find the requested value
        // because we don't have the real type in this case, we have to check whether the data element exists and what the type is:
        boolean deExists;
        // A check statement prepared by the caller is reused when given, which the container loops
        // use to avoid preparing one for each element.
        if (checkDe != null) {
          deExists = checkDataElementAndType(checkDe, instanceID, instanceLogID, dataElementID, expectedType);
        }
        else {
          deExists = checkDataElementAndType(eCon, instanceID, instanceLogID, dataElementID, expectedType);
        }
        if (!deExists) {
          String msg = "Data element does not exist.";
          throw new InternalServiceException(msg);
        }
      }
      else {
        // found something, now check if we have the expected and the real type is identical and then just return the found value
        String realType = rs.getString("type");

        AdeptDataType actualDataType = getType(realType);

        // The stored element type must equal the expected type exactly; otherwise no value is
        // read.
        if (actualDataType != expectedType) {
          throw new InvalidDataTypeException(instanceID, dataElementID, expectedType, actualDataType);
        }

        if (!rs.getBoolean("isNull_")) {
          result = getValueFrom(rs, expectedType).getSecond();
        }
      }

      // As in retrieveExternalValue, NULL and never-set values both end in IllegalStateException,
      // so callers run the NULL test first whenever a NULL value is possible.
      if (null == result) {
        String msg = "Data element value is null and cannot be returned.";
        throw new IllegalStateException(msg);
      }

      // all is fine. return the value
      rs = JDBCTools.close(rs);
      stmt = JDBCTools.close(stmt);
      // A borrowed connection stays open for the caller's next element.
      if (con == null) {
        eCon = JDBCTools.close(eCon);
      }
    }
    catch (SQLException e) {
      String msg = "Database access failed when retrieving external value.";

      throw new InternalServiceException(msg, e);
    }
    finally {
      // Only a connection opened in this method is closed here; a borrowed one is left to its
      // owner.
      if (con == null) {
        // rs and stmt might not be initialized when getting the connection fails.
        JDBCTools.closeQuietly(eCon, stmt, rs);
      }
      else {
        JDBCTools.closeQuietly(stmt, rs);
      }
    }

    // Never null at this point, because the null case has already thrown above.
    return result;
  }

}
