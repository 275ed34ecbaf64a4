package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp.ParameterList;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp.SimpleQueryGenerator;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Triple;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

public class SQLHelpWrite {

	protected final Logger logger;

	protected final SQLConstants sqlConstants;

	protected final SQLWriteConstants writeConstants;

	protected final ThreadTxManager txMgr;

	// Stores an activity and its configuration, decision statements, class paths and attribute
	// origins for a node of a template, by comparing stored rows with the current model and
	// inserting, updating or deleting rows in batches.
	public void insertOrUpdateActivity(Template template, Node node, ExecutableBusinessProcess ebp, Activity activity)
			throws DataSourceException {

		logger.finer("SQLHelpWrite.insertOrUpdateActivity() entry");
		ExtendedConnection con = null;
		PreparedStatement stmt = null, stmt2 = null;
		ResultSet rs = null;

		try {
			// All writes run in one transaction, which is finished only after the last delete. Any
			// SQLException is wrapped in a DataSourceException before finishTransaction is
			// reached.
			con = txMgr.startTransaction(false);
			try {

				// The activity row key is the node ID plus the two 64-bit halves of the template's
				// UUID. The same key prefix is used for every child table below.
				boolean insert = !entryExists(con, sqlConstants.TABLE_ACTIVITY, SQLConstants.COL_ACTIVITY_PK,
						new ParameterList(new int[] { Types.INTEGER, Types.BIGINT, Types.BIGINT },
								new Object[] { node.getID(), template.getID().getMostSignificantBits(),
										template.getID().getLeastSignificantBits() }));

				if (insert) {
					stmt = con.prepareStatement(
							SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_ACTIVITY,
									SQLConstants.COL_ACTIVITY_ALL));
				} else {
					stmt = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_ACTIVITY,
							SQLConstants.COL_ACTIVITY_ALL, SQLConstants.COL_ACTIVITY_PK));
				}

				stmt.setInt(1, node.getID()); // nodeID
				stmt.setLong(2, template.getID().getMostSignificantBits()); // Template Version ID
				stmt.setLong(3, template.getID().getLeastSignificantBits()); // Template Version ID

				stmt.setLong(4, activity.getID().getMostSignificantBits());
				stmt.setLong(5, activity.getID().getLeastSignificantBits());
				stmt.setString(6, activity.getActivityName());
				stmt.setString(7, activity.getConfigurationName());
				stmt.setString(8, activity.getDescription());
				stmt.setString(9, activity.getExecutableComponentName());
				stmt.setString(10, activity.getGUIContextID());

				// A missing icon is stored as two NULL halves, never as a partial UUID.
				if (activity.getIconID() != null) {
					stmt.setLong(11, activity.getIconID().getMostSignificantBits());
					stmt.setLong(12, activity.getIconID().getLeastSignificantBits());
				} else {
					stmt.setNull(11, Types.BIGINT);
					stmt.setNull(12, Types.BIGINT);
				}

				stmt.setString(13, activity.getImplementationClass());
				boolean isDecisionActivity = (activity instanceof DecisionActivity);
				stmt.setBoolean(14, isDecisionActivity);
				stmt.setByte(15, activity.getClassLoaderUsage().getCode());
				stmt.setString(16, activity.getOperationName());
				stmt.setInt(17, activity.getParameterChangePolicy().getCode());
				stmt.setBoolean(18, activity.supportsTestExecution());
				stmt.setBoolean(19, activity.supportsViewOnly());
				stmt.setBytes(20, activity.getSystemComponent());

				// An update adds the key again after the 20 value columns, as the WHERE parameters
				// 21 to 23. An insert has only the 20 column parameters.
				if (!insert) {
					stmt.setInt(21, node.getID());
					stmt.setLong(22, template.getID().getMostSignificantBits());
					stmt.setLong(23, template.getID().getLeastSignificantBits());
				}

				stmt.execute();

				// A zero count means no row was written, for example if the row vanished between
				// the existence check and the update. The whole call then fails with a
				// DataSourceException.
				if (stmt.getUpdateCount() == 0) {
					String msg = String.format(
							"%s of Activity (ActivityTypeID: %s, ActivityTemplateVersionID: %s) of node %s of template (%s) failed.",
							insert ? "Insert" : "Update", activity.getExecutableComponentName(), activity.getID(),
							node.getID(),
							template.getID());
					throw new DataSourceException(msg);
				}

