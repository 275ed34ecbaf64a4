package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.sql.Queries.ParameterQuery;
import de.bellero.adept2.core.activityrepository.defaultimplementation.sql.Queries.ParameterTemplateQuery;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.activitymodel.xml.ActivityModelXMLExport;
import de.bellero.adept2.model.activitymodel.xml.ActivityModelXMLImport;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Abstract class that the database storages can inherit from to access many helper
 * methods. Also, common functionality is provided here.
 */
abstract class AbstractSQLSubStorage
{
  private SQLActivityRepositoryStorage storage;
  
  /** The configured alive time of any iterator, that is obtained. */
  protected final long iteratorAliveTime;
  
  
  /**
   * The storage must not be null. All transaction and factory access goes through it.
   */
  AbstractSQLSubStorage(SQLActivityRepositoryStorage storage,
      long iteratorAliveTime)
  {
    ArgChecks.notNull(storage, "storage");
    this.storage = storage;
    this.iteratorAliveTime = iteratorAliveTime;
  }
  
  
  SQLActivityRepositoryStorage getStorage()
  {
    return storage;
  }
  
  
  ActivityModelFactory getModelFactory()
  {
    return getStorage().getModelFactory();
  }
  
  
  TxManager<SessionToken> getTxManager()
  {
    return getStorage().getTxManager();
  }
  
  
  /** The character that is written to the database in order to be able to 
   * differentiate between null and the empty string for Strings (and the other
   * way round).
   */
  static final String STRING_NULL = "$AR_NULL$";
  
