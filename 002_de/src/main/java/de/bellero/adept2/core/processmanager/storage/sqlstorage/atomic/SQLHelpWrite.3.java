package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Triple;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Writes process-model elements of a template to the SQL storage. Every write method runs in a
 * transaction obtained from the thread's transaction manager.
 */
public class SQLHelpWrite {

	protected final Logger logger;
	protected final SQLConstants sqlConstants;
	protected final ThreadTxManager txMgr;

	/**
	 * Inserts/updates an {@link ExecutableBusinessProcess} for a given node.
	 */
	public void insertOrUpdateEBP(Template template, Node node, ExecutableBusinessProcess ebp) throws DataSourceException {
		this.logger.finer("SQLHelpWrite.insertOrUpdateEBP() entry");

		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;

		// Parameter waiting for insertOrUpdate
		PreparedStatement insParam = null;
		PreparedStatement updParam = null;

		// Parameter Configuration waiting for insertOrUpdate
		PreparedStatement selParamConf = null;
		PreparedStatement insParamConf = null;
		PreparedStatement updParamConf = null;
		PreparedStatement delParamConf = null;

		// Parameter Plugin Data waiting for insertOrUpdate
		PreparedStatement selParamPd = null;
		PreparedStatement insParamPd = null;
		PreparedStatement updParamPd = null;
		PreparedStatement delParamPd = null;

		// Parameter User Attribute data waiting for insertOrUpdate
		PreparedStatement selParamUa = null;
		PreparedStatement insParamUa = null;
		PreparedStatement updParamUa = null;
		PreparedStatement delParamUa = null;
		ResultSet rs = null;
		try {
			con = this.txMgr.startTransaction(false);

			//Test for insert or update
			try {
				// Existence of the EBP row decides whether an INSERT or an UPDATE statement is
				// prepared. The bind order below must match COL_EXECUTABLEBUSINESSPROCESS_ALL.
				boolean insert = !entryExists(con, this.sqlConstants.TABLE_EBP,
						SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_PK, new SQLHelp.ParameterList(
								new int[] {Types.INTEGER, Types.BIGINT, Types.BIGINT },
								new Object[] {node.getID(), template.getID().getMostSignificantBits(),
								template.getID().getLeastSignificantBits()}));
				if (insert) {
					stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(
							this.sqlConstants.TABLE_EBP, SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL));
				} else {
					stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(
							this.sqlConstants.TABLE_EBP, SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_ALL,
							SQLConstants.COL_EXECUTABLEBUSINESSPROCESS_PK));
				}
				int cnt = 1;
				stmt.setInt(cnt++, node.getID());
				stmt.setLong(cnt++, template.getID().getMostSignificantBits());
				stmt.setLong(cnt++, template.getID().getLeastSignificantBits());
				stmt.setBoolean(cnt++, ebp.getExecutionControlProperties().isClosable());
				stmt.setBoolean(cnt++, ebp.getExecutionControlProperties().isSuspensible());
				stmt.setBoolean(cnt++, ebp.getExecutionControlProperties().isResettable());

				// Type column: 1 for an Activity, 2 for any other EBP.
				if (ebp instanceof Activity) {
					stmt.setInt(cnt++, 1);
				} else {
					stmt.setInt(cnt++, 2);
				}

				// An UPDATE takes the primary key as its WHERE parameters, after all the column
				// values. This is why the key is bound a second time.
				if (!insert) {
					stmt.setInt(cnt++, node.getID());
					stmt.setLong(cnt++, template.getID().getMostSignificantBits());
					stmt.setLong(cnt++, template.getID().getLeastSignificantBits());
				}

				stmt.execute();
				// Zero affected rows aborts the method. finishTransaction is then never reached,
				// and the finally block only closes the transaction.
				if (stmt.getUpdateCount() == 0) {
					String msg = String.format("%s of EBP (Type: %s) of node %s of "
							+ "template (%s) failed.", insert ? "Insert" : "Update",
							ebp.getType(), node.getID(), template.getID());
					throw new DataSourceException(msg);
				}
				stmt = this.txMgr.close(stmt);

				//Now ebp user attributes will be checked
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_EBP_UA,
						SQLConstants.COL_EBPUSERATTRIBUTES_ID, SQLConstants.COL_EBPUSERATTRIBUTES_PARENT_ID));
				// The fetch size is a driver hint for the expected number of rows. It does not
				// limit the result.
				stmt.setFetchSize(500);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				// The fourth key column is always bound to false for EBP user attributes, here and
				// in the insert, update and delete below. The stored rows only match if these stay
				// consistent.
				stmt.setBoolean(4, false);
				rs = stmt.executeQuery();
				// The set starts with every stored key. Each key still present in the EBP is
				// removed from it and becomes an UPDATE. A key not in the set becomes an INSERT.
				// Whatever remains afterwards is deleted. For example, stored {a, b} and current
				// {b, c} gives INSERT c, UPDATE b, DELETE a.
				Set<String> userAttributesToDelete = new HashSet<>();
				while (rs.next()) {
					// save the user attributes we'll have to check for removal
					userAttributesToDelete.add(SQLTools.getString(rs, 1));
				}
				rs = this.txMgr.close(rs);
				stmt = this.txMgr.close(stmt);

				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_EBP_UA,
						SQLConstants.COL_EBPUSERATTRIBUTES_ALL));
				stmt2 = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_EBP_UA,
						SQLConstants.COL_EBPUSERATTRIBUTES_ALL, SQLConstants.COL_EBPUSERATTRIBUTES_PK));
				for (Map.Entry<String, String> ua : ebp.getUserAttributes().entrySet()) {
					if (!userAttributesToDelete.remove(ua.getKey())) {
						cnt = 1;
						stmt.setInt(cnt++, node.getID());				// INSERT node_id
						stmt.setLong(cnt++, template.getID().getMostSignificantBits());
						stmt.setLong(cnt++, template.getID().getLeastSignificantBits());
						stmt.setBoolean(cnt++, false);
						stmt.setString(cnt++, ua.getKey());				// INSERT key
						stmt.setString(cnt++, ua.getValue());
						stmt.addBatch();
					} else {
						cnt = 1;
						stmt2.setInt(cnt++, node.getID());				// UPDATE node_id
						stmt2.setLong(cnt++, template.getID().getMostSignificantBits());
						stmt2.setLong(cnt++, template.getID().getLeastSignificantBits());
						stmt2.setBoolean(cnt++, false);
						stmt2.setString(cnt++, ua.getKey());			// UPDATE key
						stmt2.setString(cnt++, ua.getValue());
						stmt2.setInt(cnt++, node.getID());				// key node_id
						stmt2.setLong(cnt++, template.getID().getMostSignificantBits());
						stmt2.setLong(cnt++, template.getID().getLeastSignificantBits());
						stmt2.setBoolean(cnt++, false);
						stmt2.setString(cnt++, ua.getKey());
						stmt2.addBatch();
					}
				}
				// All inserts run before the updates, and the deletes follow. The sets are
				// disjoint, so the order only matters for the shared transaction.
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);

				stmt2.executeBatch();
				stmt2 = this.txMgr.close(stmt2);

				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_EBP_UA,
						SQLConstants.COL_EBPUSERATTRIBUTES_PK));
				for (String ua : userAttributesToDelete) {
					cnt = 1;
					stmt.setInt(cnt++, node.getID());	// DELETE node_id
					stmt.setLong(cnt++, template.getID().getMostSignificantBits());
					stmt.setLong(cnt++, template.getID().getLeastSignificantBits());
					stmt.setBoolean(cnt++, false);
					stmt.setString(cnt++, ua); 			// DELETE key
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);

				//Now plugins will be checked for insert, update or removal
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_EBP_PLUGINS,
						SQLConstants.COL_EBPPLUGINS_ID, SQLConstants.COL_EBPPLUGINS_PARENT_ID));
				stmt.setFetchSize(50);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				stmt.setBoolean(4, false);
				rs = stmt.executeQuery();
				// Triples are (data key, plugin ID, extension point), in select column order. The
				// triples built from the EBP below must use the same order, or remove() never
				// matches and every row is re-inserted and then deleted.
				Set<Triple<String, String, String>> pluginsToDelete = new HashSet<>();
				while (rs.next()) {
					//Prepares all plugins in the database inserted into a set
					Triple<String, String, String> t = new Triple<>(
							SQLTools.getString(rs, 1),
							SQLTools.getString(rs, 2),
							SQLTools.getString(rs, 3));
					pluginsToDelete.add(t);
				}
				rs = this.txMgr.close(rs);
				stmt = this.txMgr.close(stmt);

				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_EBP_PLUGINS,
						SQLConstants.COL_EBPPLUGINS_ALL));
				stmt2 = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_EBP_PLUGINS,
						SQLConstants.COL_EBPPLUGINS_ALL, SQLConstants.COL_EBPPLUGINS_PK));
				for (Map.Entry<String, Set<String>> pluginExtensionPoint : ebp.getSupportedPlugins().entrySet()) {
					for (String pluginID : pluginExtensionPoint.getValue()) { //Iteration through all plugins of a given EBP
						PluginData data = ebp.getPluginData(pluginID);
						Map<String, String> dataMap;
						if (data != null) {
							dataMap = data.getPluginData();
						} else {
							// No plugin data was given...
							dataMap = new HashMap<>();
							dataMap.put(null, null);
						}
						for (Map.Entry<String, String> dataRow : dataMap.entrySet()) {

							Triple<String, String, String> t = new Triple<>(dataRow.getKey(), pluginID,
									pluginExtensionPoint.getKey());
							if (!pluginsToDelete.remove(t)) {

								cnt = 1;
								stmt.setInt(cnt++, node.getID());			// INSERT node_id
								stmt.setLong(cnt++, template.getID().getMostSignificantBits());
								stmt.setLong(cnt++, template.getID().getLeastSignificantBits());
								stmt.setString(cnt++, pluginID);			// INSERT pluginid
								stmt.setString(cnt++, pluginExtensionPoint.getKey()); //INSERT extension point
								stmt.setString(cnt++, dataRow.getKey());	// INSERT key
								stmt.setString(cnt++, dataRow.getValue());
								stmt.setBoolean(cnt++, false);
								stmt.addBatch();
							} else {
								cnt = 1;
								stmt2.setInt(cnt++, node.getID());			// UPDATE node_id
								stmt2.setLong(cnt++, template.getID().getMostSignificantBits());
								stmt2.setLong(cnt++, template.getID().getLeastSignificantBits());
								stmt2.setString(cnt++, pluginID);			// UPDATE pluginid
								stmt2.setString(cnt++, pluginExtensionPoint.getKey());	// UPDATE extension point
								stmt2.setString(cnt++, dataRow.getKey());	// UPDATE key
								stmt2.setString(cnt++, dataRow.getValue());
								stmt2.setBoolean(cnt++, false);
								stmt2.setInt(cnt++, node.getID());			// key node_id
								stmt2.setLong(cnt++, template.getID().getMostSignificantBits());
								stmt2.setLong(cnt++, template.getID().getLeastSignificantBits());
								stmt2.setString(cnt++, pluginID);
								stmt2.setString(cnt++, pluginExtensionPoint.getKey());
								stmt2.setString(cnt++, dataRow.getKey());
								stmt2.setBoolean(cnt++, false);
								stmt2.addBatch();
							}
						}
					}
				}
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);

				stmt2.executeBatch();
				stmt2 = this.txMgr.close(stmt2);

				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_EBP_PLUGINS,
						SQLConstants.COL_EBPPLUGINS_PK));
				// The delete binds follow the primary-key column order (plugin ID, extension
				// point, key). That order differs from the triple order, hence second, third,
				// first.
				for (Triple<String, String, String> pluginToDelete : pluginsToDelete) {
					cnt = 1;
					stmt.setInt(cnt++, node.getID());								// DELETE node_id
					stmt.setLong(cnt++, template.getID().getMostSignificantBits());
					stmt.setLong(cnt++, template.getID().getLeastSignificantBits());
					stmt.setString(cnt++, pluginToDelete.getSecond());				// DELETE pluginid
					stmt.setString(cnt++, pluginToDelete.getThird());				// DELETE extension point
					stmt.setString(cnt++, pluginToDelete.getFirst()); 	// DELETE key
					stmt.setBoolean(cnt++, false);
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);


				// Gather for each Access type (read, write ...) the parameters
				Map<String, ProcessModelParameter> indexedParameters = new HashMap<>();
				Map<AccessType, Set<ProcessModelParameter>> parametersToBeStored = new HashMap<>();

				boolean isVarPar = false;
				// An Activity's stale subprocess rows are removed. Any other EBP's stale activity
				// rows are removed. A node therefore never keeps rows of both kinds after a type
				// change.
				if (ebp instanceof Activity) {
					// Delete existing subprocess information
					stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_SUBPROCESS,
							SQLConstants.COL_SUBPROCESS_PK));
					stmt.setInt(1, node.getID());
					stmt.setLong(2, template.getID().getMostSignificantBits());
					stmt.setLong(3, template.getID().getLeastSignificantBits());
					stmt.execute();
					stmt = this.txMgr.close(stmt);

					insertOrUpdateActivity(template, node, ebp, (Activity) ebp);

					for (AccessType access : AccessType.activityRelatedValues()) {
						if (!parametersToBeStored.containsKey(access)) {
							parametersToBeStored.put(access, new HashSet<ProcessModelParameter>());
						}
						parametersToBeStored.get(access).addAll(ebp.getParameters(access));
					}
				} else {
					// Delete existing activity information
					stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_ACTIVITY,
							SQLConstants.COL_ACTIVITY_PK));
					stmt.setInt(1, node.getID());
					stmt.setLong(2, template.getID().getMostSignificantBits());
					stmt.setLong(3, template.getID().getLeastSignificantBits());
					stmt.execute();
					stmt = this.txMgr.close(stmt);

					// Store subprocess: Get LWP and indexed parameters
					isVarPar = insertOrUpdateSubProcess(template, node, ebp, indexedParameters);
					LightWeightProcess lwp;
					if (isVarPar) {
						if (ebp instanceof VariableParallelismEBP) {
							lwp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
						} else {
							throw new RuntimeException("Expected a VarPar but it is none!");
						}
					} else {
						if (ebp instanceof LightWeightProcess) {
							lwp = (LightWeightProcess) ebp;
						} else {
							throw new RuntimeException("EBP type not known!");
						}
					}

					for (AccessType access : AccessType.activityRelatedValues()) {
						if (!parametersToBeStored.containsKey(access)) {
							parametersToBeStored.put(access, new HashSet<ProcessModelParameter>());
						}
						parametersToBeStored.get(access).addAll(lwp.getParameters(access));
					}
				}

				// Now store parameters
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER,
						SQLConstants.COL_PROCESSMODELPARAMETER_KEY, SQLConstants.COL_PROCESSMODELPARAMETER_PARENT_ID));
				stmt.setFetchSize(100);
				stmt.setInt(1, node.getID());
				stmt.setLong(2, template.getID().getMostSignificantBits());
				stmt.setLong(3, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				Set<Triple<Integer, String, Boolean>> parametersToDelete = new HashSet<>();
				// Stored parameters are keyed by (access code, name, indexed flag). Only
				// activity-related access types are collected, so rows of other access types are
				// never deleted by this method.
				while (rs.next()) {
					// Only parameters with an activity related access type are considered
					AccessType access = AccessType.valueOf(rs.getInt(1));
					for (AccessType ebpRelated : AccessType.activityRelatedValues()) {
						if (access == ebpRelated) {
							// save the parameters we'll have to check
							Triple<Integer, String, Boolean> p = new Triple<>(rs.getInt(1),
									SQLTools.getString(rs, 2),
									rs.getBoolean(3));
							parametersToDelete.add(p);
							break;
						}
					}
				}
				rs = this.txMgr.close(rs);
				stmt = this.txMgr.close(stmt);

				insParam = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER,
						SQLConstants.COL_PROCESSMODELPARAMETER_ALL));
				updParam = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER,
						SQLConstants.COL_PROCESSMODELPARAMETER_ALL, SQLConstants.COL_PROCESSMODELPARAMETER_PK));
				selParamConf = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
						SQLConstants.COL_PARAMETERCONFIGURATION_ID, SQLConstants.COL_PARAMETERCONFIGURATION_PARENT_ID));
				insParamConf = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
						SQLConstants.COL_PARAMETERCONFIGURATION_ALL));
				updParamConf = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
						SQLConstants.COL_PARAMETERCONFIGURATION_ALL, SQLConstants.COL_PARAMETERCONFIGURATION_PK));
				delParamConf = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER_CONFIGURATION,
						SQLConstants.COL_PARAMETERCONFIGURATION_PK));
				selParamPd = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
						SQLConstants.COL_PARAMETERPLUGINS_ID, SQLConstants.COL_PARAMETERPLUGINS_PARENT_ID));
				insParamPd = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
						SQLConstants.COL_PARAMETERPLUGINS_ALL));
				updParamPd = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
						SQLConstants.COL_PARAMETERPLUGINS_ALL, SQLConstants.COL_PARAMETERPLUGINS_PK));
				delParamPd = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER_PLUGINS,
						SQLConstants.COL_PARAMETERPLUGINS_PK));
				selParamUa = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateSelect(this.sqlConstants.TABLE_PARAMETER_UA,
						SQLConstants.COL_PARAMETERUA_PK, SQLConstants.COL_PARAMETERUA_PARENT_ID));
				insParamUa = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateInsert(this.sqlConstants.TABLE_PARAMETER_UA,
						SQLConstants.COL_PARAMETERUA_ALL));
				updParamUa = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateUpdate(this.sqlConstants.TABLE_PARAMETER_UA,
						SQLConstants.COL_PARAMETERUA_ALL, SQLConstants.COL_PARAMETERUA_PK));
				delParamUa = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER_UA,
						SQLConstants.COL_PARAMETERUA_PK));

				for (AccessType access : AccessType.activityRelatedValues()) {
					for (ProcessModelParameter param : parametersToBeStored.get(access)) {
						// Boolean.FALSE marks the plain parameter. Removing its key from
						// parametersToDelete keeps the stored row, and insertOrUpdateParameter
						// decides between insert and update.
						Triple<Integer, String, Boolean> t = new Triple<>(access.getCode(), param.getName(), Boolean.FALSE);
						parametersToDelete.remove(t);
						boolean isDecisionParameter = false;
						if (ebp instanceof DecisionActivity) {
							ProcessModelParameter decisionParameter = ((DecisionActivity) ebp).getDecisionParameter();
							// Only a WRITE or SYSTEM_WRITE parameter whose name equals the
							// decision parameter is flagged. A read parameter with the same name
							// is not.
							if ((access == AccessType.SYSTEM_WRITE || access == AccessType.WRITE) && decisionParameter.getName().equals(param.getName())) {
								isDecisionParameter = true;
							}
						}
						boolean isIndexed = indexedParameters.keySet().contains(param.getName());
						// Insert or update parameter
						insertOrUpdateParameter(param, access, isDecisionParameter, false, template, node,
								con, insParam, updParam, selParamConf, insParamConf, updParamConf,
								delParamConf, selParamPd, insParamPd, updParamPd, delParamPd,
								selParamUa, insParamUa, updParamUa, delParamUa);

						// An indexed counterpart, flag TRUE, is stored for every access type
						// except WRITE. For variable parallelism, the indexed WRITE parameters are
						// taken from the EBP's own WRITE parameters below.
						if (isIndexed && access != AccessType.WRITE) {
							t = new Triple<>(access.getCode(), param.getName(), Boolean.TRUE);
							parametersToDelete.remove(t);

							insertOrUpdateParameter(indexedParameters.get(param.getName()), access, false, true,
									template, node, con, insParam, updParam, selParamConf, insParamConf,
									updParamConf, delParamConf, selParamPd, insParamPd, updParamPd,
									delParamPd, selParamUa, insParamUa, updParamUa, delParamUa);
						}
					}
				}

				if (isVarPar) {
					if (ebp instanceof VariableParallelismEBP) {
						for (ProcessModelParameter param : ((VariableParallelismEBP) ebp).getParameters(AccessType.WRITE)) {
							Triple<Integer, String, Boolean> t = new Triple<>(AccessType.WRITE.getCode(), param.getName(), Boolean.TRUE);
							parametersToDelete.remove(t);

							insertOrUpdateParameter(param, AccessType.WRITE, false, true,
									template, node, con, insParam, updParam, selParamConf, insParamConf,
									updParamConf, delParamConf, selParamPd, insParamPd, updParamPd,
									delParamPd, selParamUa, insParamUa, updParamUa, delParamUa);
						}
					} else {
						throw new RuntimeException("Expected a VarPar but it is none!");
					}
				}

				// insertOrUpdateParameter only adds to these batches. Nothing is written until the
				// batches run here, so every parameter must have been handled before this point.
				insParam.executeBatch();
				insParam = this.txMgr.close(insParam);

				updParam.executeBatch();
				updParam = this.txMgr.close(updParam);

				// Select statements carry no batch and only need closing.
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

				// Delete all data edges referencing these parameters
				stmt = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_DATA_EDGE,
						SQLConstants.COL_DATAEDGE_PARAM_ID));
				stmt2 = con.prepareStatement(SQLHelp.SimpleQueryGenerator.generateDelete(this.sqlConstants.TABLE_PARAMETER,
						SQLConstants.COL_PROCESSMODELPARAMETER_PK));

				// Delete all stored parameters which are no longer part of the EBP
				for (Triple<Integer, String, Boolean> p : parametersToDelete) {
					stmt.setLong(1, template.getID().getMostSignificantBits());
					stmt.setLong(2, template.getID().getLeastSignificantBits());
					stmt.setInt(3, node.getID());
					stmt.setInt(4, p.getFirst());
					stmt.setString(5, p.getSecond());
					stmt.addBatch();

					// The parameter delete binds in primary-key order: access code, name, indexed
					// flag, node, then template.
					stmt2.setInt(1, p.getFirst());
					stmt2.setString(2, p.getSecond());
					stmt2.setBoolean(3, p.getThird());
					stmt2.setInt(4, node.getID());
					stmt2.setLong(5, template.getID().getMostSignificantBits());
					stmt2.setLong(6, template.getID().getLeastSignificantBits());

					stmt2.addBatch();
				}

				stmt.executeBatch();
				stmt = this.txMgr.close(stmt);

				stmt2.executeBatch();
				stmt2 = this.txMgr.close(stmt2);
				// Commits only when every step succeeded. Any exception skips this call, and the
				// transaction is then only closed in the finally block.
				this.txMgr.finishTransaction();
			} finally {
				// stmt and rs are not closed here, because closeTransaction(rs, stmt) at the end
				// handles them together with the transaction.
				this.txMgr.closeQuietly(stmt2);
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
				this.txMgr.closeTransaction(rs, stmt);
			}
		} catch (SQLException e) {
			throw new DataSourceException("SQLException", e);
		}

		this.logger.finer("SQLHelpWrite.insertOrUpdateEBP() exit");
	}

}
