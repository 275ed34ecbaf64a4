package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.core.worklistmanager.storage.WorklistItemStorage;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.TLPInstanceReference;
import de.bellero.adept2.model.worklistmodel.xml.WorklistModelXMLExport;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UriTools;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public class DBWorklistItemStorage implements WorklistItemStorage {

  protected final Logger logger;

  protected final ThreadTxManager txMgr;

  private final WorklistModelXMLExport xmlExport;

  /**
   * Reference to the worklistManagerStorage, such that a batch statement can be added to the batch insert in the worklistManagerStorage
   */
  protected final DBWorklistManagerStorage worklistManagerStorage;

  protected void updateActivityInDb(InternalWorklistItem item, ExtendedConnection con) throws DataSourceException {
    boolean batchProc = this.worklistManagerStorage.batchProcessing();
    PreparedStatement stmt = null;
    try {
      stmt =
          con.prepareStatement("UPDATE wl_act SET "
              + "instanceID_h = ?, instanceID_l = ?, instanceLogId_h = ?, instanceLogId_l = ?, "
              + "baseTemplateID_h = ?, baseTemplateID_l = ?, nodeID = ?, iteration = ?, "
              + "executionManagerURIs = ?, runtimeManagerURIs = ?, ebpType = ?, isSuspensable = ?, "
              + "isResetable = ?, isCloseable = ?, serializedUserAttributes = ?, "
              + "supportsViewOnly = ?, executableComponentName = ?, guiContextID = ? "
              + "WHERE idH = ? AND idL = ?");

      Map<String, String> attributes = item.getActivityReference().getUserAttributes();

      Document userAttributes = null;
      if (attributes.size() > 0)
        userAttributes = xmlExport.getDocumentForUserAttributes(attributes);

      String activityReferenceType = item.getActivityReference().getActivityReferenceType();

      if (activityReferenceType.equals("de.bellero.ADEPT2ActivityReference") || activityReferenceType.equals("de.bellero.LWPActivityReference")) {
        ADEPT2EBPReference reference = (ADEPT2EBPReference) item.getActivityReference();

        boolean viewSupportOnly = false;
        if (reference instanceof ADEPT2ActivityReference)
          viewSupportOnly = ((ADEPT2ActivityReference) reference).supportsViewOnly();

        stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
        stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());
        if (reference.getInstanceLogId() != null) {
          stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
          stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
        }
        else {
          stmt.setNull(3, Types.BIGINT);
          stmt.setNull(4, Types.BIGINT);
        }
        stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
        stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());
        stmt.setInt(7, reference.getNodeID());
        stmt.setInt(8, reference.getNodeIteration());
        stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), this.logger));

        String runtimeManUriString = UriTools.getStringFromURIs(reference.getRuntimeManagerURIs(), this.logger);
        if (runtimeManUriString == null)
          stmt.setNull(10, Types.VARCHAR);
        else
          stmt.setString(10, runtimeManUriString);

        stmt.setByte(11, reference.getType().getCode());
        stmt.setBoolean(12, reference.getExecutionControlProperties().isSuspensible());
        stmt.setBoolean(13, reference.getExecutionControlProperties().isResettable());
        stmt.setBoolean(14, reference.getExecutionControlProperties().isClosable());
        DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);
        stmt.setBoolean(16, viewSupportOnly);

        if (reference.getExecutableComponentName() != null)
          stmt.setString(17, reference.getExecutableComponentName());
        else
          stmt.setNull(17, Types.VARCHAR);

        stmt.setString(18, reference.getGUIContextID());

        stmt.setLong(19, item.getID().getMostSignificantBits());
        stmt.setLong(20, item.getID().getLeastSignificantBits());
      }
      else if (activityReferenceType.equals("de.bellero.TLPInstanceReference")) {
        TLPInstanceReference reference = (TLPInstanceReference) item.getActivityReference();

        stmt.setLong(1, reference.getInstanceID().getMostSignificantBits());
        stmt.setLong(2, reference.getInstanceID().getLeastSignificantBits());
        if (reference.getInstanceLogId() != null) {
          stmt.setLong(3, reference.getInstanceLogId().getMostSignificantBits());
          stmt.setLong(4, reference.getInstanceLogId().getLeastSignificantBits());
        }
        else {
          stmt.setNull(3, Types.BIGINT);
          stmt.setNull(4, Types.BIGINT);
        }
        stmt.setLong(5, reference.getBaseTemplateID().getMostSignificantBits());
        stmt.setLong(6, reference.getBaseTemplateID().getLeastSignificantBits());
        stmt.setInt(7, Integer.MIN_VALUE);
        stmt.setInt(8, Integer.MIN_VALUE);
        stmt.setString(9, UriTools.getStringFromURIs(reference.getExecutionManagerURIs(), this.logger));
        stmt.setNull(10, Types.VARCHAR);
        stmt.setInt(11, EBPType.TLPI.getCode());
        stmt.setBoolean(12, false);
        stmt.setBoolean(13, false);
        stmt.setBoolean(14, false);
        DBStorageTools.setStatementBlobParameter(stmt, 15, userAttributes);
        stmt.setBoolean(16, false);
        stmt.setString(17, "TLPI");
        stmt.setNull(18, Types.VARCHAR);
        stmt.setLong(19, item.getID().getMostSignificantBits());
        stmt.setLong(20, item.getID().getLeastSignificantBits());
      }
      else {
        String msg = "Invalid data for the database. The storage implementation is not able to update the instance of the Activityreference of an internal worklist item (ID: %s).";
        msg = String.format(msg, item.getID());
        throw new DataSourceException(msg);
      }

      if (batchProc)
        this.worklistManagerStorage.addBatch(stmt);
      else {
        stmt.execute();
        stmt = this.txMgr.close(stmt);
      }
    }
    catch (SQLException ex) {
      throw new DataSourceException(ex);
    }
    finally {
      if (!batchProc)
        this.txMgr.closeQuietly(stmt);
    }
  }

  protected void updateSubstitutionOriginatorsInDb(InternalWorklistItem item, Set<UUID> changed, ExtendedConnection con)
      throws DataSourceException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // Find out which originator set were added and which were removed in the item
      Set<UUID> currentDB = new HashSet<UUID>();
      Collection<UUID> currentMem = Arrays.asList(item.getWorklistIDs());

      stmt =
          con.prepareStatement("SELECT worklistID_h,worklistID_l FROM wl_iwlsi " +
              "WHERE itemID_h = ? AND itemID_l = ?");
      stmt.setFetchSize(500);
      stmt.setLong(1, item.getID().getMostSignificantBits());
      stmt.setLong(2, item.getID().getLeastSignificantBits());
      rs = stmt.executeQuery();
      while (rs.next())
        currentDB.add(new UUID(rs.getLong(1), rs.getLong(2)));
      rs = this.txMgr.close(rs);
      stmt = this.txMgr.close(stmt);

      Set<UUID> added = new HashSet<UUID>(currentMem);
      added.removeAll(currentDB);
      changed.removeAll(added);

      Set<UUID> removed = new HashSet<UUID>(currentDB);
      removed.removeAll(currentMem);
      changed.removeAll(removed);

      // Update the changed entries first
      createOrUpdateSubstitutionOriginatorsInDb(false, item, ArrayTools.toArray(changed, UUID.class), con);

      // Remove entries for worklists the item no longer has
      stmt =
          con.prepareStatement("DELETE FROM wl_iwlsi WHERE itemID_h = ? AND itemID_l = ? AND "
              + "worklistID_h = ? AND worklistID_l=?");
      stmt.setLong(1, item.getID().getMostSignificantBits());
      stmt.setLong(2, item.getID().getLeastSignificantBits());
      for (UUID worklistID : removed) {
        stmt.setLong(3, worklistID.getMostSignificantBits());
        stmt.setLong(4, worklistID.getLeastSignificantBits());
        stmt.addBatch();
      }
      stmt.executeBatch();
      stmt = this.txMgr.close(stmt);

      // Add any substitution originator that has been added
      createOrUpdateSubstitutionOriginatorsInDb(true, item, ArrayTools.toArray(added, UUID.class), con);
    }
    catch (SQLException ex) {
      throw new DataSourceException(ex);
    }
    finally {
      this.txMgr.closeQuietly(rs, stmt);
    }
  }

  protected void createOrUpdateSubstitutionOriginatorsInDb(boolean create, InternalWorklistItem item, UUID[] worklistIDs, ExtendedConnection eCon)
      throws DataSourceException {
    PreparedStatement itemStmt = null;
    PreparedStatement insertSoStmt = null;
    PreparedStatement deleteSoStmt = null;
    ResultSet rs = null;
    try {
      if (worklistIDs == null)
        worklistIDs = item.getWorklistIds(true);

      UUID itemID = item.getID();
      long itemID_h = itemID.getMostSignificantBits();
      long itemID_l = itemID.getLeastSignificantBits();

      if (create) {
        itemStmt = eCon.prepareStatement("INSERT INTO wl_iwlsi (ID_, worklistID_h, worklistID_l, itemID_h, itemID_l) VALUES (?, ?, ?, ?, ?)");
        insertSoStmt = eCon.prepareStatement("INSERT INTO wl_iwlso (iwlsiID, absentAgentID, absentOrgPositionID, absentAgentName, absentOrgPositionName) VALUES (?, ?, ?, ?, ?)");
        for (UUID worklistID : worklistIDs) {
          Set<QualifiedAgent> originators = item.getSubstitutionFrom(worklistID);
          // Skip worklists without originators
          if (null == originators || 0 == originators.size())
            continue;
          long worklistID_h = worklistID.getMostSignificantBits();
          long worklistID_l = worklistID.getLeastSignificantBits();

          long nextID = eCon.nextID("WL_IwlsiID");
          itemStmt.setLong(1, nextID);
          itemStmt.setLong(2, worklistID_h);
          itemStmt.setLong(3, worklistID_l);
          itemStmt.setLong(4, itemID_h);
          itemStmt.setLong(5, itemID_l);
          itemStmt.addBatch();

          for (QualifiedAgent qa : originators) {
            insertSoStmt.setLong(1, nextID);
            insertSoStmt.setLong(2, qa.getAgentID());
            insertSoStmt.setLong(3, qa.getOrgPositionID());
            insertSoStmt.setString(4, qa.getAgentUserName());
            insertSoStmt.setString(5, qa.getOrgPositionName());
            insertSoStmt.addBatch();
          }
        }
        itemStmt.executeBatch();
      }
      else {
        insertSoStmt = eCon.prepareStatement("INSERT INTO wl_iwlso (iwlsiID, absentAgentID, absentOrgPositionID, absentAgentName, absentOrgPositionName) VALUES (?, ?, ?, ?, ?)");
        deleteSoStmt = eCon.prepareStatement("DELETE FROM wl_iwlso WHERE iwlsiID = ? AND absentAgentID = ? AND absentOrgPositionID = ?");

        for (UUID worklistID : worklistIDs) {
          Set<QualifiedAgent> memoryOriginators = item.getSubstitutionFrom(worklistID);
          long worklistID_h = worklistID.getMostSignificantBits();
          long worklistID_l = worklistID.getLeastSignificantBits();

          // if there are originators in memory, we need to add and if necessary delete entries
          if (null != memoryOriginators && 0 < memoryOriginators.size()) {
            // get all original originators from db
            Set<QualifiedAgent> dbOriginators = new HashSet<QualifiedAgent>();
            itemStmt =
                eCon
                    .prepareStatement("SELECT * FROM wl_iwlso ORIG JOIN wl_iwlsi ITEMS ON ORIG.iwlsiID = ITEMS.ID_ WHERE ITEMS.itemID_h = ? AND ITEMS.itemID_l = ? AND ITEMS.worklistID_h = ? AND ITEMS.worklistID_l = ?");

            itemStmt.setLong(1, itemID_h);
            itemStmt.setLong(2, itemID_l);
            itemStmt.setLong(3, worklistID_h);
            itemStmt.setLong(4, worklistID_l);

            long ID_ = 0;
            rs = itemStmt.executeQuery();
            while (rs.next()) {
              ID_ = rs.getLong("iwlsiID");
              long agentID = rs.getLong("absentAgentID");
              long orgPositionID = rs.getLong("absentOrgPositionID");
              String agentName = rs.getString("absentAgentName");
              String orgPositionName = rs.getString("absentOrgPositionName");
              QualifiedAgent qa = QualifiedAgent.create(agentID, agentName, orgPositionID, orgPositionName);
              dbOriginators.add(qa);
            }
            // now we need to compare the sets and add the new entries to db, and also delete the removed ones
            Set<QualifiedAgent> added = new HashSet<QualifiedAgent>(memoryOriginators);
            added.removeAll(dbOriginators);
            Set<QualifiedAgent> removed = new HashSet<QualifiedAgent>(dbOriginators);
            removed.removeAll(memoryOriginators);
            for (QualifiedAgent qa : added) {
              insertSoStmt.setLong(1, ID_);
              insertSoStmt.setLong(2, qa.getAgentID());
              insertSoStmt.setLong(3, qa.getOrgPositionID());
              insertSoStmt.setString(4, qa.getAgentUserName());
              insertSoStmt.setString(5, qa.getOrgPositionName());
              insertSoStmt.addBatch();
            }
            for (QualifiedAgent qa : removed) {
              deleteSoStmt.setLong(1, ID_);
              deleteSoStmt.setLong(2, qa.getAgentID());
              deleteSoStmt.setLong(3, qa.getOrgPositionID());
              deleteSoStmt.addBatch();
            }
            deleteSoStmt.executeBatch();
          }
          // If not delete entry for worklist id
          else {
            itemStmt =
                eCon.prepareStatement("DELETE FROM wl_iwlsi WHERE itemID_h = ? AND itemID_l = ? AND " + "worklistID_h = ? AND worklistID_l=?");
            itemStmt.setLong(1, itemID_h);
            itemStmt.setLong(2, itemID_l);
            itemStmt.setLong(3, worklistID_h);
            itemStmt.setLong(4, worklistID_l);
            itemStmt.execute();
            itemStmt = this.txMgr.close(itemStmt);
          }
        }
        itemStmt = this.txMgr.close(itemStmt);
        rs = this.txMgr.close(rs);
      }

      insertSoStmt.executeBatch();
      rs = this.txMgr.close(rs);
      itemStmt = this.txMgr.close(itemStmt);
      insertSoStmt = this.txMgr.close(insertSoStmt);
      deleteSoStmt = this.txMgr.close(deleteSoStmt);
    }
    catch (SQLException ex) {
      throw new DataSourceException(ex);
    }
    finally {
      this.txMgr.closeQuietly(rs);
      this.txMgr.closeQuietly(itemStmt);
      this.txMgr.closeQuietly(insertSoStmt);
      this.txMgr.closeQuietly(deleteSoStmt);
    }
  }

  protected void updateIndividualSettingsInDb(InternalWorklistItem item, Set<UUID> changed, ExtendedConnection con)
      throws DataSourceException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // Find out which individual worklist settings were added and which were removed in the item
      Set<UUID> currentDB = new HashSet<UUID>();
      Collection<UUID> currentMem = Arrays.asList(item.getWorklistIDs());

      stmt =
          con.prepareStatement("SELECT worklistID_h,worklistID_l FROM wl_iwlis " +
              "WHERE itemID_h = ? AND itemID_l = ?");
      stmt.setFetchSize(500);
      stmt.setLong(1, item.getID().getMostSignificantBits());
      stmt.setLong(2, item.getID().getLeastSignificantBits());
      rs = stmt.executeQuery();
      while (rs.next()) {
        currentDB.add(new UUID(rs.getLong(1), rs.getLong(2)));
      }
      rs = this.txMgr.close(rs);
      stmt = this.txMgr.close(stmt);

      Set<UUID> added = new HashSet<UUID>(currentMem);
      added.removeAll(currentDB);
      changed.removeAll(added);

      Set<UUID> removed = new HashSet<UUID>(currentDB);
      removed.removeAll(currentMem);
      changed.removeAll(removed);

      // Update the changed entries first
      createOrUpdateIndividualSettingsInDb(false, item, ArrayTools.toArray(changed, UUID.class), con);

      // Remove any individual settings which have been removed
      stmt =
          con.prepareStatement("DELETE FROM wl_iwlis WHERE itemID_h = ? AND itemID_l = ? AND "
              + "worklistID_h = ? AND worklistID_l=?");
      stmt.setLong(1, item.getID().getMostSignificantBits());
      stmt.setLong(2, item.getID().getLeastSignificantBits());
      for (UUID worklistID : removed) {
        stmt.setLong(3, worklistID.getMostSignificantBits());
        stmt.setLong(4, worklistID.getLeastSignificantBits());
        stmt.addBatch();
      }
      stmt.executeBatch();
      stmt = this.txMgr.close(stmt);

      // Add any individual settings that have been added
      createOrUpdateIndividualSettingsInDb(true, item, ArrayTools.toArray(added, UUID.class), con);
    }
    catch (SQLException ex) {
      throw new DataSourceException(ex);
    }
    finally {
      this.txMgr.closeQuietly(rs, stmt);
    }
  }

  protected void createOrUpdateIndividualSettingsInDb(boolean create, InternalWorklistItem item, UUID[] worklistIDs, ExtendedConnection con)
      throws DataSourceException {
    PreparedStatement stmt = null;
    try {
      if (create)
        stmt =
            con.prepareStatement("INSERT INTO wl_iwlis (isEmpty, title, description, priority, "
                + "dueDate, dueDateEscalationID, resubmissionDate, escalationDate, serializedUserAttributes, "
                + "supportedPlugins, pluginDatas, "
                + "worklistID_h, worklistID_l, itemID_h, itemID_l) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      else
        stmt =
            con.prepareStatement("UPDATE wl_iwlis SET isEmpty=?, title=?, description=?, "
                + "priority=?, dueDate=?, dueDateEscalationID=?, resubmissionDate=?, "
                + "escalationDate=?, serializedUserAttributes=?, "
                + "supportedPlugins=?, pluginDatas=? "
                + "WHERE worklistID_h=? AND worklistID_l=? "
                + "AND itemID_h=? AND itemID_l=?");

      if (worklistIDs == null)
        worklistIDs = item.getWorklistIds(true);

      for (UUID worklistID : worklistIDs) {
        IndividualWorklistItemSettings setting = null;
        Document userAttributes = null;
        Document supportedPlugins = null;
        Document pluginData = null;

        long individualDueDate = 0;
        long individualEscalationDate = 0;
        String individualDueDateEscalationId = null;
        int individualPriority = 0;
        long resubmissionDate = 0;
        boolean hasSettings = item.hasIndividualWorklistItemSettings(worklistID);
        if (hasSettings) {
          setting = item.getIndividualWorklistItemSettings(worklistID);
          individualDueDate = setting.getIndividualDueDate();
          individualEscalationDate = setting.getIndividualEscalationDate();
          individualDueDateEscalationId = setting.getIndividualEscalationHandlingProcedureID();
          individualPriority = setting.getIndividualPriority();
          resubmissionDate = setting.getResubmissionDate();

          Map<String, String> attributes = setting.getUserAttributes();
          if (attributes.size() > 0)
            userAttributes = this.xmlExport.getDocumentForUserAttributes(attributes);

          Map<String, Set<String>> plugins = setting.getSupportedPlugins();
          if (plugins.size() > 0)
            supportedPlugins = this.xmlExport.getDocumentForSupportedPlugins(plugins);

          Map<String, PluginData> pluginDatas = setting.getPluginDatas();
          if (pluginDatas.size() > 0)
            pluginData = this.xmlExport.getDocumentForPluginDatas(pluginDatas);
        }

        stmt.setBoolean(1, !hasSettings);
        if (setting != null && setting.getIndividualTitle() != null)
          stmt.setString(2, setting.getIndividualTitle());
        else
          stmt.setNull(2, Types.LONGVARCHAR);
        if (setting != null && setting.getIndividualDescription() != null)
          stmt.setString(3, setting.getIndividualDescription());
        else
          stmt.setNull(3, Types.LONGVARCHAR);
        stmt.setInt(4, individualPriority);
        stmt.setLong(5, individualDueDate);
        if (individualDueDateEscalationId != null)
          stmt.setString(6, individualDueDateEscalationId);
        else
          stmt.setNull(6, Types.LONGVARCHAR);
        stmt.setLong(7, resubmissionDate);
        stmt.setLong(8, individualEscalationDate);
        DBStorageTools.setStatementBlobParameter(stmt, 9, userAttributes);
        DBStorageTools.setStatementBlobParameter(stmt, 10, supportedPlugins);
        DBStorageTools.setStatementBlobParameter(stmt, 11, pluginData);
        stmt.setLong(12, worklistID.getMostSignificantBits());
        stmt.setLong(13, worklistID.getLeastSignificantBits());
        stmt.setLong(14, item.getID().getMostSignificantBits());
        stmt.setLong(15, item.getID().getLeastSignificantBits());
        stmt.addBatch();
      }
      stmt.executeBatch();
      stmt = this.txMgr.close(stmt);
    }
    catch (SQLException ex) {
      throw new DataSourceException(ex);
    }
    finally {
      this.txMgr.closeQuietly(stmt);
    }
  }

}
