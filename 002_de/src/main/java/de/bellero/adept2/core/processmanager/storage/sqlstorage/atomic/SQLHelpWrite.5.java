package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp.ParameterList;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp.SimpleQueryGenerator;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Triple;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Writes a node and its dependent rows (user attributes, parameters, plugins and the
 * executable business process) to the database within one transaction.
 */
public class SQLHelpWrite {

	protected final Logger logger;
	protected final SQLConstants sqlConstants;
	protected final ThreadTxManager txMgr;

	/**
	 * Inserts the node row if none exists for this template and node ID, otherwise updates it,
	 * then syncs user attributes, system parameters, plugins and the executable business process
	 * so the stored rows match the node exactly; all of this runs in one transaction that only
	 * commits at finishTransaction.
	 */
	public void insertOrUpdateNode(Template template, Node node) throws DataSourceException {
		this.logger.finer("SQLHelpWrite.insertOrUpdateNode() entry");

		ExtendedConnection con = null;
		PreparedStatement stmt = null, stmt2 = null;
		PreparedStatement insParam = null, updParam = null;
		PreparedStatement selParamConf = null, insParamConf = null, updParamConf = null, delParamConf = null;
		PreparedStatement selParamPd = null, insParamPd = null, updParamPd = null, delParamPd = null;
		PreparedStatement selParamUa = null, insParamUa = null, updParamUa = null, delParamUa = null;
		ResultSet rs = null;

		try {
			// Everything below shares this connection and transaction; an exception before
			// finishTransaction leaves the transaction unfinished, and closeTransaction in the
			// finally block releases it.
			con = this.txMgr.startTransaction(false);

			try {
				// insert or update actual node
				boolean insert = !this.entryExists(con, this.sqlConstants.TABLE_NODE, SQLConstants.COL_NODE_PK,
						new ParameterList(new int[] {Types.BIGINT, Types.BIGINT, Types.INTEGER},
										  new Object[] {template.getID().getMostSignificantBits(),
										  				template.getID().getLeastSignificantBits(),
										  				node.getID() }));
				if (insert) { // insert
					stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_NODE, SQLConstants.COL_NODE_ALL));
				} else { // update
					stmt = con.prepareStatement(SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_NODE, SQLConstants.COL_NODE_ALL,
																					SQLConstants.COL_NODE_PK));
				}

				// now fill in the information
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				stmt.setInt(3, node.getID());
				// A node without icon stores NULL in both icon columns rather than a zero UUID.
				if (node.getIconID() != null) {
					stmt.setLong(4, node.getIconID().getMostSignificantBits());
					stmt.setLong(5, node.getIconID().getLeastSignificantBits());
				} else {
					stmt.setNull(4, Types.BIGINT);
					stmt.setNull(5, Types.BIGINT);
				}
				stmt.setBoolean(6, node.isAutoStartEnabled());
				stmt.setInt(7, template.getNodeBranchID(node.getID()));
				stmt.setInt(8, template.getNodeCorrespondingBlockNodeID(node.getID()));
				stmt.setString(9, node.getDescription());
				stmt.setString(10, node.getName());
				stmt.setString(11, node.getGroupName());

				if (null != node.getGroupExecutionContext()) {
					stmt.setString(12, node.getGroupExecutionContext());
				} else {
					stmt.setNull(12, Types.VARCHAR);
				}
				stmt.setInt(13, template.getNodeSplitNodeID(node.getID()));
				stmt.setString(14, node.getStaffAssignmentRule());
				stmt.setInt(15, template.getNodeType(node.getID()).getCode());
				stmt.setInt(16, template.getNodeTopologicalID(node.getID()));

				// For an update the key columns follow the 16 SET columns, so template ID halves
				// and node ID go into positions 17 to 19 for the WHERE clause.
				if (!insert) {
					stmt.setLong(17, template.getID().getMostSignificantBits());
					stmt.setLong(18, template.getID().getLeastSignificantBits());
					stmt.setInt(19, node.getID());
				}

				stmt.execute();
				// An update count of zero means the node row was neither inserted nor matched for
				// update, for instance if it was removed between the existence check and this
				// statement; the transaction is then abandoned.
				if (stmt.getUpdateCount() == 0) {
					String msg = String.format("%s of node %s of template (%s) failed.",
							(insert ? "Insert" : "Update"), node.getID(), template.getID());
					throw new DataSourceException(msg);
				}