  /** The character that is written to the database in order to be able to 
   * differentiate between null and the empty string for Strings (and the other
   * way round).
   */
  static final String STRING_EMPTY = "$AR_EMPTY$";
  
  
  /** Checks whether the given name contains disallowed characters and throws an
   * exception if that is the case.
   * 
   * @param name
   *          the name to check.
   * 
   * @throws IllegalArgumentException
   *           if the name contains a disallowed character.
   */
  static void checkName(String name)
  {
    // Any occurrence of any disallowed character is rejected, and the message names the first one
    // found. A null name causes a NullPointerException.
    for (char illegal : ActivityConstants.DISALLOWED_NAME_CHARACTERS)
    {
      if (name.indexOf(illegal) > -1)
      {
        String msg = "The name must not contain '%s' characters!";
        msg = String.format(msg, illegal);
        throw new IllegalArgumentException(msg);
      }
    }
  }
  
  
  /** Checks that the specified complex type revision exists in the database.
   * 
   * @param session
   *          the session to use for the operation.
   * @param revisionNo
   *          the revision number of the revision that shall exist.
   * 
   * @throws ObjectNotFoundException 
   *           if the revision does not exist.
   */
  void ensureRevisionExists(SessionToken session,
      long revisionNo)
  {
    /*
     * getRevisionData throws an exception in case the revision does not exist.
     * => this is sufficient.
     */
    getStorage().getRevisionStorage().getRevisionData(session, revisionNo);
  }
  
  
  /** Checks that the specified branch exists in the database.
   * 
   * @param session
   *          the session to use for the operation.
   * @param branchNo
   *          the branch number of the branch that shall exist.
   * 
   * @throws ObjectNotFoundException 
   *           if the branch does not exist.
   */
  void ensureBranchExists(SessionToken session,
      long branchNo)
  {
    /*
     * getBranchData throws an exception in case the branch does not exist. =>
     * this is sufficient.
     */
    getStorage().getRevisionStorage().getBranchData(session, branchNo);
  }
  
  
  /** Retrieves the according parameters.
   * 
   * @param session
   *          the session to use for the operation.
   * @param refIDColumn
   *          the parameter(s) to select by - typically one of
   *          {"processTypeID_lo", "typeID_lo"} or {"stepID_lo"}.
   * 
   * @return the parameters (<code>null</code> for removed parameters), grouped
   *         by access type and then mapped from parameter names to the
   *         according parameter.
   * 
   * @throws SQLException
   * @throws DataConsistencyException
   * @throws XMLFormatException
   * @throws IOException
   */
  Map<AccessType, Map<String, StorageActivityModelParameter>> retrieveParameters(
      SessionToken session, String refIDColumn, long refID)
          throws SQLException, DataConsistencyException, XMLFormatException,
          IOException
  {
    ArgChecks.notNull(session, "session");
    
    ExtendedConnection con = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    
    try
    {
      con = getTxManager().startTransaction(session, true);
      pstmt = con.prepareStatement(ParameterQuery.RETRIEVE(refIDColumn));
      pstmt.setLong(1, refID);
      
      rs = pstmt.executeQuery();
      
      Map<AccessType, Map<String, StorageActivityModelParameter>> result = new HashMap<>();
      // Both access-type maps are always present, even when there are no rows, so
      // result.get(accessType) never returns null for READ or WRITE. A row with a NULL access type
      // would end in a NullPointerException here.
      result.put(AccessType.READ, new HashMap<>());
      result.put(AccessType.WRITE, new HashMap<>());
      
      while (rs.next())
      {
        boolean removed = rs.getBoolean("removed");
        AccessType accessType = getAccessType(rs, "accessType");
        
        if (removed)
        {
          String name = rs.getString("name");
          // A removed parameter is kept as a name mapped to null, so that it stays distinguishable
          // from a parameter that was never present.
          result.get(accessType).put(name, null);
        }
        else
        {
          StorageActivityModelParameter param = readParameter(rs);
          result.get(accessType).put(param.getName(), param);
        }
      }
      
      // The transaction is finished only after all rows have been read successfully. If an
      // exception is thrown earlier, only closeTransaction in the finally block runs.
      getTxManager().finishTransaction(rs, pstmt, session);
      
      return result;
    }
    finally
    {
      getTxManager().closeTransaction(rs, pstmt, session);
    }
  }
  
  
  /** Updates (i.e. deletes/inserts) resp. creates the specified parameters.
   * 
   * @param session
   *          the session to use for the operation.
   * @param refIDColumn
   *          the parameter(s) to select by - typically one of
   *          {"processTypeID_lo", "typeID_lo"} or {"stepID_lo"}.
   * @param inputParams
   *          the input parameters of the according parameter holder.
   * @param outputParams
   *          the output parameters of the according parameter holder.
   * 
   * @throws SQLException
   * @throws IOException
   */
  void updateParameters(SessionToken session, String refIDColumn, long refID,
      Map<String, StorageActivityModelParameter> inputParams,
      Map<String, StorageActivityModelParameter> outputParams)
          throws SQLException, IOException
  {
    ExtendedConnection con = null;
    PreparedStatement pstmt = null;
    
    try
    {
      con = getTxManager().startTransaction(session, false);
      
      /*
       * delete all parameters.
       */
      pstmt = con.prepareStatement(ParameterQuery.DELETE(refIDColumn));
      // All rows for refID are deleted and then rewritten. Parameters missing from both maps are
      // therefore gone afterwards, and because everything runs in one write transaction, a failure
      // leaves the old rows in place.
      pstmt.setLong(1, refID);
      pstmt.executeUpdate();
      
      /*
       * create them again with new values.
       */
      pstmt = getTxManager().close(pstmt);
      pstmt = con.prepareStatement(ParameterQuery.CREATE(refIDColumn));
      
      Map<AccessType, Map<String, StorageActivityModelParameter>> allParameters = new HashMap<>();
      // Input parameters are stored with access type READ and output parameters with WRITE.
      // retrieveParameters splits the rows back into maps using the same mapping.
      allParameters.put(AccessType.READ, inputParams);
      allParameters.put(AccessType.WRITE, outputParams);
      
      for (Map.Entry<AccessType, Map<String, StorageActivityModelParameter>> entry : allParameters
          .entrySet())
      {
        Map<String, StorageActivityModelParameter> params = entry.getValue();
        
        for (Map.Entry<String, StorageActivityModelParameter> paramEntry : params
            .entrySet())
        {
          StorageActivityModelParameter param = paramEntry.getValue();
          
          int col = 0;
          
          // The order in which parameters are bound here must match the column order of
          // ParameterQuery.CREATE exactly. The removed branch below must bind the same number of
          // parameters as the non-removed branch, so that the generated ID always lands at the
          // same final index.
          pstmt.setLong(++col, refID);
          setAccessType(pstmt, ++col, entry.getKey());
          pstmt.setString(++col, paramEntry.getKey());
          
          if (param != null) // not removed
          {
            pstmt.setBoolean(++col, false); // removed
            
            setString(pstmt, ++col, param.getDescription(), param.isDescriptionInherited());
            setString(pstmt, ++col, param.getDeveloperDescription(),
                param.isDeveloperDescriptionInherited());
            setDataType(pstmt, ++col, param.isDataTypeInherited() ? null
                : param.getDataType());
            // Here the UDT name goes through setString and inherits together with the data type.
            // readParameter reads it back with getString to match.
            setString(pstmt, ++col, param.getUDTName(), param.isDataTypeInherited());
            // setUUID fills two parameters (hi and lo) and returns the index of the last one it
            // set. Reassigning col keeps the following ++col calls aligned. For example, if it is
            // called with 7, it sets 7 and 8 and returns 8, so the next value goes to 9.
            col = setUUID(pstmt, ++col,
                param.isIdentifierIDInherited() ? null : param.getIdentifierID());
            setBoolean(pstmt, ++col, param.isOptional(), param.isOptionalInherited());
            setBoolean(pstmt, ++col, param.isVirtual(), param.isVirtualInherited());
            setBoolean(pstmt, ++col, param.isFailure(), param.isFailureInherited());
            setString(pstmt, ++col, param.getDefaultValue(), param.isDefaultValueInherited());
            setConfigurationDescription(pstmt, ++col,
                param.getConfigurationDescription());
            // The parameter configuration is written with setConfiguration, while readParameter
            // reads it with getActivityConfiguration. Only the fields that setConfiguration checks
            // decide whether anything is stored at all.
            setConfiguration(pstmt, ++col, param.getConfiguration());
            setPluginData(pstmt, ++col, param);
            setUserAttributes(pstmt, ++col, param.getUserAttributes());
          }
          else // removed
          {
            // A removed parameter is still stored as a row, with only the name and the access type
            // set. This lets retrieveParameters report the removal as a null entry instead of
            // simply omitting the parameter.
            pstmt.setBoolean(++col, true); // removed
            pstmt.setString(++col, null); // description
            pstmt.setString(++col, null); // developer description
            setDataType(pstmt, ++col, null);
            pstmt.setString(++col, null);
            col = setUUID(pstmt, ++col, null);
            pstmt.setNull(++col, Types.BIT); // optional
            pstmt.setNull(++col, Types.BIT); // virtual
            pstmt.setNull(++col, Types.BIT); // isFailure
            pstmt.setString(++col, null);
            setConfigurationDescription(pstmt, ++col, null);
            setConfiguration(pstmt, ++col, null);
            setPluginData(pstmt, ++col, null);
            setUserAttributes(pstmt, ++col, null);
          }
          
          /*
           * Adjust datatype in parameter insert query if you change this!!!
           */
          pstmt.setLong(++col, con.nextID("AR_ParamID"));
          
          pstmt.executeUpdate();
        }
      }
      
      getTxManager().finishTransaction(pstmt, session);
    }
    finally
    {
      getTxManager().closeTransaction(pstmt, session);
    }
  }
  
  
  private StorageActivityModelParameter readParameter(ResultSet rs)
      throws SQLException, DataConsistencyException, XMLFormatException,
      IOException
  {
    String name = rs.getString("name");
    String description = getString(rs, "description");
    String devDescription = getString(rs, "devDescription");
    AdeptDataType dataType = getDataType(rs, "dataType");
    String udtName = getString(rs, "udtName");
    UUID identifierID = getUUID(rs, "identifierID");
    Boolean isOptional = getBoolean(rs, "isOptional");
    Boolean isVirtual = getBoolean(rs, "isVirtual");
    Boolean isFailure = getBoolean(rs, "isFailure");
    String defaultValue = getString(rs, "defaultValue");
    StorageConfigurationDescription confDesc = getConfigurationDescription(rs,
        "configurationDescription");
    StorageActivityConfiguration conf = getActivityConfiguration(rs, "configuration");
    PluginDataContainer pluginData = getPluginData(rs);
    Map<String, String> userAttributes = getUserAttributes(rs);
    
    return getModelFactory().createStorageParameter(name, description, devDescription,
        dataType, udtName, identifierID, isOptional, isVirtual, isFailure, defaultValue,
        confDesc, conf, pluginData, userAttributes);
  }
  
  
  /** Deletes the according parameters.
   * 
   * @param session
   *          the session to use for the operation.
   * @param refIDColumn
   *          the parameter(s) to select by - typically one of
   *          {"processTypeID_lo", "typeID_lo"} or {"stepID_lo"}.
   * 
   * @throws SQLException
   */
  void deleteParameters(SessionToken session, String refIDColumn, long refID)
      throws SQLException
  {
    ExtendedConnection con = null;
    PreparedStatement pstmt = null;
    
    try
    {
      con = getTxManager().startTransaction(session, false);
      pstmt = con.prepareStatement(ParameterQuery.DELETE(refIDColumn));
      
      pstmt.setLong(1, refID);
      
      pstmt.executeUpdate();
      
      getTxManager().finishTransaction(pstmt, session);
    }
    finally
    {
      getTxManager().closeTransaction(pstmt, session);
    }
  }
  
  
  /** Retrieves the parameter templates.
   * 
   * @param session
   *          the session to use for the operation.
   * @param refColumns
   *          the parameter(s) to select by - typically "processTypeID_lo" or "typeID_lo".
   * @param refValues
   *          the values for the parameter(s) to select by - matching with
   *          <code>refIDColumns</code>.
   * 
   * @return the parameter templates (<code>null</code> for removed parameter templates),
   *          mapped from template names to the according parameter template.
   * 
   * @throws SQLException
   * @throws DataConsistencyException
   * @throws XMLFormatException
   * @throws IOException
   */
  Map<String, StorageParameterTemplate> retrieveParameterTemplates(
      SessionToken session, String[] refColumns, Object... refValues)
          throws SQLException, DataConsistencyException, XMLFormatException,
          IOException
  {
    return retrieveParameterTemplates(session, refColumns, new String[] {}, refValues);
  }
  
  
  /** Retrieves the parameter templates.
   * 
   * @param session
   *          the session to use for the operation.
   * @param refColumns
   *          the parameter(s) to select by - typically "processTypeID_lo" or "typeID_lo".
   * @param nullColumns
   *          the columns to check for null instead (e.g. step ID).
   * @param refValues
   *          the values for the parameter(s) to select by - matching with
   *          <code>refIDColumns</code>.
   * 
   * @return the parameter templates (<code>null</code> for removed parameter templates),
   *          mapped from template names to the according parameter template.
   * 
   * @throws SQLException
   * @throws DataConsistencyException
   * @throws XMLFormatException
   * @throws IOException
   */
  Map<String, StorageParameterTemplate> retrieveParameterTemplates(
      SessionToken session, String[] refColumns, String[] nullColumns,
      Object... refValues) throws SQLException, DataConsistencyException,
          XMLFormatException, IOException
  {
    ArgChecks.notNull(session, "session");
    
    ExtendedConnection con = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    
    try
    {
      con = getTxManager().startTransaction(session, true);
      
      // When nullColumns is non-empty, those columns are matched as NULL (for example, a step ID)
      // and take no bound value. Only refValues are bound, in the same order as refColumns.
      if (nullColumns.length > 0)
        pstmt = con.prepareStatement(ParameterTemplateQuery.RETRIEVE(refColumns, nullColumns));
      else
        pstmt = con.prepareStatement(ParameterTemplateQuery.RETRIEVE(refColumns));
      
      int col = 0;
      for (Object value : refValues)
        pstmt.setObject(++col, value);
      
      rs = pstmt.executeQuery();
      
      Map<String, StorageParameterTemplate> result = new HashMap<>();
      
      while (rs.next())
      {
        boolean removed = rs.getBoolean("removed");
        
        if (removed)
        {
          String name = rs.getString("templateName");
          result.put(name, null);
        }
        else
        {
          StorageParameterTemplate tpl = readParameterTemplate(rs);
          result.put(tpl.getTemplateName(), tpl);
        }
      }
      
      getTxManager().finishTransaction(rs, pstmt, session);
      return result;
    }
    finally
    {
      getTxManager().closeTransaction(rs, pstmt, session);
    }
  }
  
  
  /** Updates (i.e. deletes/inserts) resp. creates the specified parameter templates.
   * 
   * @param session
   *          the session to use for the operation.
   * @param parameterTemplates
   *          the parameter templates (<code>null</code> for removed parameter
   *          templates), mapped from template names to the according parameter template.
   * @param refColumns
   *          the parameter(s) to select by - typically "processTypeID_lo" or "typeID_lo".
   * @param refValues
   *          the values for the parameter(s) to select by - matching with
   *          <code>refIDColumns</code>.
   * 
   * @throws SQLException
   * @throws IOException
   */
  void updateParameterTemplates(SessionToken session,
      Map<String, StorageParameterTemplate> parameterTemplates,
      String[] refColumns, Object... refValues) throws SQLException, IOException
  {
    ExtendedConnection con = null;
    PreparedStatement pstmt = null;
    
    try
    {
      con = getTxManager().startTransaction(session, false);
      
      /*
       * delete all parameter templates.
       */
      pstmt = con.prepareStatement(ParameterTemplateQuery.DELETE(refColumns));
      int col = 0;
      for (Object value : refValues)
        pstmt.setObject(++col, value);
      
      pstmt.executeUpdate();
      
      /*
       * create them again with new values.
       */
      pstmt = getTxManager().close(pstmt);
      pstmt = con.prepareStatement(ParameterTemplateQuery.CREATE(refColumns));
      
      for (Map.Entry<String, StorageParameterTemplate> tplEntry : parameterTemplates.entrySet())
      {
        StorageParameterTemplate tpl = tplEntry.getValue();
        
        // Each template row starts again with the reference values, in the same order as
        // refColumns, followed by the template name. The two branches below must bind the same
        // number of parameters so that the ID ends up last.
        col = 0;
        
        for (Object value : refValues)
          pstmt.setObject(++col, value);
        
        pstmt.setString(++col, tplEntry.getKey());
        
        if (tpl != null) // not removed
        {
          pstmt.setBoolean(++col, false); // removed
          
          setString(pstmt, ++col, tpl.getTemplateDescription(),
              tpl.isTemplateDescriptionInherited());
          setAccessType(pstmt, ++col,
              tpl.isAccessTypeInherited() ? null : tpl.getAccessType());
          setString(pstmt, ++col, tpl.getName(), tpl.isNameInherited());
          setString(pstmt, ++col, tpl.getDescription(), tpl.isDescriptionInherited());
          setDataType(pstmt, ++col,
              tpl.isDataTypeInherited() ? null : tpl.getDataType());
          // Unlike setString, this binds the UDT name raw, with no null or empty markers and no
          // '$' escaping. readParameterTemplate reads it back raw as well, so the two sides must
          // stay symmetric.
          pstmt.setString(++col, tpl.isUDTNameInherited() ? null : tpl.getUDTName());
          col = setUUID(pstmt, ++col,
              tpl.isIdentifierIDInherited() ? null : tpl.getIdentifierID());
          
          setBoolean(pstmt, ++col, tpl.isOptional(), tpl.isOptionalInherited());
          setBoolean(pstmt, ++col, tpl.isVirtual(), tpl.isVirtualInherited());
          setBoolean(pstmt, ++col, tpl.isFailure(), tpl.isFailureInherited());
          setString(pstmt, ++col, tpl.getDefaultValue(), tpl.isDefaultValueInherited());
          setConfigurationDescription(pstmt, ++col, tpl.getConfigurationDescription());
          setConfiguration(pstmt, ++col, tpl.getConfiguration());
          setPluginData(pstmt, ++col, tpl);
          setUserAttributes(pstmt, ++col, tpl.getUserAttributes());
        }
        else
        {
          pstmt.setBoolean(++col, true); // removed
          pstmt.setString(++col, null); // template description
          setAccessType(pstmt, ++col, null);
          pstmt.setString(++col, null);
          pstmt.setString(++col, null);
          setDataType(pstmt, ++col, null);
          pstmt.setString(++col, null);
          col = setUUID(pstmt, ++col, null);
          pstmt.setNull(++col, Types.BIT); // optional
          pstmt.setNull(++col, Types.BIT); // virtual
          pstmt.setNull(++col, Types.BIT); // isFailure
          pstmt.setString(++col, null);
          setConfigurationDescription(pstmt, ++col, null);
          setConfiguration(pstmt, ++col, null);
          setPluginData(pstmt, ++col, null);
          setUserAttributes(pstmt, ++col, null);
        }
        
        // The ID is drawn from the "AR_ParTempID" sequence and bound last, after every other
        // column.
        pstmt.setLong(++col, con.nextID("AR_ParTempID"));
        
        pstmt.executeUpdate();
      }
      
      getTxManager().finishTransaction(pstmt, session);
    }
    finally
    {
      getTxManager().closeTransaction(pstmt, session);
    }
  }
  
  
  private StorageParameterTemplate readParameterTemplate(ResultSet rs)
      throws SQLException, DataConsistencyException, XMLFormatException,
      IOException
  {
    String templateName = rs.getString("templateName");
    String templateDescription = getString(rs, "templateDescription");
    String name = getString(rs, "name");
    String description = getString(rs, "description");
    AdeptDataType dataType = getDataType(rs, "dataType");
    String udtName = rs.getString("udtName");
    UUID identifierID = getUUID(rs, "identifierID");
    AccessType accessType = getAccessType(rs, "accessType");
    Boolean isOptional = getBoolean(rs, "isOptional");
    Boolean isVirtual = getBoolean(rs, "isVirtual");
    Boolean isFailure = getBoolean(rs, "isFailure");
    String defaultValue = getString(rs, "defaultValue");
    StorageConfigurationDescription confDesc = getConfigurationDescription(rs,
        "configurationDescription");
    StorageConfiguration conf = getConfiguration(rs, "configuration");
    PluginDataContainer pluginData = getPluginData(rs);
    Map<String, String> userAttributes = getUserAttributes(rs);
    
    return getModelFactory().createStorageParameterTemplate(templateName,
        templateDescription, accessType, name, description, dataType, udtName,
        identifierID, isOptional, isVirtual, isFailure, defaultValue, confDesc, conf,
        pluginData, userAttributes);
  }
  
  
  /** Deletes the according parameter templates.
   * 
   * @param session
   *          the session to use for the operation.
   * @param refColumns
   *          the parameter(s) to select by - typically "processTypeID_lo" or "typeID_lo".
   * @param refValues
   *          the values for the parameter(s) to select by - matching with
   *          <code>refIDColumns</code>.
   * 
   * @throws SQLException
   */
  void deleteParameterTemplates(SessionToken session, String[] refColumns,
      Object... refValues) throws SQLException
  {
    ExtendedConnection con = null;
    PreparedStatement pstmt = null;
    
    try
    {
      con = getTxManager().startTransaction(session, false);
      pstmt = con.prepareStatement(ParameterTemplateQuery.DELETE(refColumns));
      
      int col = 0;
      for (Object value : refValues)
        pstmt.setObject(++col, value);
      
      pstmt.executeUpdate();
      
      getTxManager().finishTransaction(pstmt, session);
    }
    finally
    {
      getTxManager().closeTransaction(pstmt, session);
    }
  }
  
  
  Boolean getBoolean(ResultSet rs, String columnName)
      throws SQLException
  {
    // getBoolean on a SQL NULL returns false, so wasNull is needed to give back null instead of
    // false.
    Boolean result = rs.getBoolean(columnName);
    if (rs.wasNull()) result = null;
    return result;
  }
  
  
  void setBoolean(PreparedStatement pstmt, int parameterIndex, Boolean bool,
      boolean isInherited) throws SQLException
  {
    // Inherited values and absent values are both stored as SQL NULL, so on read they cannot be
    // told apart for booleans.
    if (isInherited)
      pstmt.setNull(parameterIndex, Types.BOOLEAN);
    else if (bool != null)
      pstmt.setBoolean(parameterIndex, bool);
    else
      pstmt.setNull(parameterIndex, Types.BOOLEAN);
  }
  
  
  /** Obtains a {@link UUID} from the result set, or <code>null</code> if one of
   * the according columns is <code>null</code>.
   * 
   * @param rs
   *          the result set.
   * @param columnNamePrefix
   *          a {@link String} prefix, that is common for the column names of
   *          least and most significant bits of the {@link UUID} (will append
   *          "_hi" and "_lo" to obtain the entire column name).
   * 
   * @return the according {@link UUID} or <code>null</code>.
   * 
   * @throws SQLException
   */
  UUID getUUID(ResultSet rs, String columnNamePrefix) throws SQLException
  {
    // The hi column is read first, and wasNull is checked immediately after each read, because
    // wasNull only reports on the most recent getter call. A NULL in either half yields null.
    long hi = rs.getLong(columnNamePrefix + "_hi");
    
    if (rs.wasNull())
      return null;
    else
    {
      long lo = rs.getLong(columnNamePrefix + "_lo");
      
      if (rs.wasNull())
        return null;
      else
        return new UUID(hi, lo);
    }
  }
  
  
  /** Sets a {@link UUID} in the database, such that
   * {@link #getUUID(ResultSet, String)} returns the correct value for this
   * {@link UUID}.
   * 
   * @param pstmt
   *          the prepared statement.
   * @param parameterIndex
   *          the index into the prepared statement parameters at which to set
   *          the first of those parameters that together designate the
   *          {@link UUID}.
   * @param id
   *          the {@link UUID} to set (can be <code>null</code>).
   * 
   * @return the index into the prepared statement parameters after the last
   *         parameter index that has been set.
   * 
   * @throws SQLException
   */
  int setUUID(PreparedStatement pstmt, int parameterIndex, UUID id)
      throws SQLException
  {
    // This starts one below the given index, so that the two ++col calls land on parameterIndex
    // and parameterIndex + 1. The method returns the second of these, not the next free index.
    int col = parameterIndex - 1;
    
    if (id != null)
    {
      pstmt.setLong(++col, id.getMostSignificantBits());
      pstmt.setLong(++col, id.getLeastSignificantBits());
    }
    else
    {
      pstmt.setNull(++col, Types.BIGINT);
      pstmt.setNull(++col, Types.BIGINT);
    }
    
    return col;
  }
  
  
  AccessType getAccessType(ResultSet rs, String columnName)
      throws SQLException, DataConsistencyException
  {
    // Access type is encoded as 0 for READ and 1 for WRITE, matching setAccessType. Any other
    // stored byte is a consistency error rather than a default value.
    byte value = rs.getByte(columnName);
    AccessType result;
    
    if (rs.wasNull())
      result = null;
    else if (value == 0)
      result = AccessType.READ;
    else if (value == 1)
      result = AccessType.WRITE;
    else
    {
      String msg = "The database contained an illegal value that could not be mapped to AccessType.READ or AccessType.WRITE: "
          + value;
      throw new DataConsistencyException(msg);
    }
    
    return result;
  }
  
  
  void setAccessType(PreparedStatement pstmt, int parameterIndex,
      AccessType accessType) throws SQLException
  {
    // Every non-null value that is not READ is written as 1, which is WRITE.
    if (accessType == null)
      pstmt.setNull(parameterIndex, Types.TINYINT);
    else if (accessType == AccessType.READ)
      pstmt.setByte(parameterIndex, (byte) 0);
    else
      pstmt.setByte(parameterIndex, (byte) 1);
  }
  
  
  AdeptDataType getDataType(ResultSet rs, String columnName)
      throws SQLException, DataConsistencyException
  {
    byte value = rs.getByte(columnName);
    AdeptDataType result;
    
    if (rs.wasNull())
      result = null;
    else
    {
      // An unknown code makes valueOf return null here, and that null is turned into a
      // DataConsistencyException. A SQL NULL, by contrast, is returned as null.
      result = AdeptDataType.valueOf(value);
      
      if (result == null)
      {
        String msg = "The database contained an illegal value that could not be mapped to an AdeptDataType: "
            + value;
        throw new DataConsistencyException(msg);
      }
    }
    
    return result;
  }
  
  
  void setDataType(PreparedStatement pstmt, int parameterIndex,
      AdeptDataType dataType) throws SQLException
  {
    if (dataType == null)
      pstmt.setNull(parameterIndex, Types.TINYINT);
    else
      pstmt.setByte(parameterIndex, (byte) dataType.getCode());
  }
  
  
  void setBranch(PreparedStatement pstmt, int parameterIndex, Branch branch)
      throws SQLException
  {
    if (branch != null)
      pstmt.setLong(parameterIndex, branch.getBranch());
    else
      pstmt.setNull(parameterIndex, Types.BIGINT);
  }
  
  
  State getState(ResultSet rs)
      throws SQLException
  {
    byte value = rs.getByte("state");
    // There is no wasNull check here, so a SQL NULL state is read as byte 0 and passed to
    // State.valueOf.
    return State.valueOf(value);
  }
  
  
  void setState(PreparedStatement pstmt, int parameterIndex, State state)
      throws SQLException
  {
    pstmt.setByte(parameterIndex, state.getCode());
  }
  
  
  byte[] getSystemComponentSignature(ResultSet rs, String columnName)
      throws SQLException
  {
    return rs.getBytes(columnName);
  }
  
  
  void setSystemComponentSignature(PreparedStatement pstmt, int parameterIndex,
      byte[] systemComponentSignature, boolean isInherited) throws SQLException
  {
    if (isInherited)
      pstmt.setBytes(parameterIndex, null);
    else
    {
      // A non-inherited null signature is stored as an empty array, while an inherited one is
      // stored as SQL NULL. This keeps the two cases separate in the database.
      if (systemComponentSignature == null)
        pstmt.setBytes(parameterIndex, new byte[0]);
      else
        pstmt.setBytes(parameterIndex, systemComponentSignature);
    }
  }
  
  
  List<String> getClassPath(ResultSet rs, String columnName)
      throws SQLException
  {
    String value = rs.getString(columnName);
    List<String> result;
    
    // A NULL or blank column gives an empty, modifiable list. Otherwise the value is split on
    // newlines, which reverses setClassPath. For example, "a.jar\nb.jar" becomes [a.jar, b.jar].
    if (value == null || value.trim().equals(""))
      result = new ArrayList<String>(0);
    else
    {
      String[] classPathElems = value.split("\\n");
      result = new ArrayList<String>(classPathElems.length);
      
      for (String classPathElem : classPathElems)
        result.add(classPathElem);
    }
    
    return result;
  }
  
  
  void setClassPath(PreparedStatement pstmt, int parameterIndex,
      List<String> classPath) throws SQLException
  {
    String value;
    // An empty classpath is stored as NULL, so on reading it comes back as an empty list rather
    // than null.
    if (classPath != null && classPath.size() > 0)
      value = StringTools.join("\n", classPath);
    else
      value = null;
    
    pstmt.setString(parameterIndex, value);
  }
  
  
  ExecutionControlProperties getECP(ResultSet rs, String columnName)
      throws SQLException
  {
    byte value = rs.getByte(columnName);
    
    if (rs.wasNull())
      return null;
    else
    {
      // The three flags are packed into bits 0 to 2. For example, a suspensible and closable ECP
      // is 0x01 | 0x04 = 5.
      boolean isSuspensible = (value & 0x01) != 0;
      boolean isResettable = (value & 0x02) != 0;
      boolean isClosable = (value & 0x04) != 0;
      
      return new ExecutionControlProperties(isSuspensible, isResettable, isClosable);
    }
  }
  
  
  void setECP(PreparedStatement pstmt, int parameterIndex,
      ExecutionControlProperties ecp) throws SQLException
  {
    if (ecp == null)
      pstmt.setNull(parameterIndex, Types.TINYINT);
    else
    {
      byte value = 0;
      
      if (ecp.isSuspensible()) value |= 0x01;
      if (ecp.isResettable()) value |= 0x02;
      if (ecp.isClosable()) value |= 0x04;
      
      pstmt.setByte(parameterIndex, value);
    }
  }
  
  
  StorageConfigurationDescription getConfigurationDescription(ResultSet rs,
      String columnName) throws SQLException, XMLFormatException, IOException
  {
    byte[] value = rs.getBytes(columnName);
    StorageConfigurationDescription result;
    
    if (value == null)
      result = null;
    else
      result = new ActivityModelXMLImport(getModelFactory()).getConfigurationDescription(value);
    
    return result;
  }
  
  
  void setConfigurationDescription(PreparedStatement pstmt, int parameterIndex,
      StorageConfigurationDescription configurationDescription)
          throws SQLException, IOException
  {
    byte[] value;
    
    // A description with no entries is stored as NULL, and it is read back as null, not as an
    // empty description.
    if (configurationDescription != null
        && configurationDescription.getEntries().size() > 0)
      value = new ActivityModelXMLExport().configurationDescriptionToBytes(configurationDescription);
    else
      value = null;
    
    pstmt.setBytes(parameterIndex, value);
  }
  
  
  StorageConfiguration getConfiguration(ResultSet rs, String columnName)
      throws SQLException, XMLFormatException, IOException
  {
    byte[] value = rs.getBytes(columnName);
    StorageConfiguration result;
    
    if (value == null)
      result = null;
    else
      result = new ActivityModelXMLImport(getModelFactory()).getConfiguration(value);
    
    return result;
  }
  
  
  void setConfiguration(PreparedStatement pstmt, int parameterIndex,
      StorageConfiguration configuration) throws SQLException, IOException
  {
    byte[] value;
    
    // A configuration with neither values nor fixed-for-children entries is stored as NULL and
    // comes back as null.
    if (configuration != null
        && (configuration.getValues().size() > 0 || configuration.getFixedForChildren().size() > 0))
      value = new ActivityModelXMLExport().configurationToBytes(configuration);
    else
      value = null;
    
    pstmt.setBytes(parameterIndex, value);
  }
  
  
  StorageActivityConfiguration getActivityConfiguration(ResultSet rs,
      String columnName) throws SQLException, XMLFormatException, IOException
  {
    byte[] value = rs.getBytes(columnName);
    StorageActivityConfiguration result;
    
    if (value == null)
      result = null;
    else
      result = new ActivityModelXMLImport(getModelFactory()).getActivityConfiguration(value);
    
    return result;
  }
  
  
  void setActivityConfiguration(PreparedStatement pstmt, int parameterIndex,
      StorageActivityConfiguration configuration)
          throws SQLException, IOException
  {
    byte[] value;
    
    // The configuration is stored only if at least one of its four collections is non-empty.
    // Otherwise NULL is stored, and it reads back as null.
    if (configuration != null
        && (configuration.getValues().size() > 0 || configuration.getFixedForChildren().size() > 0
            || configuration.getFromInputParameters().size() > 0
            || configuration.getFromProcessConfigurations().size() > 0))
      value = new ActivityModelXMLExport().activityConfigurationToBytes(configuration);
    else
      value = null;
    
    pstmt.setBytes(parameterIndex, value);
  }
  
  
  ClassLoaderUsage getClassLoaderUsage(ResultSet rs, String columnName)
      throws SQLException, DataConsistencyException
  {
    byte value = rs.getByte(columnName);
    ClassLoaderUsage ret;
    
    if (rs.wasNull())
      ret = null;
    else
    {
      ret = ClassLoaderUsage.valueOf(value);
      
      if (ret == null)
      {
        String msg = "The database contained an illegal value that could not be mapped to a ClassLoaderUsage: "
            + value;
        throw new DataConsistencyException(msg);
      }
    }
    
    return ret;
  }
  
  
  void setClassLoaderUsage(PreparedStatement pstmt, int parameterIndex,
      ClassLoaderUsage clu) throws SQLException
  {
    if (clu == null)
      pstmt.setNull(parameterIndex, Types.TINYINT);
    else
      pstmt.setByte(parameterIndex, clu.getCode());
  }
  
  
  ParameterChangePolicy getParameterChangePolicy(ResultSet rs, String columnName)
      throws SQLException, DataConsistencyException
  {
    byte value = rs.getByte(columnName);
    ParameterChangePolicy result;
    
    if (rs.wasNull())
      result = null;
    else
    {
      result = ParameterChangePolicy.valueOf(value);
      
      if (result == null)
      {
        String msg = "The database contained an illegal value that could not be mapped to an ParameterChangePolicy: "
            + value;
        throw new DataConsistencyException(msg);
      }
    }
    
    return result;
  }
  
  
  void setParameterChangePolicy(PreparedStatement pstmt, int parameterIndex,
      ParameterChangePolicy pcp) throws SQLException
  {
    if (pcp == null)
      pstmt.setNull(parameterIndex, Types.TINYINT);
    else
      pstmt.setByte(parameterIndex, pcp.getCode());
  }
  
  
  PluginDataContainer getPluginData(ResultSet rs)
      throws SQLException, XMLFormatException, IOException
  {
    byte[] value = rs.getBytes("pluginData");
    PluginDataContainer result;
    
    if (value == null)
      result = null;
    else
      result = new ActivityModelXMLImport(getModelFactory()).getPluginData(value);
    
    return result;
  }
  
  
  void setPluginData(PreparedStatement pstmt, int parameterIndex,
      PluginDataContainer pluginData) throws SQLException, IOException
  {
    byte[] value;
    
    // Plugin data with no supported plugins is stored as NULL.
    if (pluginData != null && pluginData.getSupportedPlugins().size() > 0)
      value = new ActivityModelXMLExport().pluginDataToBytes(pluginData);
    else
      value = null;
    
    pstmt.setBytes(parameterIndex, value);
  }
  
  
  Map<String, String> getUserAttributes(ResultSet rs)
      throws SQLException, XMLFormatException, IOException
  {
    byte[] value = rs.getBytes("userAttributes");
    Map<String, String> result;
    
    if (value == null)
      result = null;
    else
      result = new ActivityModelXMLImport(getModelFactory()).getUserAttributes(value);
    
    return result;
  }
  
  
  void setUserAttributes(PreparedStatement pstmt, int parameterIndex,
      Map<String, String> userAttributes) throws SQLException, IOException
  {
    byte[] value;
    
    // Empty user attributes are stored as NULL, so getUserAttributes returns null rather than an
    // empty map.
    if (userAttributes != null && userAttributes.size() > 0)
      value = new ActivityModelXMLExport().userAttributesToBytes(userAttributes);
    else
      value = null;
    
    pstmt.setBytes(parameterIndex, value);
  }
  
  
  /** Obtains the string with the specified column name (which is never
   * <code>null</code>).
   * 
   * @param rs
   *          the result set.
   * @param columnName
   *          the name of the column that provides the string.
   * 
   * @return the according string that is never <code>null</code>.
   * 
   * @throws SQLException
   */
  String getStringNN(ResultSet rs, String columnName)
      throws SQLException
  {
    // Both inherited and explicitly null strings become "" here, so callers of this method lose
    // the difference between them.
    String value = getString(rs, columnName);
    if (value == null) value = "";
    return value;
  }
  
  
  /** Obtains whether the specified string is <code>null</code> and also explicitly expected
   * to be <code>null</code> (e.g. not inherited). Inherited Strings can also be <code>null</code>,
   * but are not explicitly <code>null</code> due to their inheritance.
   * 
   * <br>
   * <br>
   * <em>NOTE: An empty string is NOT <code>null</code>.</em>
   * 
   * @param rs
   *          the result set.
   * @param columnName
   *          the name of the column that provides the string.
   * 
   * @return whether the according string is explicitly <code>null</code>.
   * 
   * @throws SQLException
   */
  boolean getStringExplicitNull(ResultSet rs, String columnName)
      throws SQLException
  {
    // This compares the raw column value against the marker, before any unescaping. That is the
    // only way to tell an explicit null apart from an inherited SQL NULL, because getString
    // returns null for both.
    String value = rs.getString(columnName);
    return STRING_NULL.equals(value);
  }
  
  
  String getString(ResultSet rs, String columnName)
      throws SQLException
  {
    // This reverses setString. SQL NULL (inherited) and STRING_NULL both come back as null.
    // STRING_EMPTY comes back as "". Anything else has its doubled '$' collapsed, so the order of
    // these checks matters: a marker must be recognised before the unescaping runs.
    String value = rs.getString(columnName);
    String result;
    
    if (value == null)
      result = null;
    else if (STRING_NULL.equals(value))
      result = null;
    else if (STRING_EMPTY.equals(value))
      result = "";
    else
      // adjust double escapes.
      result = value.replace("$$", "$");
    
    return result;
  }
  
  
  void setString(PreparedStatement pstmt, int parameterIndex, String string,
      boolean isInherited) throws SQLException
  {
    String value;
    if (isInherited)
      value = null;
    else if (string == null)
      value = STRING_NULL;
    else if ("".equals(string))
      value = STRING_EMPTY;
    else
      // escape in order to retrieve the intended values again.
      value = string.replace("$", "$$");
    
    // The marker and escape scheme keeps three states apart: SQL NULL means inherited, STRING_NULL
    // means explicitly null, STRING_EMPTY means the empty string. Every other value has each '$'
    // doubled, so no stored user text can equal a marker. For example, "a$b" is stored as "a$$b",
    // and getString turns it back into "a$b".
    pstmt.setString(parameterIndex, value);
  }
}
