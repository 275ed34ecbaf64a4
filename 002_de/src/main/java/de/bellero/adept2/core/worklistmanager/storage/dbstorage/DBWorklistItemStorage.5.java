package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UriTools;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Stores internal worklist items in a database.
 */
public class DBWorklistItemStorage implements WorklistItemStorage
{
  /** The logger for this class. */
  protected final Logger               logger;

  /** The transaction manager for transaction handling. */
  protected final ThreadTxManager      txMgr;

  /** Used for serializing the extended properties of the worklist item to XML. */
  private final WorklistModelXMLExport xmlExport;

  /** The main storage implementation for the Worklist Manager. */
  protected final DBWorklistManagerStorage worklistManagerStorage;

  /**
   * Creates the activity entry for internal worklist item in the database.
   * 
   * @param item
   *          the worklist item that will be created in the database
   * @param con
   *          the connection to the database
   * @throws DataSourceException
   *           if a storage problem occurs
   */
  protected void createActivityInDb(InternalWorklistItem item, ExtendedConnection con) throws DataSourceException
  {
    // The statement is closed through the transaction manager; close() returns the value assigned
    // back to stmt, so the later closeQuietly in finally handles both the normal and the failure
    // path.
    PreparedStatement stmt = null;
    try
    {
      // prepare serialized user attributes
      Document userAttributes = null;
      // The user attributes are serialized to an XML document only if there are any; when the map
      // is empty, parameter 15 gets null.
      Map< String, String > attributes = item.getActivityReference().getUserAttributes();
      if (attributes.size() > 0)
      {
        userAttributes = xmlExport.getDocumentForUserAttributes(attributes);
      }

      // create the activity reference for the item
      String activityReferenceType = item.getActivityReference().getActivityReferenceType();
      // Group references use their own insert statement, but the parameter-setting branches below
      // only handle the ADEPT2, LWP and TLP instance reference types; any other type, a group
      // reference included, ends in the DataSourceException below.
      if (activityReferenceType.equals("de.bellero.ActivityGroupReference"))
      {
        stmt = con.prepareStatement(SQLConstants.QUERY_INSERT_GROUPING_ITEM);
      }
      else
      {
        stmt = con.prepareStatement("INSERT INTO wl_act (instanceID_h, instanceID_l, instanceLogId_h, instanceLogId_l, "
                                    + "baseTemplateID_h, baseTemplateID_l, nodeID, iteration, executionManagerURIs, "
                                    + "runtimeManagerURIs, ebpType, isSuspensable, isResetable, isCloseable, "
                                    + "serializedUserAttributes, supportsViewOnly, executableComponentName, "
                                    + "idH, idL, guiContextID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                                    + "?, ?, ?, ?," + " ?, ?, ?, ?, ?, ?)");
      }

      // inject parameters for a concrete activity reference
      if (activityReferenceType.equals("de.bellero.ADEPT2ActivityReference")
          || activityReferenceType.equals("de.bellero.LWPActivityReference"))
      {
        // Both the ADEPT2 and the LWP reference types are handled as ADEPT2EBPReference; view-only
        // support is read only from ADEPT2ActivityReference and stays false otherwise.
        ADEPT2EBPReference reference = (ADEPT2EBPReference) item.getActivityReference();
        boolean viewOnlySupport = false;
        if (reference instanceof ADEPT2ActivityReference)
        {
          viewOnlySupport = ((ADEPT2ActivityReference) reference).supportsViewOnly();
        }
        // Each UUID is stored as two BIGINT columns, most significant bits first, then least
        // significant bits; the same split is used for every ID in this class.
        stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
        stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());
        if (reference.getInstanceLogId() != null)
        {
          stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
          stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
        }
        else
        {
          stmt.setNull(3, Types.BIGINT);
          stmt.setNull(4, Types.BIGINT);
        }
        stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
        stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());
        stmt.setInt(7, reference.getNodeID());
        stmt.setInt(8, reference.getNodeIteration());
        stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), logger));
        String runtimeManUriString = UriTools.getStringFromURIs(reference.getRuntimeManagerURIs(), logger);
        // A null URI string is written explicitly as a VARCHAR null.
        if (runtimeManUriString == null)
        {
          stmt.setNull(10, Types.VARCHAR);
        }
        else
        {
          stmt.setString(10, runtimeManUriString);
        }
        stmt.setByte(11, reference.getType().getCode());
        stmt.setBoolean(12, reference.getExecutionControlProperties().isSuspensible());
        stmt.setBoolean(13, reference.getExecutionControlProperties().isResettable());
        stmt.setBoolean(14, reference.getExecutionControlProperties().isClosable());
        DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);
        stmt.setBoolean(16, viewOnlySupport);
        if (reference.getExecutableComponentName() != null)
        {
          stmt.setString(17, reference.getExecutableComponentName());
        }
        else
        {
          stmt.setNull(17, Types.VARCHAR);
        }
        stmt.setLong(18, item.getID().getMostSignificantBits());
        stmt.setLong(19, item.getID().getLeastSignificantBits());
        stmt.setString(20, reference.getGUIContextID());
      }
      else if (activityReferenceType.equals("de.bellero.TLPInstanceReference"))
      {
        TLPInstanceReference reference = (TLPInstanceReference) item.getActivityReference();
        stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
        stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());
        if (reference.getInstanceLogId() != null)
        {
          stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
          stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
        }
        else
        {
          stmt.setNull(3, Types.BIGINT);
          stmt.setNull(4, Types.BIGINT);
        }
        stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
        stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());
        // A top-level process instance reference has no node, so node ID and iteration are both
        // stored as Integer.MIN_VALUE.
        stmt.setInt(7, Integer.MIN_VALUE);
        stmt.setInt(8, Integer.MIN_VALUE);
        stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), logger));
        stmt.setNull(10, Types.VARCHAR);
        stmt.setByte(11, EBPType.TLPI.getCode());
        stmt.setBoolean(12, false); // non-suspensible
        stmt.setBoolean(13, false); // non-resettable
        stmt.setBoolean(14, false); // non-closable
        DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);
        stmt.setBoolean(16, false); // non-viewOnlySupport
        // The executable component name is set to the fixed value "TLPI", matching the EBP type
        // written to parameter 11.
        stmt.setString(17, "TLPI");
        stmt.setLong(18, item.getID().getMostSignificantBits());
        stmt.setLong(19, item.getID().getLeastSignificantBits());
        stmt.setNull(20, Types.VARCHAR);
      }
      else
      {
        String msg = "Invalid data for the database. The storage implementation is not able to store the instance of "
                     + "the ActivityReference of an internal worklist item (ID: %s).";
        msg = String.format(msg, item.getID());
        throw new DataSourceException(msg);
      }

      // Parameters 1 to 20 must all be set before this point; every branch that reaches it sets
      // each of them.
      stmt.execute();

      // and finish the whole thing
      stmt = txMgr.close(stmt);
    }
    catch (SQLException ex)
    {
      // SQL errors are wrapped so callers only deal with DataSourceException.
      throw new DataSourceException(ex);
    }
    finally
    {
      txMgr.closeQuietly(stmt);
    }
  }

  /**
   * Creates the entries for the state dependent worklists of the given item in the database. Has no effect, if the
   * available state worklist IDs of the item are <code>null</code>.
   * 
   * @param item
   *          the worklist item, the state dependent worklists belongs to
   * @param con
   *          the connection to the database
   * @throws DataSourceException
   *           if a storage problem occurs
   */
  protected void createStateWorklistIdsInDb(InternalWorklistItem item, ExtendedConnection con) throws DataSourceException
  {
    PreparedStatement stmt = null;

    // A null set of state worklist IDs means the item has no state dependent worklists, so no rows
    // are written; an empty set prepares and runs an empty batch.
    if (item.getAvailableStateWorklistIDs() == null)
    {
      return;
    }

    try
    {
      stmt = con.prepareStatement("INSERT INTO wl_asw (idH, idL, itemID_h, itemID_l) VALUES (?, ?, ?, ?)");

      // add all entries
      for (UUID worklistID : item.getAvailableStateWorklistIDs())
      {
        stmt.setLong(1, worklistID.getMostSignificantBits());
        stmt.setLong(2, worklistID.getLeastSignificantBits());
        stmt.setLong(3, item.getID().getMostSignificantBits());
        stmt.setLong(4, item.getID().getLeastSignificantBits());
        // One row is written per state worklist ID, each tied to the same item ID.
        stmt.addBatch();
      }

      // submit the batch
      stmt.executeBatch();

      // and finish the whole thing
      stmt = txMgr.close(stmt);
    }
    catch (SQLException ex)
    {
      throw new DataSourceException(ex);
    }
    finally
    {
      txMgr.closeQuietly(stmt);
    }
  }

  /**
   * Creates the entries for the enquiry stack of the given item in the database. Does nothing, if the enquiry stack
   * is empty.
   * 
   * @param item
   *          the worklist item, the enquiry stack belongs to
   * @param con
   *          the connection to the database
   * @throws DataSourceException
   *           if a storage problem occurs
   */
  protected void createEnquiryStackInDb(InternalWorklistItem item, ExtendedConnection con) throws DataSourceException
  {
    // Returning early keeps both statements from being prepared when there is nothing to insert.
    if (item.getEnquiryStack().isEmpty())
    {
      return;
    }

    PreparedStatement stmt = null;
    PreparedStatement enqRecStmt = null;
    int seqNr = 0;

    try
    {
      stmt = con.prepareStatement("INSERT INTO wl_enq("
                                  + " originatorAgentID, originatorOrgPositionID, originatorAgentName, originatorOrgPositionName,"
                                  + " question, reply, hasReply, replierAgentID, replierOrgPositionID, replierAgentName, "
                                  + "replierOrgPositionName, seqNr, itemID_h, itemID_l) "
                                  + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      enqRecStmt = con.prepareStatement("INSERT INTO wl_haser ("
                                        + "itemID_h, itemID_l, seqNr, agentID, orgPositionID, agentName, orgPositionName) "
                                        + "VALUES (?, ?, ?, ?, ?, ?, ?)");

      // loop over all entries
      for (Enquiry enquiry : item.getEnquiryStack())
      {
        stmt.setLong(1, enquiry.getOriginator().getAgentID());
        stmt.setLong(2, enquiry.getOriginator().getOrgPositionID());
        stmt.setString(3, enquiry.getOriginator().getAgentUserName());
        stmt.setString(4, enquiry.getOriginator().getOrgPositionName());
        stmt.setString(5, enquiry.getQuestion());
        // Without a reply, hasReply is false, the replier IDs are 0 and the names are null, so the
        // replier columns always carry values even when there is no replier.
        if (enquiry.getReply() != null)
        {
          stmt.setString(6, enquiry.getReply());
          stmt.setBoolean(7, true);
          stmt.setLong(8, enquiry.getReplier().getAgentID());
          stmt.setLong(9, enquiry.getReplier().getOrgPositionID());
          stmt.setString(10, enquiry.getReplier().getAgentUserName());
          stmt.setString(11, enquiry.getReplier().getOrgPositionName());
        }
        else
        {
          stmt.setString(6, null);
          stmt.setBoolean(7, false);
          stmt.setLong(8, 0L);
          stmt.setLong(9, 0L);
          stmt.setString(10, null);
          stmt.setString(11, null);
        }
        stmt.setLong(12, seqNr);
        stmt.setLong(13, item.getID().getMostSignificantBits());
        stmt.setLong(14, item.getID().getLeastSignificantBits());
        stmt.addBatch();

        // also need to create all the enquiry recipients
        createEnquiryRecipientInDb(enquiry, seqNr++, item.getID(), enqRecStmt);
      }

      // submit the batch
      stmt.executeBatch();
      // The recipient batch runs after the enquiry batch, so recipient rows are inserted only once
      // their enquiry rows exist; a failure in either throws before any statement is closed
      // normally.
      enqRecStmt.executeBatch();

      // and finish the whole thing
      stmt = txMgr.close(stmt);
      enqRecStmt = txMgr.close(enqRecStmt);
    }
    catch (SQLException ex)
    {
      throw new DataSourceException(ex);
    }
    finally
    {
      txMgr.closeQuietly(stmt);
      txMgr.closeQuietly(enqRecStmt);
    }
  }

  /**
   * Adds the entries for the recipients of the given enquiry to the batch of the given statement. Does nothing, if
   * {@code enquiry.getRecipients()} is empty.
   * 
   * @param enquiry
   *          the {@link Enquiry}, the recipients belong to
   * @param seqNr
   *          the sequence number of the enquiry
   * @param itemID
   *          the ID of the {@link InternalWorklistItem}, to which this enquiry belongs
   * @param stmt
   *          the prepared statement (the caller has to prepare it)
   * @throws DataSourceException
   *           if a storage problem occurs
   */
  protected void createEnquiryRecipientInDb(Enquiry enquiry, int seqNr, UUID itemID, PreparedStatement stmt)
      throws DataSourceException
  {
    // The statement is only filled and added to the batch here; the caller prepares it, executes
    // the batch and closes it.
    if (enquiry.getRecipients().isEmpty())
    {
      return;
    }

    try
    {
      // loop over all recipients
      for (QualifiedAgent recipient : enquiry.getRecipients())
      {
        stmt.setLong(1, itemID.getMostSignificantBits());
        stmt.setLong(2, itemID.getLeastSignificantBits());
        // The seqNr links each recipient row to its enquiry row for the same item.
        stmt.setInt(3, seqNr);
        stmt.setLong(4, recipient.getAgentID());
        stmt.setLong(5, recipient.getOrgPositionID());
        stmt.setString(6, recipient.getAgentUserName());
        stmt.setString(7, recipient.getOrgPositionName());
        stmt.addBatch();
      }
    }
    catch (SQLException ex)
    {
      throw new DataSourceException(ex);
    }
  }

  /**
   * Creates the entries for the delegation history of the given item in the database. Does nothing, if the
   * delegation history is empty.
   * 
   * @param item
   *          the worklist item, the delegation history belongs to
   * @param con
   *          the connection to the database
   * @throws DataSourceException
   *           if a storage problem occurs
   */
  protected void createDelegationHistroyInDb(InternalWorklistItem item, ExtendedConnection con) throws DataSourceException
  {
    // Returning early avoids preparing statements when the history is empty.
    if (item.getDelegationHistory().isEmpty())
    {
      return;
    }

    PreparedStatement stmt = null;
    PreparedStatement delgRecStmt = null;
    int seqNr = 0;

    try
    {
      stmt = con.prepareStatement("INSERT INTO wl_del (delegatorAgentID, delegatorOrgPositionID, delegatorAgentName, "
                                  + "delegatorOrgPositionName, comment_, seqNr, itemID_h, itemID_l) "
                                  + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

      delgRecStmt = con.prepareStatement("INSERT INTO wl_hasdr ("
                                         + "itemID_h, itemID_l, seqNr, agentID, orgPositionID, agentName, orgPositionName) "
                                         + "VALUES (?, ?, ?, ?, ?, ?, ?)");
      for (WorklistItem.Delegation delegation : item.getDelegationHistory())
      {
        stmt.setLong(1, delegation.getDelegator().getAgentID());
        stmt.setLong(2, delegation.getDelegator().getOrgPositionID());
        stmt.setString(3, delegation.getDelegator().getAgentUserName());
        stmt.setString(4, delegation.getDelegator().getOrgPositionName());
        // An empty comment is stored as a single space rather than an empty string; a null comment
        // would throw a NullPointerException here.
        stmt.setString(5, (delegation.getComment().length() == 0) ? " " : delegation.getComment());
        stmt.setInt(6, seqNr);
        stmt.setLong(7, item.getID().getMostSignificantBits());
        stmt.setLong(8, item.getID().getLeastSignificantBits());
        stmt.addBatch();

        // also need to create all the delegations recipients
        createDelegationRecipientInDb(delegation, seqNr++, item.getID(), delgRecStmt);
      }

      // submit the batch
      stmt.executeBatch();
      // The recipient batch runs after the delegation batch, so recipient rows follow their
      // delegation rows.
      delgRecStmt.executeBatch();

      // and finish the whole thing
      stmt = txMgr.close(stmt);
      delgRecStmt = txMgr.close(delgRecStmt);
    }
    catch (SQLException ex)
    {
      throw new DataSourceException(ex);
    }
    finally
    {
      txMgr.closeQuietly(stmt);
      txMgr.closeQuietly(delgRecStmt);
    }
  }

  /**
   * Adds the entries for the recipients of the given delegation to the batch of the given statement. Does nothing, if
   * {@code delegation.getRecipients()} is empty.
   * 
   * @param delegation
   *          the {@link WorklistItem.Delegation}, the recipients belong to
   * @param seqNr
   *          the sequence number of the delegation
   * @param itemID
   *          the ID of the {@link InternalWorklistItem}, to which this delegation belongs
   * @param stmt
   *          the prepared statement (the caller has to prepare it)
   * @throws DataSourceException
   *           if a storage problem occurs
   */
  protected void createDelegationRecipientInDb(WorklistItem.Delegation delegation, int seqNr, UUID itemID,
                                               PreparedStatement stmt)
      throws DataSourceException
  {
    // The caller owns the statement; this method only adds rows to its batch.
    if (delegation.getRecipients().isEmpty())
    {
      return;
    }

    try
    {
      // loop over all recipients and add them to the batch
      for (QualifiedAgent recipient : delegation.getRecipients())
      {
        stmt.setLong(1, itemID.getMostSignificantBits());
        stmt.setLong(2, itemID.getLeastSignificantBits());
        stmt.setInt(3, seqNr);
        stmt.setLong(4, recipient.getAgentID());
        stmt.setLong(5, recipient.getOrgPositionID());
        stmt.setString(6, recipient.getAgentUserName());
        stmt.setString(7, recipient.getOrgPositionName());
        stmt.addBatch();
      }
    }
    catch (SQLException ex)
    {
      throw new DataSourceException(ex);
    }
  }

  /**
   * Updates the worklist item in the database. In batch processing mode the update statement is added to the batch
   * of the worklist manager storage instead of being executed directly.
   * 
   * @param worklistItem
   *          the worklist item that will be updated in the database
   * @param con
   *          the connection to the database
   * @throws DataSourceException
   *           if a storage problem occurs
   */
  protected void updateWorklistItemInDb(InternalWorklistItem worklistItem, ExtendedConnection con) throws DataSourceException
  {
    // check, if we want batch processing
    boolean batchProc = worklistManagerStorage.batchProcessing();

    PreparedStatement stmt = null;
    try
    {
      // prepare all relevant data

      // user attributes
      Document userAttributes = null;
      Map< String, String > attributes = worklistItem.getUserAttributes();
      if (attributes.size() > 0)
      {
        userAttributes = xmlExport.getDocumentForUserAttributes(attributes);
      }

      // supported plugins
      Document supportedPlugins = null;
      // Supported plugins and plugin data are serialized only when non-empty; otherwise their blob
      // columns are set to null.
      Map< String, Set< String >> plugins = worklistItem.getSupportedPlugins();
      if (plugins.size() > 0)
      {
        supportedPlugins = xmlExport.getDocumentForSupportedPlugins(plugins);
      }

      // plugin data
      Document pluginData = null;
      Map< String, PluginData > pluginDatas = worklistItem.getPluginDatas();
      if (pluginDatas.size() > 0)
      {
        pluginData = xmlExport.getDocumentForPluginDatas(pluginDatas);
      }

      // in case, the item is assigned, prepare the assignment entry
      long assignedAgentID = 0L;
      long assignedOrgPosID = 0L;
      String assignedAgentName = null;
      String assignedOrgPosName = null;
      QualifiedAgent assignedAgent = worklistItem.getAssignedAgent();
      if (assignedAgent != null)
      {
        assignedAgentID = assignedAgent.getAgentID();
        assignedOrgPosID = assignedAgent.getOrgPositionID();
        assignedAgentName = assignedAgent.getAgentUserName();
        assignedOrgPosName = assignedAgent.getOrgPositionName();
      }

      // create the item entry for the item
      stmt = con.prepareStatement("UPDATE wl_iwli SET title = ?, description = ?, iconIDH = ?, iconIDL = ?, "
                                  + "processType = ?, processTemplateVersion = ?, processTemplateName = ?, processInstanceName = ?, "
                                  + "state = ?, suppressed = ?, priority = ?, complexity = ?, activationDate = ?, "
                                  + "assignmentDate = ?, escalationDate = ?, dueDate = ?, assignedAgentID = ?, "
                                  + "assignedOrgPositionID = ?, assignedAgentName = ?, assignedOrgPositionName = ?, "
                                  + "currentEscalationLevel = ?, currentDelegationLevel = ?, "
                                  + "serializedUserAttributes = ?, staffAssignmentRule = ?, "
                                  + "escalationHandlingProcedureID = ?, distribHandlingProcedureID = ?, "
                                  + "delegationHandlingProcedureID = ?, availableStateDelegationIndex = ?, "
                                  + "parameterDataContext = ?, activityType = ?, supportedPlugins = ?, pluginDatas = ?, "
                                  + "itemStored = ? WHERE idH = ? AND idL = ?");
      stmt.setString(1, worklistItem.getTitle());
      stmt.setString(2, worklistItem.getDescription());
      if (worklistItem.getIconID() != null)
      {
        stmt.setLong(3, worklistItem.getIconID().getMostSignificantBits());
        stmt.setLong(4, worklistItem.getIconID().getLeastSignificantBits());
      }
      else
      {
        stmt.setNull(3, Types.BIGINT);
        stmt.setNull(4, Types.BIGINT);
      }
      stmt.setString(5, worklistItem.getProcessType());
      stmt.setString(6, worklistItem.getProcessTemplateVersion());
      stmt.setString(7, worklistItem.getProcessTemplateName());
      stmt.setString(8, worklistItem.getProcessInstanceName());

      stmt.setString(9, worklistItem.getState().toString());
      stmt.setBoolean(10, worklistItem.isSuppressed());
      stmt.setInt(11, worklistItem.getPriority());
      stmt.setLong(12, worklistItem.getComplexity());
      stmt.setLong(13, worklistItem.getActivationDate());
      stmt.setLong(14, worklistItem.getAssignmentDate());
      stmt.setLong(15, worklistItem.getEscalationDate());
      stmt.setLong(16, worklistItem.getDueDate());
      // The assigned agent columns are null when there is no assignment, not 0.
      if (assignedAgent == null)
      {
        stmt.setNull(17, java.sql.Types.BIGINT);
        stmt.setNull(18, java.sql.Types.BIGINT);
      }
      else
      {
        stmt.setLong(17, assignedAgentID);
        stmt.setLong(18, assignedOrgPosID);
      }
      stmt.setString(19, assignedAgentName);
      stmt.setString(20, assignedOrgPosName);
      stmt.setInt(21, worklistItem.getCurrentEscalationLevel());
      stmt.setInt(22, worklistItem.getCurrentDelegationLevel());
      DBStorageTools.setStatementBlobParameter(stmt, 23, userAttributes);
      stmt.setString(24, worklistItem.getStaffAssignmentRule());

      // The handling procedure IDs are written as LONGVARCHAR nulls when absent.
      if (worklistItem.getEscalationHandlingProcedureID() != null)
      {
        stmt.setString(25, worklistItem.getEscalationHandlingProcedureID());
      }
      else
      {
        stmt.setNull(25, Types.LONGVARCHAR);
      }

      if (worklistItem.getDistributionHandlingProcedureID() != null)
      {
        stmt.setString(26, worklistItem.getDistributionHandlingProcedureID());
      }
      else
      {
        stmt.setNull(26, Types.LONGVARCHAR);
      }

      if (worklistItem.getDelegationHandlingProcedureID() != null)
      {
        stmt.setString(27, worklistItem.getDelegationHandlingProcedureID());
      }
      else
      {
        stmt.setNull(27, Types.LONGVARCHAR);
      }

      stmt.setInt(28, worklistItem.getAvailableStateDelegationIndex());
      // The parameter data context column is always cleared by this update.
      DBStorageTools.setStatementBlobParameter(stmt, 29, null);
      stmt.setString(30, worklistItem.getActivityReference().getActivityReferenceType());
      DBStorageTools.setStatementBlobParameter(stmt, 31, supportedPlugins);
      DBStorageTools.setStatementBlobParameter(stmt, 32, pluginData);
      // itemStored records whether the item has state dependent worklist IDs, meaning a non-null
      // set, which empty sets also count as.
      stmt.setBoolean(33, worklistItem.getAvailableStateWorklistIDs() != null);
      // The WHERE clause matches the item by its two-part ID; if no row matches, nothing is
      // updated and no error is raised.
      stmt.setLong(34, worklistItem.getID().getMostSignificantBits());
      stmt.setLong(35, worklistItem.getID().getLeastSignificantBits());

      // In batch mode the statement is handed to the worklist manager storage and must stay open
      // until that batch runs, so it is neither executed nor closed here; the finally block skips
      // closeQuietly for the same reason.
      if (batchProc)
      {
        worklistManagerStorage.addBatch(stmt);
      }
      else
      {
        stmt.execute();
        stmt = txMgr.close(stmt);
      }
    }
    catch (SQLException ex)
    {
      throw new DataSourceException(ex);
    }
    finally
    {
      // Closing here in batch mode would close a statement already queued in the worklist manager
      // storage's batch before it is executed.
      if (!batchProc)
      {
        txMgr.closeQuietly(stmt);
      }
    }
  }

}