				// user attributes
				stmt = this.txMgr.close(stmt);
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_NODE_UA, SQLConstants.COL_NODEUSERATTRIBUTES_KEY,
																				SQLConstants.COL_NODEUSERATTRIBUTES_PARENT_ID));
				stmt.setFetchSize(500);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				Set<String> userAttributesToDelete = new HashSet<String>();
				while (rs.next()) {
					userAttributesToDelete.add(SQLTools.getString(rs, 1));
				}

				rs = this.txMgr.close(rs);
				stmt = this.txMgr.close(stmt);

				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_NODE_UA, SQLConstants.COL_NODEUSERATTRIBUTES_ALL));
				stmt2 = con.prepareStatement(SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_NODE_UA, SQLConstants.COL_NODEUSERATTRIBUTES_ALL,
																				 SQLConstants.COL_NODEUSERATTRIBUTES_PK));
				for (Entry<String, String> ua : node.getUserAttributes().entrySet()) {
					// Keys already stored for this node are taken out of the delete set and
					// updated; new keys are inserted; keys left in the set afterwards are deleted
					// below.
					if (!userAttributesToDelete.remove(ua.getKey())) {
						stmt.setInt(1, node.getID());
						stmt.setLong(2, template.getID().getMostSignificantBits());
						stmt.setLong(3, template.getID().getLeastSignificantBits());
						stmt.setString(4, ua.getKey());
						stmt.setString(5, ua.getValue());
						stmt.addBatch();
					} else {
						stmt2.setInt(1, node.getID());
						stmt2.setLong(2, template.getID().getMostSignificantBits());
						stmt2.setLong(3, template.getID().getLeastSignificantBits());
						stmt2.setString(4, ua.getKey());
						stmt2.setString(5, ua.getValue());
						stmt2.setInt(6, node.getID());
						stmt2.setLong(7, template.getID().getMostSignificantBits());
						stmt2.setLong(8, template.getID().getLeastSignificantBits());
						stmt2.setString(9, ua.getKey());
						stmt2.addBatch();
					}
				}
				// The insert batch runs before the update batch; both are prepared even when one
				// stays empty, and executing an empty batch does nothing.
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = this.txMgr.close(stmt2);

				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_NODE_UA, SQLConstants.COL_NODEUSERATTRIBUTES_PK));
				for (String ua : userAttributesToDelete) {
					stmt.setInt(1, node.getID());
					stmt.setLong(2, template.getID().getMostSignificantBits());
					stmt.setLong(3, template.getID().getLeastSignificantBits());
					stmt.setString(4, ua);
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);

				// now handle the system parameters
				// first we select all parameters stored for this node
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_KEY,
																				SQLConstants.COL_PROCESSMODELPARAMETER_PARENT_ID));
				stmt.setFetchSize(100);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();

				Set<Triple<Integer, String, Boolean>> parametersToDelete = new HashSet<Triple<Integer, String, Boolean>>();
				while (rs.next()) {
					// in the loop we check if the parameter is a system-related parameter
					AccessType access = AccessType.valueOf(rs.getInt(1));
					for (AccessType systemRelated : AccessType.systemRelatedValues()) {
						if (access == systemRelated) {
							Triple<Integer, String, Boolean> t = new Triple<Integer, String, Boolean>(rs.getInt(1), SQLTools.getString(rs, 2), rs.getBoolean(3));
							parametersToDelete.add(t);
							break;
						}
					}
				}

				rs = this.txMgr.close(rs);
				stmt = this.txMgr.close(stmt);

				// prepare statements
				insParam = con.prepareStatement(SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_ALL));
				updParam = con.prepareStatement(SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_ALL,
																					SQLConstants.COL_PROCESSMODELPARAMETER_PK));
				selParamConf = con.prepareStatement(SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
																						SQLConstants.COL_PARAMETERCONFIGURATION_ID,
																						SQLConstants.COL_PARAMETERCONFIGURATION_PARENT_ID));
				insParamConf = con.prepareStatement(SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
																						SQLConstants.COL_PARAMETERCONFIGURATION_ALL));
				updParamConf = con.prepareStatement(SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
																						SQLConstants.COL_PARAMETERCONFIGURATION_ALL,
																						SQLConstants.COL_PARAMETERCONFIGURATION_PK));
				delParamConf = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
																						SQLConstants.COL_PARAMETERCONFIGURATION_PK));
				selParamPd = con.prepareStatement(SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
																					  SQLConstants.COL_PARAMETERPLUGINS_ID,
																					  SQLConstants.COL_PARAMETERPLUGINS_PARENT_ID));
				insParamPd = con.prepareStatement(SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
																					  SQLConstants.COL_PARAMETERPLUGINS_ALL));
				updParamPd = con.prepareStatement(SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
																					  SQLConstants.COL_PARAMETERPLUGINS_ALL,
																					  SQLConstants.COL_PARAMETERPLUGINS_PK));
				delParamPd = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
																					  SQLConstants.COL_PARAMETERPLUGINS_PK));
				selParamUa = con.prepareStatement(SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER_UA,
																					  SQLConstants.COL_PARAMETERUA_PK,
																					  SQLConstants.COL_PARAMETERUA_PARENT_ID));
				insParamUa = con.prepareStatement(SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER_UA,
																					  SQLConstants.COL_PARAMETERUA_ALL));
				updParamUa = con.prepareStatement(SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER_UA,
																					  SQLConstants.COL_PARAMETERUA_ALL,
																					  SQLConstants.COL_PARAMETERUA_PK));
				delParamUa = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER_UA,
																					  SQLConstants.COL_PARAMETERUA_PK));

				for (AccessType access : AccessType.systemRelatedValues()) {
					for (ProcessModelParameter param : node.getSystemParameters(access)) {
						// remove all current parameters from the list to delete from DB, keep others
						Triple<Integer, String, Boolean> t = new Triple<Integer, String, Boolean>(access.getCode(), param.getName(), false);
						parametersToDelete.remove(t);

						this.insertOrUpdateParameter(param, access, false, false, template, node, con,
													 insParam, updParam, selParamConf, insParamConf,
													 updParamConf, delParamConf, selParamPd, insParamPd,
													 updParamPd, delParamPd, selParamUa, insParamUa,
													 updParamUa, delParamUa);
					}
				}

				// The parameter rows are flushed before their configuration, plugin and
				// user-attribute rows, because those dependent rows reference the parameter by its
				// key.
				insParam.executeBatch();
				insParam = this.txMgr.close(insParam);
				updParam.executeBatch();
				updParam = this.txMgr.close(updParam);

				selParamConf = this.txMgr.close(selParamConf);
				insParamConf.executeBatch();
				insParamConf = this.txMgr.close(insParamConf);
				updParamConf.executeBatch();
				updParamConf = this.txMgr.close(updParamConf);
				delParamConf.executeBatch();
				delParamConf = this.txMgr.close(delParamConf);

				selParamPd = this.txMgr.close(selParamPd);
				insParamPd.executeBatch();
				insParamPd = this.txMgr.close(insParamPd);
				updParamPd.executeBatch();
				updParamPd = this.txMgr.close(updParamPd);
				delParamPd.executeBatch();
				delParamPd = this.txMgr.close(delParamPd);

				selParamUa = this.txMgr.close(selParamUa);
				insParamUa.executeBatch();
				insParamUa = this.txMgr.close(insParamUa);
				updParamUa.executeBatch();
				updParamUa = this.txMgr.close(updParamUa);
				delParamUa.executeBatch();
				delParamUa = this.txMgr.close(delParamUa);

				// now we remove the unused parameters from the database
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_DATA_EDGE, SQLConstants.COL_DATAEDGE_PARAM_ID));
				stmt2 = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_PK));
				for (Triple<Integer, String, Boolean> t : parametersToDelete) {
					stmt.setLong(1, template.getID().getMostSignificantBits());
					stmt.setLong(2, template.getID().getLeastSignificantBits());
					stmt.setInt(3, node.getID());
					stmt.setInt(4, t.getFirst());
					stmt.setString(5, t.getSecond());
					stmt.addBatch();

					stmt2.setInt(1, t.getFirst());
					stmt2.setString(2, t.getSecond());
					stmt2.setBoolean(3, t.getThird());
					stmt2.setInt(4, node.getID());
					stmt2.setLong(5, template.getID().getMostSignificantBits());
					stmt2.setLong(6, template.getID().getLeastSignificantBits());
					stmt2.addBatch();
				}
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = this.txMgr.close(stmt2);

				// now handle plugins
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_NODE_PLUGINS, SQLConstants.COL_NODEPLUGINS_ID,
																				SQLConstants.COL_NODEPLUGINS_PARENT_ID));
				stmt.setFetchSize(50);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				Set<Triple<String, String, String>> pluginsToDelete = new HashSet<Triple<String, String, String>>();
				while (rs.next()) {
					Triple<String, String, String> t = new Triple<String, String, String>(SQLTools.getString(rs, 1), SQLTools.getString(rs, 2), SQLTools.getString(rs, 3));
					pluginsToDelete.add(t);
				}

				rs = this.txMgr.close(rs);
				stmt = this.txMgr.close(stmt);

				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_NODE_PLUGINS, SQLConstants.COL_NODEPLUGINS_ALL));
				stmt2 = con.prepareStatement(SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_NODE_PLUGINS, SQLConstants.COL_NODEPLUGINS_ALL,
																				 SQLConstants.COL_NODEPLUGINS_PK));
				for (Entry<String, Set<String>> pluginExtensionPoint : node.getSupportedPlugins().entrySet()) {
					for (String pluginID : pluginExtensionPoint.getValue()) {
						PluginData data = node.getPluginData(pluginID);

						// for each data row in plugin data one db row
						Map<String, String> dataMap;
						if (data != null) {
							dataMap = data.getPluginData();
						} else {
							dataMap = new HashMap<String, String>();
							// A plugin without plugin data still gets exactly one row, with null
							// key and value, so the plugin stays registered; the later delete-set
							// lookup therefore matches stored rows by a null key as well.
							dataMap.put(null, null); // dataMap needs one null entry for further processing
						}

						for (Entry<String, String> dataRow : dataMap.entrySet()) {
							Triple<String, String, String> t = new Triple<String, String, String>(dataRow.getKey(), pluginID, pluginExtensionPoint.getKey());
							// Existing rows are keyed by data key, plugin ID and extension point;
							// a match is removed from the delete set and updated, anything else is
							// inserted, and whatever is left in the set afterwards no longer
							// belongs to the node.
							if (!pluginsToDelete.remove(t)) {
								stmt.setString(1, dataRow.getKey());
								stmt.setString(2, dataRow.getValue());
								stmt.setString(3, pluginID);
								stmt.setString(4, pluginExtensionPoint.getKey());
								stmt.setInt(5, node.getID());
								stmt.setLong(6, template.getID().getMostSignificantBits());
								stmt.setLong(7, template.getID().getLeastSignificantBits());
								stmt.addBatch();
							} else {
								stmt2.setString(1, dataRow.getKey());
								stmt2.setString(2, dataRow.getValue());
								stmt2.setString(3, pluginID);
								stmt2.setString(4, pluginExtensionPoint.getKey());
								stmt2.setInt(5, node.getID());
								stmt2.setLong(6, template.getID().getMostSignificantBits());
								stmt2.setLong(7, template.getID().getLeastSignificantBits());
								stmt2.setString(8, dataRow.getKey());
								stmt2.setString(9, pluginID);
								stmt2.setString(10, pluginExtensionPoint.getKey());
								stmt2.setInt(11, node.getID());
								stmt2.setLong(12, template.getID().getMostSignificantBits());
								stmt2.setLong(13, template.getID().getLeastSignificantBits());
								stmt2.addBatch();
							}
						}
					}
				}

				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = this.txMgr.close(stmt2);

				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_NODE_PLUGINS, SQLConstants.COL_NODEPLUGINS_PK));
				for (Triple<String, String, String> pluginToDelete : pluginsToDelete) {
					stmt.setString(1, pluginToDelete.getFirst());
					stmt.setString(2, pluginToDelete.getSecond());
					stmt.setString(3, pluginToDelete.getThird());
					stmt.setInt(4, node.getID());
					stmt.setLong(5, template.getID().getMostSignificantBits());
					// The triple's key, plugin ID and extension point come first, then the node ID
					// and template ID halves; the delete key order differs from the node and
					// user-attribute keys, which start with the node ID.
					stmt.setLong(6, template.getID().getLeastSignificantBits());
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);

				// now handle EBP
				if (node.getExecutableBusinessProcess() != null) {
					this.insertOrUpdateEBP(template, node, node.getExecutableBusinessProcess());
				} else {
					// remove old EBP if available
					stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_EBP, SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_PK));
					stmt.setInt(1, node.getID());
					stmt.setLong(2, template.getID().getMostSignificantBits());
					stmt.setLong(3, template.getID().getLeastSignificantBits());
					stmt.execute();
					stmt = this.txMgr.close(stmt);

				}

				// Commits only after all tables have been synchronised; any earlier exception
				// skips this.
				this.txMgr.finishTransaction();
			} finally {
				// Each statement is closed quietly here as well, because an exception may leave
				// any of them open; statements already closed above were reset to the value
				// returned by close.
				this.txMgr.closeQuietly(insParam);
				this.txMgr.closeQuietly(updParam);

				this.txMgr.closeQuietly(selParamConf);
				this.txMgr.closeQuietly(insParamConf);
				this.txMgr.closeQuietly(updParamConf);
				this.txMgr.closeQuietly(delParamConf);
				this.txMgr.closeQuietly(selParamPd);
				this.txMgr.closeQuietly(insParamPd);
				this.txMgr.closeQuietly(updParamPd);
				this.txMgr.closeQuietly(delParamPd);
				this.txMgr.closeQuietly(selParamUa);
				this.txMgr.closeQuietly(insParamUa);
				this.txMgr.closeQuietly(updParamUa);
				this.txMgr.closeQuietly(delParamUa);
				this.txMgr.closeQuietly(stmt2);

				// Closes the last result set and statement and ends the transaction handling,
				// whether or not the commit above was reached.
				this.txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}

		this.logger.finer("SQLHelpWrite.insertOrUpdateNode() exit");
	}
}