				// Each step closes its statements before the next one reuses stmt and stmt2. The
				// finally block then only has to release whatever is still open.
				stmt = txMgr.close(stmt);

				// Configuration
				// save for deletion
				Map<Integer, Set<String>> configurationsToDelete = new HashMap<Integer, Set<String>>();
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_EBP_CONFIGURATION,
						SQLConstants.COL_EBPCONFIGURATION_ID, SQLConstants.COL_EBPCONFIGURATION_PARENT_ID));
				stmt.setFetchSize(100);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();

				// Stored entry names are grouped by type code. Column 1 is assumed to be the type
				// and column 2 the entry name.
				while (rs.next()) {
					if (!configurationsToDelete.containsKey(rs.getInt(1))) {
						configurationsToDelete.put(rs.getInt(1), new HashSet<String>());
					}
					configurationsToDelete.get(rs.getInt(1)).add(SQLTools.getString(rs, 2));
				}

				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);

				// fill two maps with the data from the activity's configurations:
				// one for the values and one to determine the ones that are fixed.
				// Prepare getting the data that should be inserted or updated in batches.
				Map<Integer, Map<String, String>> confValues = new HashMap<Integer, Map<String, String>>();
				Map<Integer, Set<String>> fixedConfValues = new HashMap<Integer, Set<String>>();
				// model configuration
				for (String entry : activity.getConfiguration().getAllEntries()) {
					String value;
					int type;
					if (activity.getConfiguration().fromInputParameter(entry) != null) {
						value = activity.getConfiguration().fromInputParameter(entry);
						type = 2;
					} else if (activity.getConfiguration().fromProcessConfiguration(entry) != null) {
						value = activity.getConfiguration().fromProcessConfiguration(entry);
						type = 3;
					} else {
						value = activity.getConfiguration().getString(entry);
						type = 1;
					}
					if (!confValues.containsKey(type)) {
						confValues.put(type, new HashMap<String, String>());
					}
					confValues.get(type).put(entry, value);

					// An empty set is created even when nothing is fixed, so the lookup in the
					// batch loop below always finds a set for every type present in confValues.
					if (!fixedConfValues.containsKey(type)) {
						fixedConfValues.put(type, new HashSet<String>());
					}
					if (activity.getConfiguration().isFixed(entry)) {
						fixedConfValues.get(type).add(entry);
					}
				}

				// test configuration
				for (String entry : activity.getTestConfiguration().getAllEntries()) {
					String value;
					int type;
					if (activity.getTestConfiguration().fromInputParameter(entry) != null) {
						value = activity.getTestConfiguration().fromInputParameter(entry);
						type = 5;
					} else if (activity.getTestConfiguration().fromProcessConfiguration(entry) != null) {
						value = activity.getTestConfiguration().fromProcessConfiguration(entry);
						type = 6;
					} else {
						value = activity.getTestConfiguration().getString(entry);
						type = 4;
					}
					if (!confValues.containsKey(type)) {
						confValues.put(type, new HashMap<String, String>());
					}
					confValues.get(type).put(entry, value);

					if (!fixedConfValues.containsKey(type)) {
						fixedConfValues.put(type, new HashSet<String>());
					}
					if (activity.getTestConfiguration().isFixed(entry)) {
						fixedConfValues.get(type).add(entry);
					}
				}

				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_EBP_CONFIGURATION,
						SQLConstants.COL_EBPCONFIGURATION_ALL));
				stmt2 = con.prepareStatement(
						SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_EBP_CONFIGURATION,
								SQLConstants.COL_EBPCONFIGURATION_ALL, SQLConstants.COL_EBPCONFIGURATION_PK));
				// An entry that is still present is taken out of configurationsToDelete, so only
				// the entries the model no longer has are left for the delete batch below.
				for (Entry<Integer, Map<String, String>> entry : confValues.entrySet()) {
					for (Entry<String, String> data : entry.getValue().entrySet()) {
						if (configurationsToDelete.containsKey(entry.getKey())
								&& configurationsToDelete.get(entry.getKey()).contains(data.getKey())) {
							configurationsToDelete.get(entry.getKey()).remove(data.getKey());
						}
						// For each configuration entry, one existence query runs to choose between
						// inserting and updating. This costs one round trip per entry, on top of
						// the batching.
						boolean insertConf = !entryExists(con, sqlConstants.TABLE_EBP_CONFIGURATION,
								SQLConstants.COL_EBPCONFIGURATION_PK,
								new ParameterList(
										new int[] { Types.INTEGER, Types.BIGINT, Types.BIGINT, Types.INTEGER,
												Types.VARCHAR },
										new Object[] { node.getID(), template.getID().getMostSignificantBits(),
												template.getID().getLeastSignificantBits(), entry.getKey(),
												data.getKey() }));
						if (insertConf) {
							stmt.setInt(1, node.getID()); // nodeID
							stmt.setLong(2, template.getID().getMostSignificantBits()); // Template Version ID
							stmt.setLong(3, template.getID().getLeastSignificantBits()); // Template Version ID
							stmt.setInt(4, entry.getKey());
							stmt.setString(5, data.getKey());
							stmt.setString(6, data.getValue());
							stmt.setBoolean(7, fixedConfValues.get(entry.getKey()).contains(data.getKey()));
							stmt.addBatch();
						} else {
							stmt2.setInt(1, node.getID());
							stmt2.setLong(2, template.getID().getMostSignificantBits());
							stmt2.setLong(3, template.getID().getLeastSignificantBits());
							stmt2.setInt(4, entry.getKey());
							stmt2.setString(5, data.getKey());
							stmt2.setString(6, data.getValue());
							stmt2.setBoolean(7, fixedConfValues.get(entry.getKey()).contains(data.getKey()));
							stmt2.setInt(8, node.getID());
							stmt2.setLong(9, template.getID().getMostSignificantBits());
							stmt2.setLong(10, template.getID().getLeastSignificantBits());
							stmt2.setInt(11, entry.getKey());
							stmt2.setString(12, data.getKey());
							stmt2.addBatch();
						}
					}
				}
				// The insert batch runs before the update batch. Since they target different keys,
				// this order has no effect on the result.
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = txMgr.close(stmt2);
				// and cleanup old values
				stmt = con.prepareStatement(
						SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_EBP_CONFIGURATION,
								SQLConstants.COL_EBPCONFIGURATION_PK));
				for (Entry<Integer, Set<String>> entry : configurationsToDelete.entrySet()) {
					for (String dataKey : entry.getValue()) {
						stmt.setInt(1, node.getID());
						stmt.setLong(2, template.getID().getMostSignificantBits());
						stmt.setLong(3, template.getID().getLeastSignificantBits());
						stmt.setInt(4, entry.getKey());
						stmt.setString(5, dataKey);
						stmt.addBatch();
					}
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				// DecisionStatement
				// save for deletion
				Set<Long> decisionIDsToDelete = new HashSet<Long>();

				stmt = con.prepareStatement(
						SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT,
								SQLConstants.COL_DECISIONACTIVITYSTATEMENT_ID,
								SQLConstants.COL_DECISIONACTIVITYSTATEMENT_PARENT_ID));
				stmt.setFetchSize(100);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();

				while (rs.next()) {
					decisionIDsToDelete.add(rs.getLong(1));
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);

				if (isDecisionActivity) {
					// isDecisionActivity was taken from this same instanceof check, so this branch
					// cannot be reached while activity is unchanged.
					if (!(activity instanceof DecisionActivity)) {
						throw new RuntimeException("DecisionActivity expected, but was none.");
					}
					DecisionActivity decisionActivity = (DecisionActivity) activity;

					PreparedStatement selDecStmtPd = con
							.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_FIND_PLUGINS);
					selDecStmtPd.setFetchSize(50);
					PreparedStatement insDecStmtPd = con
							.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_INSERT_PLUGINS);
					PreparedStatement updDecStmtPd = con
							.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_UPDATE_PLUGINS);
					PreparedStatement delDecStmtPd = con.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_DEL_PLUGINS);

					PreparedStatement selDecStmtUa = con.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_FIND_UA);
					selDecStmtUa.setFetchSize(50);
					PreparedStatement insDecStmtUa = con.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_INSERT_UA);
					PreparedStatement updDecStmtUa = con.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_UPDATE_UA);
					PreparedStatement delDecStmtUa = con.prepareStatement(writeConstants.SQL_TPL_DEC_STATEMENT_DEL_UA);

					stmt = con.prepareStatement(
							SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT,
									SQLConstants.COL_DECISIONACTIVITYSTATEMENT_ALL));
					stmt2 = con.prepareStatement(
							SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT,
									SQLConstants.COL_DECISIONACTIVITYSTATEMENT_ALL,
									SQLConstants.COL_DECISIONACTIVITYSTATEMENT_PK));

					for (long decisionID : decisionActivity.getDecisionIDs()) {
						DecisionStatement decStmt = decisionActivity.getDecisionStatement(decisionID);
						// if decison statement not available in data base
						if (!decisionIDsToDelete.remove(decisionID)) {
							stmt.setInt(1, node.getID());
							stmt.setLong(2, template.getID().getMostSignificantBits());
							stmt.setLong(3, template.getID().getLeastSignificantBits());
							stmt.setLong(4, decisionID);
							stmt.setString(5, decStmt.getDecisionLabel());
							stmt.setString(6, decStmt.getDecisionStatement());
							stmt.setLong(7, decisionActivity.getEdgeCode(decisionID));
							stmt.addBatch();

						} else {
							stmt2.setInt(1, node.getID());
							stmt2.setLong(2, template.getID().getMostSignificantBits());
							stmt2.setLong(3, template.getID().getLeastSignificantBits());
							stmt2.setLong(4, decisionID);
							stmt2.setString(5, decStmt.getDecisionLabel());
							stmt2.setString(6, decStmt.getDecisionStatement());
							stmt2.setLong(7, decisionActivity.getEdgeCode(decisionID));

							stmt2.setInt(8, node.getID());
							stmt2.setLong(9, template.getID().getMostSignificantBits());
							stmt2.setLong(10, template.getID().getLeastSignificantBits());
							stmt2.setLong(11, decisionID);
							stmt2.addBatch();
						}

						// plugins
						selDecStmtPd.setLong(1, template.getID().getMostSignificantBits());
						selDecStmtPd.setLong(2, template.getID().getLeastSignificantBits());
						selDecStmtPd.setInt(3, node.getID());
						selDecStmtPd.setLong(4, decisionID);

						rs = selDecStmtPd.executeQuery();

						Set<Triple<String, String, String>> pluginsToDelete = new HashSet<Triple<String, String, String>>();
						while (rs.next()) {
							Triple<String, String, String> t = new Triple<String, String, String>(
									SQLTools.getString(rs, 1),
									SQLTools.getString(rs, 2),
									SQLTools.getString(rs, 3));
							pluginsToDelete.add(t);
						}
						rs = txMgr.close(rs);

						// A plugin without plugin data still gets a single row whose data key and
						// value are null. Because of that, the triple (pluginID, extension point,
						// null) matches a stored row of that shape, and the plugin is recorded
						// even when it has no data.
						for (Entry<String, Set<String>> pluginExtensionPoint : decStmt.getSupportedPlugins().entrySet()) {
							for (String pluginID : pluginExtensionPoint.getValue()) {
								PluginData data = decStmt.getPluginData(pluginID);
								Map<String, String> dataMap;
								if (data != null) {
									dataMap = data.getPluginData();
								} else {
									dataMap = new HashMap<String, String>();
									dataMap.put(null, null);
								}
								for (Entry<String, String> dataRow : dataMap.entrySet()) {
									Triple<String, String, String> t = new Triple<String, String, String>(
											pluginID,
											pluginExtensionPoint.getKey(), dataRow.getKey());
									// Removing the key from pluginsToDelete marks it as kept.
									// Whatever is still in the set after this loop is stale and is
									// deleted below for this decision ID.
									if (pluginsToDelete.remove(t)) {
										updDecStmtPd.setString(1, dataRow.getValue());

										updDecStmtPd.setLong(2, template.getID().getMostSignificantBits());
										updDecStmtPd.setLong(3, template.getID().getLeastSignificantBits());
										updDecStmtPd.setInt(4, node.getID());
										updDecStmtPd.setLong(5, decisionID);
										updDecStmtPd.setString(6, pluginID);
										updDecStmtPd.setString(7, pluginExtensionPoint.getKey());
										updDecStmtPd.setString(8, dataRow.getKey());
										updDecStmtPd.addBatch();
									} else {
										insDecStmtPd.setLong(1, template.getID().getMostSignificantBits());
										insDecStmtPd.setLong(2, template.getID().getLeastSignificantBits());
										insDecStmtPd.setInt(3, node.getID());
										insDecStmtPd.setLong(4, decisionID);
										insDecStmtPd.setString(5, pluginID);
										insDecStmtPd.setString(6, pluginExtensionPoint.getKey());
										insDecStmtPd.setString(7, dataRow.getKey());
										insDecStmtPd.setString(8, dataRow.getValue());
										insDecStmtPd.addBatch();
									}

								}
							}
						}
						for (Triple<String, String, String> pluginToDelete : pluginsToDelete) {
							delDecStmtPd.setLong(1, template.getID().getMostSignificantBits());
							delDecStmtPd.setLong(2, template.getID().getLeastSignificantBits());
							delDecStmtPd.setInt(3, node.getID());
							delDecStmtPd.setLong(4, decisionID);

							delDecStmtPd.setString(5, pluginToDelete.getFirst());
							delDecStmtPd.setString(6, pluginToDelete.getSecond());
							delDecStmtPd.setString(7, pluginToDelete.getThird());
							delDecStmtPd.addBatch();
						}

						// user attributes
						selDecStmtUa.setLong(1, template.getID().getMostSignificantBits());
						selDecStmtUa.setLong(2, template.getID().getLeastSignificantBits());
						selDecStmtUa.setInt(3, node.getID());
						selDecStmtUa.setLong(4, decisionID);

						rs = selDecStmtUa.executeQuery();

						Set<String> userAttributesToDelete = new HashSet<String>();
						while (rs.next()) {
							userAttributesToDelete.add(SQLTools.getString(rs, 1));
						}
						rs = txMgr.close(rs);

						for (Entry<String, String> ua : decStmt.getUserAttributes().entrySet()) {
							if (userAttributesToDelete.remove(ua.getKey())) {
								updDecStmtUa.setString(1, ua.getValue());
								updDecStmtUa.setLong(2, template.getID().getMostSignificantBits());
								updDecStmtUa.setLong(3, template.getID().getLeastSignificantBits());
								updDecStmtUa.setInt(4, node.getID());
								updDecStmtUa.setLong(5, decisionID);
								updDecStmtUa.setString(6, ua.getKey());
								updDecStmtUa.addBatch();
							} else {
								insDecStmtUa.setLong(1, template.getID().getMostSignificantBits());
								insDecStmtUa.setLong(2, template.getID().getLeastSignificantBits());
								insDecStmtUa.setInt(3, node.getID());
								insDecStmtUa.setLong(4, decisionID);
								insDecStmtUa.setString(5, ua.getKey());
								insDecStmtUa.setString(6, ua.getValue());
								insDecStmtUa.addBatch();
							}
						}

						for (String ua : userAttributesToDelete) {
							delDecStmtUa.setLong(1, template.getID().getMostSignificantBits());
							delDecStmtUa.setLong(2, template.getID().getLeastSignificantBits());
							delDecStmtUa.setInt(3, node.getID());
							delDecStmtUa.setLong(4, decisionID);
							delDecStmtUa.setString(5, ua);
							delDecStmtUa.addBatch();
						}
					}
					stmt.executeBatch();
					stmt = txMgr.close(stmt);
					stmt2.executeBatch();
					stmt2 = txMgr.close(stmt2);

					selDecStmtPd = txMgr.close(selDecStmtPd);
					selDecStmtUa = txMgr.close(selDecStmtUa);

					// For both plugins and user attributes, deletes run before updates and updates
					// before inserts, within their own statement group. The decision statement
					// batches above run first.
					delDecStmtPd.executeBatch();
					delDecStmtPd = txMgr.close(delDecStmtPd);
					updDecStmtPd.executeBatch();
					updDecStmtPd = txMgr.close(updDecStmtPd);
					insDecStmtPd.executeBatch();
					insDecStmtPd = txMgr.close(insDecStmtPd);

					delDecStmtUa.executeBatch();
					delDecStmtUa = txMgr.close(delDecStmtUa);
					updDecStmtUa.executeBatch();
					updDecStmtUa = txMgr.close(updDecStmtUa);
					insDecStmtUa.executeBatch();
					insDecStmtUa = txMgr.close(insDecStmtUa);
				}

				// This also runs when the activity is no longer a DecisionActivity. In that case
				// every stored decision statement row for the node is deleted.
				stmt = con.prepareStatement(
						SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DECISION_ACTIVITY_STATEMENT,
								SQLConstants.COL_DECISIONACTIVITYSTATEMENT_PK));
				for (long decisionID : decisionIDsToDelete) {
					stmt.setInt(1, node.getID());
					stmt.setLong(2, template.getID().getMostSignificantBits());
					stmt.setLong(3, template.getID().getLeastSignificantBits());
					stmt.setLong(4, decisionID);
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				// classpath
				// save for deletion
				Map<ActivityModelEntityType, List<String>> classPathToDelete = new HashMap<ActivityModelEntityType, List<String>>();
				// The rows are ordered by the fifth key column, so each type's list of stored
				// paths follows the stored index order.
				stmt = con.prepareStatement(
						SimpleQueryGenerator.generateOrderedSelect(sqlConstants.TABLE_ACTIVITY_CLASSPATH,
								SQLConstants.COL_ACTIVITYCLASSPATH_ALL, SQLConstants.COL_ACTIVITYCLASSPATH_PARENT_ID,
								SQLConstants.COL_ACTIVITYCLASSPATH_PK[4]));
				stmt.setFetchSize(50);
				stmt.setInt(1, node.getID()); // nodeID
				stmt.setLong(2, template.getID().getMostSignificantBits()); // Template Version ID
				stmt.setLong(3, template.getID().getLeastSignificantBits()); // Template Version ID

				rs = stmt.executeQuery();
				while (rs.next()) {
					// Column 4 is narrowed to a byte before the enum lookup. This assumes the
					// stored entity type code fits in a byte.
					ActivityModelEntityType amet = ActivityModelEntityType.valueOf((byte) rs.getInt(4));
					if (!classPathToDelete.containsKey(amet)) {
						classPathToDelete.put(amet, new ArrayList<String>());
					}
					classPathToDelete.get(amet).add(SQLTools.getString(rs, 6));
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);

				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_ACTIVITY_CLASSPATH,
						SQLConstants.COL_ACTIVITYCLASSPATH_ALL));
				stmt2 = con.prepareStatement(
						SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_ACTIVITY_CLASSPATH,
								SQLConstants.COL_ACTIVITYCLASSPATH_ALL, SQLConstants.COL_ACTIVITYCLASSPATH_PK));
				// Class path rows are keyed by entity type and list index. Inserting or updating
				// is decided per index, while the removal from classPathToDelete above is by path
				// string, so the two do not line up.
				for (Entry<ActivityModelEntityType, List<String>> entry : activity.getSeparatedClassPaths().entrySet()) {
					for (int index = 0; index < entry.getValue().size(); index++) {
						String classPath = entry.getValue().get(index);
						if (classPathToDelete.containsKey(entry.getKey())) {
							classPathToDelete.get(entry.getKey()).remove(classPath);
						}
						boolean insertCP = !entryExists(con, sqlConstants.TABLE_ACTIVITY_CLASSPATH,
								SQLConstants.COL_ACTIVITYCLASSPATH_PK,
								new ParameterList(
										new int[] { Types.INTEGER, Types.BIGINT, Types.BIGINT, Types.INTEGER,
												Types.INTEGER },
										new Object[] { node.getID(), template.getID().getMostSignificantBits(),
												template.getID().getLeastSignificantBits(), (int) entry.getKey().getCode(),
												index }));
						if (insertCP) {

							stmt.setInt(1, node.getID()); // nodeID
							stmt.setLong(2, template.getID().getMostSignificantBits()); // Template Version ID
							stmt.setLong(3, template.getID().getLeastSignificantBits()); // Template Version ID
							stmt.setInt(4, entry.getKey().getCode());
							stmt.setInt(5, index);
							stmt.setString(6, classPath);
							stmt.addBatch();
						} else {
							stmt2.setInt(1, node.getID());
							stmt2.setLong(2, template.getID().getMostSignificantBits());
							stmt2.setLong(3, template.getID().getLeastSignificantBits());
							stmt2.setInt(4, entry.getKey().getCode());
							stmt2.setInt(5, index);
							stmt2.setString(6, classPath);
							stmt2.setInt(7, node.getID());
							stmt2.setLong(8, template.getID().getMostSignificantBits());
							stmt2.setLong(9, template.getID().getLeastSignificantBits());
							stmt2.setInt(10, entry.getKey().getCode());
							stmt2.setInt(11, index);
							stmt2.addBatch();
						}
					}
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = txMgr.close(stmt2);

				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(
						sqlConstants.TABLE_ACTIVITY_CLASSPATH, SQLConstants.COL_ACTIVITYCLASSPATH_PK));
				// Only the remaining count per entity type is used here, not the strings. If two
				// stale paths of one type remain, the rows at indices 0 and 1 of that type are
				// deleted, whatever paths they hold.
				for (Entry<ActivityModelEntityType, List<String>> entry : classPathToDelete.entrySet()) {
					for (int index = 0; index < entry.getValue().size(); index++) {
						stmt.setInt(1, node.getID());
						stmt.setLong(2, template.getID().getMostSignificantBits());
						stmt.setLong(3, template.getID().getLeastSignificantBits());
						stmt.setInt(4, entry.getKey().getCode());
						stmt.setInt(5, index);
						stmt.addBatch();
					}
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				// attribute origins
				// save for deletion
				Set<LocallyOverrideableActivityAttribute> originsToDelete = new HashSet<LocallyOverrideableActivityAttribute>();
				stmt = con.prepareStatement(
						SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_ACTIVITY_ATTRIBUTE_ORIGINS,
								SQLConstants.COL_ACTIVITYATTRIBUTEORIGINS_PK,
								SQLConstants.COL_ACTIVITYATTRIBUTEORIGINS_PARENT_ID));
				stmt.setFetchSize(100);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();

				while (rs.next()) {
					originsToDelete.add(LocallyOverrideableActivityAttribute.valueOf((byte) rs.getInt(4)));
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);

				stmt = con.prepareStatement(
						SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_ACTIVITY_ATTRIBUTE_ORIGINS,
								SQLConstants.COL_ACTIVITYATTRIBUTEORIGINS_ALL));
				stmt2 = con.prepareStatement(
						SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_ACTIVITY_ATTRIBUTE_ORIGINS,
								SQLConstants.COL_ACTIVITYATTRIBUTEORIGINS_ALL,
								SQLConstants.COL_ACTIVITYATTRIBUTEORIGINS_PK));
				for (Entry<LocallyOverrideableActivityAttribute, ActivityModelEntityType> entry : activity
						.getAttributeOrigins().entrySet()) {
					if (!originsToDelete.remove(entry.getKey())) {
						stmt.setInt(1, node.getID());
						stmt.setLong(2, template.getID().getMostSignificantBits());
						stmt.setLong(3, template.getID().getLeastSignificantBits());
						stmt.setInt(4, entry.getKey().getCode());
						stmt.setInt(5, entry.getValue().getCode());

						stmt.addBatch();
					} else {
						stmt2.setInt(1, node.getID());
						stmt2.setLong(2, template.getID().getMostSignificantBits());
						stmt2.setLong(3, template.getID().getLeastSignificantBits());
						stmt2.setInt(4, entry.getKey().getCode());
						stmt2.setInt(5, entry.getValue().getCode());

						stmt2.setInt(6, node.getID());
						stmt2.setLong(7, template.getID().getMostSignificantBits());
						stmt2.setLong(8, template.getID().getLeastSignificantBits());
						stmt2.setInt(9, entry.getKey().getCode());
						stmt2.addBatch();
					}
				}

				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = txMgr.close(stmt2);

				stmt = con.prepareStatement(
						SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_ACTIVITY_ATTRIBUTE_ORIGINS,
								SQLConstants.COL_ACTIVITYATTRIBUTEORIGINS_PK));
				for (LocallyOverrideableActivityAttribute attribute : originsToDelete) {
					stmt.setInt(1, node.getID());
					stmt.setLong(2, template.getID().getMostSignificantBits());
					stmt.setLong(3, template.getID().getLeastSignificantBits());
					stmt.setInt(4, attribute.getCode());
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				// stmt was already closed above, and the value passed here is whatever close
				// returned.
				txMgr.finishTransaction(stmt);
			} finally {
				txMgr.closeQuietly(stmt2);
				// close all resources
				txMgr.closeTransaction(rs, stmt);
			}

		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}

		logger.finer("SQLHelpWrite.insertOrUpdateActivity() exit");
	}

}
