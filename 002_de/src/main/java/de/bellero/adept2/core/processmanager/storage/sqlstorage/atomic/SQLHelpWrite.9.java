package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.DataSourceException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Writes template status rows inside transactions obtained from the thread transaction manager.
 */
public class SQLHelpWrite {

   protected final Logger logger;

   protected final SQLConstants sqlConstants;

   protected final ThreadTxManager txMgr;

   // Writes a template status row, inserting it when absent and updating it otherwise.
   public void insertOrUpdateTemplateStatus(TemplateStatus templateStatus) throws DataSourceException {
      logger.finer("SQLHelpWrite.insertOrUpdateTemplateStatus() entry");

      ExtendedConnection con = null;
      PreparedStatement stmt = null;
      try {
         // The existence check and the write share one transaction, so both see the same
         // connection state.
         con = txMgr.startTransaction(false);
         try {
            // -5 is java.sql.Types.BIGINT
            boolean insert = !entryExists(con, sqlConstants.TABLE_TEMPLATESTATUS, SQLConstants.COL_TEMPLATESTATUS_PK, new SQLHelp.ParameterList(new int[] {-5, -5}, new Object[] {templateStatus.getTemplateID().getMostSignificantBits(), templateStatus.getTemplateID().getLeastSignificantBits()}));
            if (insert) {
               stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATESTATUS, SQLConstants.COL_TEMPLATESTATUS_ALL));
            }
            else {
               stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATESTATUS, SQLConstants.COL_TEMPLATESTATUS_ALL, SQLConstants.COL_TEMPLATESTATUS_PK));
            }

            // Parameters 1-24 follow the column order of COL_TEMPLATESTATUS_ALL in both the INSERT
            // and the UPDATE, so any reordering of that constant must be mirrored here.
            stmt.setLong(1, templateStatus.getTemplateID().getMostSignificantBits());
            stmt.setLong(2, templateStatus.getTemplateID().getLeastSignificantBits());
            stmt.setLong(3, templateStatus.getBuildtimeState().getCode());
            stmt.setLong(4, templateStatus.getUsageAsSubprocess().getCode());
            stmt.setBoolean(5, templateStatus.isTopLevelUsable());
            stmt.setBoolean(6, templateStatus.isDerivable());
            stmt.setString(7, templateStatus.getDerivableComment());
            stmt.setBoolean(8, templateStatus.isOutdated(false));
            stmt.setBoolean(9, templateStatus.isOutdated(true));
            stmt.setBoolean(10, templateStatus.isInstantiable(false));
            stmt.setBoolean(11, templateStatus.isInstantiable(true));
            stmt.setBoolean(12, templateStatus.areInstancesMigratableTo(false));
            stmt.setBoolean(13, templateStatus.areInstancesMigratableTo(true));
            stmt.setBoolean(14, templateStatus.areInstancesChangeable(false));
            stmt.setBoolean(15, templateStatus.areInstancesChangeable(true));
            stmt.setString(16, templateStatus.getOutdatedComment(false));
            stmt.setString(17, templateStatus.getOutdatedComment(true));
            stmt.setString(18, templateStatus.getInstantiableComment(false));
            stmt.setString(19, templateStatus.getInstantiableComment(true));
            stmt.setString(20, templateStatus.getInstancesMigratableToComment(false));
            stmt.setString(21, templateStatus.getInstancesMigratableToComment(true));
            stmt.setString(22, templateStatus.getInstancesChangeableComment(false));
            stmt.setString(23, templateStatus.getInstancesChangeableComment(true));
            stmt.setString(24, templateStatus.getStarterRule());

            // The UPDATE's WHERE clause comes after the 24 SET columns, so the key is bound again
            // at 25 and 26; the INSERT has no such parameters.
            if (!insert) {
               stmt.setLong(25, templateStatus.getTemplateID().getMostSignificantBits());
               stmt.setLong(26, templateStatus.getTemplateID().getLeastSignificantBits());
            }

            stmt.execute();

            // A zero count means no row was written, for example when the row was removed between
            // the existence check and the update. The exception leaves the transaction unfinished.
            if (stmt.getUpdateCount() == 0) {
               String msg = String.format("%s of template status %s failed.", (insert ? "Insert" : "Update"), templateStatus.getTemplateID());
               throw new DataSourceException(msg);
            }
            // The transaction is finished only after a row count is confirmed, while
            // closeTransaction runs on every path, including failures.
            txMgr.finishTransaction(stmt);
         }
         finally {
            txMgr.closeTransaction(stmt);
         }
      }
      catch (SQLException e) {
         // SQL failures are wrapped so callers see only DataSourceException.
         throw new DataSourceException("SQLException", e);
      }
      logger.finer("SQLHelpWrite.insertOrUpdateTemplateStatus() exit");
   }

}
