package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp.ParameterList;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp.SimpleQueryGenerator;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;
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
 * Writes a whole Template into the SQL tables. Each child table is synchronised in the same way:
 * read the rows stored for the template, remove every key still present in the model, insert or
 * update those, then delete whatever keys are left.
 */
public class SQLHelpWrite {

	/* ********** */
	/* ATTRIBUTES */
	/* ********** */

	protected final Logger logger;
	protected final SQLConstants sqlConstants;
	protected final ThreadTxManager txMgr;

	
	/* ******* */
	/* METHODS */
	/* ******* */
		
	@SuppressWarnings("unchecked")
	public void insertOrUpdateTemplate(Template template, boolean skipTypeVersion) throws DataSourceException {
		logger.finer("SQLHelpWrite.insertOrUpdateTemplate() entry");

		ExtendedConnection con = null;
		PreparedStatement stmt = null, stmt2 = null;
		PreparedStatement selCdResStmt = null, insCdResStmt = null, delCdResStmt = null;
		PreparedStatement selCdUa = null, insCdUa = null, updCdUa = null, delCdUa = null;
		PreparedStatement selCdPd = null, insCdPd = null, updCdPd = null, delCdPd = null;
		PreparedStatement insParam = null, updParam = null;
		PreparedStatement selParamConf = null, insParamConf = null, updParamConf = null, delParamConf = null;
		PreparedStatement selParamPd = null, insParamPd = null, updParamPd = null, delParamPd = null;
		PreparedStatement selParamUa = null, insParamUa = null, updParamUa = null, delParamUa = null;
		ResultSet rs = null;

		// The outer try only turns SQLException into DataSourceException. The inner try/finally
		// makes sure every statement is closed whether the method succeeds or fails.
		try {
			// start transaction
			con = txMgr.startTransaction(false);
			
			// The order of the sections below matters to the many statement variables: stmt and
			// stmt2 are reused from section to section, and each one is closed and reassigned
			// before it is prepared again.
			try {
				/////////////
				// TEMPLATE
				boolean insert = !entryExists(con, sqlConstants.TABLE_TEMPLATE, SQLConstants.COL_TEMPLATE_PK,
						new ParameterList(new int[] { Types.BIGINT, Types.BIGINT },
								new Object[] { template.getID().getMostSignificantBits(),
										template.getID().getLeastSignificantBits() }));
				
				// The order of the values bound below must match the order of COL_TEMPLATE_ALL,
				// since the positional index ind walks through it one column at a time.
				String[] cols = SQLConstants.COL_TEMPLATE_ALL;
				if (insert)
					stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE, cols));
				else {
					// Only on update with skipTypeVersion: entries 10 and 5 of COL_TEMPLATE_ALL
					// are dropped, and the two setString calls below are skipped under the same
					// flag, so columns and placeholders keep lining up.
					if (skipTypeVersion) { // don't overwrite process type and version
						// The higher index is removed first, so index 5 still points at the same
						// column after the first removal; swapping the two calls would drop the
						// wrong column.
						cols = ArrayTools.removeElement(cols, 10);
						cols = ArrayTools.removeElement(cols, 5);
						stmt = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE, cols, SQLConstants.COL_TEMPLATE_PK));
					}
					else
						stmt = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE, cols, SQLConstants.COL_TEMPLATE_PK));
				}

				// insert or update values
				int ind = 1;
				// The UUID is stored as two BIGINT columns, most significant half first. This pair
				// is the template's key in every table this method touches.
				stmt.setLong(ind++, template.getID().getMostSignificantBits());
				stmt.setLong(ind++, template.getID().getLeastSignificantBits());
				stmt.setString(ind++, template.getDescription());
				stmt.setString(ind++, template.getInstanceNameTemplate());
				stmt.setString(ind++, template.getName());
				if (!skipTypeVersion)
					stmt.setString(ind++, template.getProcessType());
				stmt.setLong(ind++, template.getSupervisorAgent().getAgentID());
				stmt.setString(ind++, template.getSupervisorAgent().getAgentUserName());
				stmt.setLong(ind++, template.getSupervisorAgent().getOrgPositionID());
				stmt.setString(ind++, template.getSupervisorAgent().getOrgPositionName());
				if (!skipTypeVersion)
					stmt.setString(ind++, template.getVersion());
				stmt.setInt(ind++, template.getStartNode().getID());
				stmt.setInt(ind++, template.getEndNode().getID());
				// The same ID is also stored in text form as an extra column, in addition to the
				// two-long key.
				stmt.setString(ind++, template.getID().toString());

				// PK in update
				if (!insert) {
					// PK
					stmt.setLong(ind++, template.getID().getMostSignificantBits());
					// For an update, the two WHERE placeholders come after all SET columns, which
					// is why the key is bound a second time here.
					stmt.setLong(ind++, template.getID().getLeastSignificantBits());
				}

				// execute
				stmt.execute();
				// Zero affected rows means the insert or update did not take effect. The method
				// throws instead of carrying on with child rows for a missing template.
				if (stmt.getUpdateCount() == 0) {
					String msg = String.format("%s of template %s failed.", insert ? "Insert" : "Update", template.getID());
					throw new DataSourceException(msg);
				}
				
				// close the statement
				stmt = txMgr.close(stmt);

				////////////////////////
				// USER ATTRIBUTES
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_TEMPLATE_UA, 
						SQLConstants.COL_TEMPLATEUSERATTRIBUTES_ID, 
						SQLConstants.COL_TEMPLATEUSERATTRIBUTES_PARENT_ID));
				// Fetch sizes in this method are only hints for the driver and have no effect on
				// the results.
				stmt.setFetchSize(500);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				// This starts as every stored attribute key. A key the model still has is removed
				// and updated; the keys left over are deleted after the batches run.
				Set<String> userAttributesToDelete = new HashSet<>();
				while (rs.next())
					userAttributesToDelete.add(SQLTools.getString(rs, 1));
				rs = txMgr.close(rs); // closes ResultSet
				stmt = txMgr.close(stmt); // closes PreparedStatement
				
				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE_UA, SQLConstants.COL_TEMPLATEUSERATTRIBUTES_ALL));
				stmt2 = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE_UA, SQLConstants.COL_TEMPLATEUSERATTRIBUTES_ALL, SQLConstants.COL_TEMPLATEUSERATTRIBUTES_PK));
				// remove() both decides between insert and update and marks the key as kept. A
				// true result means a row already exists, so it becomes an update.
				for (Entry<String, String> ua : template.getUserAttributes().entrySet()) {
					// Note: Update UAs
					if (!userAttributesToDelete.remove(ua.getKey())) {
						stmt.setLong(1, template.getID().getMostSignificantBits());
						stmt.setLong(2, template.getID().getLeastSignificantBits());
						stmt.setString(3, ua.getKey());
						stmt.setString(4, ua.getValue());
						stmt.addBatch();
					}
					else {
						stmt2.setLong(1, template.getID().getMostSignificantBits());
						stmt2.setLong(2, template.getID().getLeastSignificantBits());
						stmt2.setString(3, ua.getKey());
						stmt2.setString(4, ua.getValue());
						stmt2.setLong(5, template.getID().getMostSignificantBits());
						stmt2.setLong(6, template.getID().getLeastSignificantBits());
						stmt2.setString(7, ua.getKey());
						stmt2.addBatch();
					}
				}
				// The insert and update batches run before the delete batch. The two sets of keys
				// never overlap, so the order only matters for readability.
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = txMgr.close(stmt2);
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE_UA, SQLConstants.COL_TEMPLATEUSERATTRIBUTES_PK));
				for (String ua : userAttributesToDelete) {
					stmt.setLong(1, template.getID().getMostSignificantBits());
					stmt.setLong(2, template.getID().getLeastSignificantBits());
					stmt.setString(3, ua);
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				
				/////////
				// NODES
				// determine deleted nodes
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_NODE, SQLConstants.COL_NODE_ID, SQLConstants.COL_NODE_PARENT_ID));
				stmt.setFetchSize(200);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				Set<Integer> nodesToDelete = new HashSet<>();
				while (rs.next())
					nodesToDelete.add(rs.getInt(1));
				
				rs = txMgr.close(rs); // closes ResultSet
				stmt = txMgr.close(stmt); // closes PreparedStatement

				// insert or update existing nodes
				for (Node n : template.getNodes()) {
					// Nodes are written one by one through insertOrUpdateNode. Nodes that exist
					// only in the database are then removed by ID with deleteNode.
					nodesToDelete.remove(n.getID());
					insertOrUpdateNode(template, n);
				}

				// delete non-existent/non-existing nodes
				for (Integer nodeID : nodesToDelete)
					deleteNode(template.getID(), nodeID);

				///////////////////
				// DATA ELEMENTS
				// determine deleted data elements
				Set<Integer> dataElementsToDelete = new HashSet<>();
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_DATA_ELEMENT, 
						SQLConstants.COL_DATAELEMENT_ID,
						SQLConstants.COL_DATAELEMENT_PARENT_ID));
				stmt.setFetchSize(200);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				while (rs.next())
					dataElementsToDelete.add(rs.getInt(1));
				rs = txMgr.close(rs); // closes ResultSet
				stmt = txMgr.close(stmt); // closes PreparedStatement
				
				// insert or update existing data elements
				for (DataElement de : template.getDataElements()) {
					dataElementsToDelete.remove(de.getID());
					insertOrUpdateDataElement(template, de);
				}
								
				// delete non-existing data elements
				for (int de : dataElementsToDelete)
					deleteDataElement(template.getID(), de);

				////////////////
				// DATA EDGES
				// determine deleted data edges
				Set<Triple<Integer, Integer, Integer>> dataEdgeToDelete = new HashSet<>();
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_DATA_EDGE, 
						SQLConstants.COL_DATAEDGE_ID,
						SQLConstants.COL_DATAEDGE_PARENT_ID));
				stmt.setFetchSize(600);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				while (rs.next())
					dataEdgeToDelete.add(new Triple<Integer, Integer, Integer>(rs.getInt(1), rs.getInt(2), rs.getInt(3)));
				rs = txMgr.close(rs); // closes ResultSet
				stmt = txMgr.close(stmt); // closes PreparedStatement

				// insert or update existing data edges
				for (StructuredDataEdge edge : template.getDataEdgeStructure()) {
					Triple<Integer, Integer, Integer> p = new Triple<>(
							edge.getNodeID(), edge.getDataElementID(), edge.getDataEdgeType().getCode());
					// The key is built from the same three parts in the same order as the row read
					// above, which Triple equality relies on.
					dataEdgeToDelete.remove(p);
					insertOrUpdateDataEdge(template, edge);
				}
				
				// delete non-existing data edges
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_DATA_EDGE, SQLConstants.COL_DATAEDGE_PK));
				for (Triple<Integer, Integer, Integer> edge : dataEdgeToDelete) {
					stmt.setLong(1, template.getID().getMostSignificantBits());
					stmt.setLong(2, template.getID().getLeastSignificantBits());
					// The three key values are bound in the order they were read from
					// COL_DATAEDGE_ID, following the template key.
					stmt.setInt(3, edge.getFirst());
					stmt.setInt(4, edge.getSecond());
					stmt.setInt(5, edge.getThird());
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				
				////////////////
				// CONTROL FLOW
				// determine deleted edges
				Set<Pair<Integer, Integer>> edgesToDelete = new HashSet<>();
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_EDGE, 
						SQLConstants.COL_EDGE_ID,
						SQLConstants.COL_EDGE_PARENT_ID));
				stmt.setFetchSize(200);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				while (rs.next())
					edgesToDelete.add(new Pair<Integer, Integer>(rs.getInt(1), rs.getInt(2)));
				rs = txMgr.close(rs); // closes ResultSet
				stmt = txMgr.close(stmt); // closes PreparedStatement

				// insert or update existing edges
				for (StructuredEdge edge : template.getEdgeStructure(EdgeType.values())) {
					// A control-flow edge is identified only by its source and destination node.
					// EdgeType.values() pulls in edges of every type, so no stored edge is deleted
					// just because of which type it has.
					Pair<Integer, Integer> p = new Pair<>(edge.getSourceNodeID(), edge.getDestinationNodeID());
					edgesToDelete.remove(p);
					insertOrUpdateEdge(template, edge);
				}
				
				// delete non-existing edges
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_EDGE, SQLConstants.COL_EDGE_PK));
				for (Pair<Integer, Integer> edge : edgesToDelete) {
					stmt.setLong(1, template.getID().getMostSignificantBits());
					stmt.setLong(2, template.getID().getLeastSignificantBits());
					stmt.setInt(3, edge.getFirst());
					stmt.setInt(4, edge.getSecond());
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				////////////
				// PARAMETERS
				// determine deleted parameters
				Set<Triple<AccessType, Integer, String>> parametersToDelete = new HashSet<>();
				
				// The transaction is committed here, before the parameter section. Everything from
				// here on is written after this commit.
				txMgr.commitTransaction();
				
				// fetch existing parameters
				ComplexSelectGenerator.Table tabTemplate = new ComplexSelectGenerator.Table(
						sqlConstants.TABLE_TEMPLATE, new String[0], 
						ComplexSelectGenerator.generateWhereStatementEquals(SQLConstants.COL_TEMPLATE_PK));
				ComplexSelectGenerator.Table tabParam = new ComplexSelectGenerator.Table(
						"INNER JOIN", sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_PK);

				ComplexSelectGenerator.WhereStatement joinOnNodeID = new ComplexSelectGenerator.WhereStatement(
						tabTemplate, SQLConstants.COL_TEMPLATE_ALL[11],
						"=", tabParam, SQLConstants.COL_PROCESSMODELPARAMETER_PK[3]);
				joinOnNodeID.orWith(new ComplexSelectGenerator.WhereStatement(
						tabTemplate, SQLConstants.COL_TEMPLATE_ALL[12],
						"=", tabParam, SQLConstants.COL_PROCESSMODELPARAMETER_PK[3]));
				
				ComplexSelectGenerator.WhereStatement joinOnTemplateID = new ComplexSelectGenerator.WhereStatement(
						tabTemplate, SQLConstants.COL_TEMPLATE_ALL[0],
						"=", tabParam, SQLConstants.COL_PROCESSMODELPARAMETER_PK[4]);
				joinOnTemplateID.andWith(new ComplexSelectGenerator.WhereStatement(
						tabTemplate, SQLConstants.COL_TEMPLATE_ALL[1],
						"=", tabParam, SQLConstants.COL_PROCESSMODELPARAMETER_PK[5]));
				
				// This builds template-key-match AND (start node OR end node), so the OR only
				// applies within one template.
				ComplexSelectGenerator.WhereStatement joinOn = new ComplexSelectGenerator.WhereStatement(joinOnTemplateID);
				joinOn.andWith(joinOnNodeID);
				
				tabParam.addWhereStatements(joinOn);
				
				ComplexSelectGenerator select = new ComplexSelectGenerator(tabTemplate, tabParam);
				stmt = con.prepareStatement(select.toString());
				stmt.setFetchSize(100);
				// Only the two template key placeholders from tabTemplate's WHERE clause are
				// bound. The join conditions compare columns and take no parameters.
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				while (rs.next()) {
					// Rows whose access type is not activity-related are never put in the delete
					// set, so they are never removed here.
					AccessType access = AccessType.valueOf(rs.getInt(1));
	
					// activity-related parameter
					for (AccessType activityRelatedAccess : AccessType.activityRelatedValues()) {
						if (access.equals(activityRelatedAccess)) { 
							// The key is (access, node ID from column 4, parameter name from
							// column 2). It must be built the same way as the triple created after
							// each parameter is written, or every parameter would end up deleted.
							Triple<AccessType, Integer, String> t = new Triple<>(access, rs.getInt(4), SQLTools.getString(rs, 2)); // access, node ID, parameter-name
							parametersToDelete.add(t);
						}
					}
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
				
				// initialize or parameter stuff
				insParam = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_ALL));
				updParam = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_ALL, SQLConstants.COL_PROCESSMODELPARAMETER_PK));
				
				selParamConf = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_PARAMETER_CONFIGURATION,
						SQLConstants.COL_PARAMETERCONFIGURATION_ID,
						SQLConstants.COL_PARAMETERCONFIGURATION_PARENT_ID));
				insParamConf = con.prepareStatement(SimpleQueryGenerator.generateInsert(
						sqlConstants.TABLE_PARAMETER_CONFIGURATION, 
						SQLConstants.COL_PARAMETERCONFIGURATION_ALL));
				updParamConf = con.prepareStatement(SimpleQueryGenerator.generateUpdate(
						sqlConstants.TABLE_PARAMETER_CONFIGURATION, 
						SQLConstants.COL_PARAMETERCONFIGURATION_ALL, 
						SQLConstants.COL_PARAMETERCONFIGURATION_PK));
				delParamConf = con.prepareStatement(SimpleQueryGenerator.generateDelete(
						sqlConstants.TABLE_PARAMETER_CONFIGURATION, 
						SQLConstants.COL_PARAMETERCONFIGURATION_PK));
				
				selParamPd = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_PARAMETER_PLUGINS,
						SQLConstants.COL_PARAMETERPLUGINS_ID,
						SQLConstants.COL_PARAMETERPLUGINS_PARENT_ID));
				insParamPd = con.prepareStatement(SimpleQueryGenerator.generateInsert(
						sqlConstants.TABLE_PARAMETER_PLUGINS, 
						SQLConstants.COL_PARAMETERPLUGINS_ALL));
				updParamPd = con.prepareStatement(SimpleQueryGenerator.generateUpdate(
						sqlConstants.TABLE_PARAMETER_PLUGINS, 
						SQLConstants.COL_PARAMETERPLUGINS_ALL, 
						SQLConstants.COL_PARAMETERPLUGINS_PK));
				delParamPd = con.prepareStatement(SimpleQueryGenerator.generateDelete(
						sqlConstants.TABLE_PARAMETER_PLUGINS, 
						SQLConstants.COL_PARAMETERPLUGINS_PK));

				selParamUa = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_PARAMETER_UA, 
						SQLConstants.COL_PARAMETERUA_PK,
						SQLConstants.COL_PARAMETERUA_PARENT_ID));
				insParamUa = con.prepareStatement(SimpleQueryGenerator.generateInsert(
						sqlConstants.TABLE_PARAMETER_UA, 
						SQLConstants.COL_PARAMETERUA_ALL));
				updParamUa = con.prepareStatement(SimpleQueryGenerator.generateUpdate(
						sqlConstants.TABLE_PARAMETER_UA, 
						SQLConstants.COL_PARAMETERUA_ALL, 
						SQLConstants.COL_PARAMETERUA_PK));
				delParamUa = con.prepareStatement(SimpleQueryGenerator.generateDelete(
						sqlConstants.TABLE_PARAMETER_UA,
						SQLConstants.COL_PARAMETERUA_PK));

				// insert or update existing parameters
				for (AccessType access : AccessType.activityRelatedValues()) {
					for (ProcessModelParameter param : template.getParameters(access)) {
						// determine node
						Node node;
						// READ parameters belong to the start node; every other activity-related
						// access type belongs to the end node. This matches the start/end node
						// join used above.
						if (access == AccessType.READ)
							node = template.getStartNode();
						else
							node = template.getEndNode();
						int nodeID = node.getID();
						
						// insert or update the parameter of the node
						insertOrUpdateParameter(param, access, false, false,
								template, node, con,
								insParam, updParam, selParamConf, insParamConf, updParamConf, delParamConf,
								selParamPd, insParamPd, updParamPd, delParamPd, selParamUa, insParamUa, updParamUa, delParamUa);

						// tag parameter as existing
						Triple<AccessType, Integer, String> t = new Triple<>(access, nodeID, param.getName());
						parametersToDelete.remove(t);
					}					
				}
				// The parameter rows are flushed before the configuration, plugin and attribute
				// rows that go with them, and inserts before updates and deletes.
				insParam.executeBatch();
				insParam = txMgr.close(insParam);
				updParam.executeBatch();
				updParam = txMgr.close(updParam);
				
				selParamConf = txMgr.close(selParamConf);
				insParamConf.executeBatch();
				insParamConf = txMgr.close(insParamConf);
				updParamConf.executeBatch();
				updParamConf = txMgr.close(updParamConf);
				delParamConf.executeBatch();
				delParamConf = txMgr.close(delParamConf);
				
				selParamPd = txMgr.close(selParamPd);
				insParamPd.executeBatch();
				insParamPd = txMgr.close(insParamPd);
				updParamPd.executeBatch();
				updParamPd = txMgr.close(updParamPd);
				delParamPd.executeBatch();
				delParamPd = txMgr.close(delParamPd);
				
				selParamUa = txMgr.close(selParamUa);
				insParamUa.executeBatch();
				insParamUa = txMgr.close(insParamUa);
				updParamUa.executeBatch();
				updParamUa = txMgr.close(updParamUa);
				delParamUa.executeBatch();
				delParamUa = txMgr.close(delParamUa);

				// delete non-existing parameters
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_PARAMETER, SQLConstants.COL_PROCESSMODELPARAMETER_PK));
				for (Triple<AccessType, Integer, String> t : parametersToDelete) {
					stmt.setInt(1, t.getFirst().getCode());
					stmt.setString(2, t.getThird());
					// The third key column is always set to false here, matching the false passed
					// as the third argument to insertOrUpdateParameter.
					stmt.setBoolean(3, false);
					stmt.setInt(4, t.getSecond());
					stmt.setLong(5, template.getID().getMostSignificantBits());
					stmt.setLong(6, template.getID().getLeastSignificantBits());
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				///////////
				// PLUGINS
				// fetch existing plugin entries
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(
						sqlConstants.TABLE_TEMPLATE_PLUGINS, 
						SQLConstants.COL_TEMPLATEPLUGINS_ID, 
						SQLConstants.COL_TEMPLATEPLUGINS_PARENT_ID));
				stmt.setFetchSize(50);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				Set<Triple<String, String, String>> pluginsToDelete = new HashSet<>();
				while (rs.next()) {
					// A plugin row is identified by data key, plugin ID and extension point, in
					// that order. The same order is used when building keys from the model below.
					Triple<String, String, String> t = new Triple<>(
							SQLTools.getString(rs, 1), SQLTools.getString(rs, 2), SQLTools.getString(rs, 3));
					pluginsToDelete.add(t);
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
				
				// update and insert data
				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE_PLUGINS, SQLConstants.COL_TEMPLATEPLUGINS_ALL));
				stmt2 = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE_PLUGINS, SQLConstants.COL_TEMPLATEPLUGINS_ALL, SQLConstants.COL_TEMPLATEPLUGINS_PK));
				
				for (Entry<String, Set<String>> pluginExtensionPoint : template.getSupportedPlugins().entrySet()) {
					for (String pluginID : pluginExtensionPoint.getValue()) {
						PluginData data = template.getPluginData(pluginID);
						Map<String, String> dataMap;
						
						if (data != null)
							dataMap = data.getPluginData();
						else {
							// A plugin with no data is still stored as a single row with null key
							// and value, so the plugin's support is kept even without data.
							// HashMap allows a null key.
							dataMap = new HashMap<>();
							dataMap.put(null, null);
						}
							
						for (Entry<String, String> dataRow : dataMap.entrySet()) {
							Triple<String, String, String> t = new Triple<>(
									dataRow.getKey(), pluginID, pluginExtensionPoint.getKey());
							// update?
							if (pluginsToDelete.remove(t)) {
								stmt2.setString(1, dataRow.getKey());
								stmt2.setString(2, dataRow.getValue());
								stmt2.setString(3, pluginID);
								stmt2.setString(4, pluginExtensionPoint.getKey());
								stmt2.setLong(5, template.getID().getMostSignificantBits());
								stmt2.setLong(6, template.getID().getLeastSignificantBits());
								stmt2.setString(7, dataRow.getKey());
								stmt2.setString(8, pluginID);
								stmt2.setString(9, pluginExtensionPoint.getKey());
								stmt2.setLong(10, template.getID().getMostSignificantBits());
								stmt2.setLong(11, template.getID().getLeastSignificantBits());
								stmt2.addBatch();
							}
							// insert
							else {
								stmt.setString(1, dataRow.getKey());
								stmt.setString(2, dataRow.getValue());
								stmt.setString(3, pluginID);
								stmt.setString(4, pluginExtensionPoint.getKey());
								stmt.setLong(5, template.getID().getMostSignificantBits());
								stmt.setLong(6, template.getID().getLeastSignificantBits());
								stmt.addBatch();
							}
						}
					}
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = txMgr.close(stmt2);
				
				// delete obsolete plugin data
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE_PLUGINS, SQLConstants.COL_TEMPLATEPLUGINS_PK));
				for (Triple<String, String, String> t : pluginsToDelete) {
					// The key parts are bound in the order they were read: data key, plugin ID,
					// extension point, then the template key.
					stmt.setString(1, t.getFirst());
					stmt.setString(2, t.getSecond());
					stmt.setString(3, t.getThird());
					stmt.setLong(4, template.getID().getMostSignificantBits());
					stmt.setLong(5, template.getID().getLeastSignificantBits());
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				///////////////////
				// CONFIGURATION
				// fetch existing configuration entries
				Map<Integer, Set<String>> configurationsToDelete = new HashMap<>();
				
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION, SQLConstants.COL_TEMPLATECONFIGURATION_ID, SQLConstants.COL_TEMPLATECONFIGURATION_PARENT_ID));
				stmt.setFetchSize(100);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				while (rs.next()) {
					// Stored configuration keys are grouped by the type in column 1. A key is only
					// kept if it still exists under the same type.
					if (!configurationsToDelete.containsKey(rs.getInt(1)))
						configurationsToDelete.put(rs.getInt(1), new HashSet<String>());
					configurationsToDelete.get(rs.getInt(1)).add(SQLTools.getString(rs, 2));
				}
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
				
				// prepare configuration data for storage
				Map<Integer, Map<String, String>> confValues = new HashMap<>();
				Map<Integer, Set<String>> fixedConfValues = new HashMap<>();

				// process configuration
				for (String entry : template.getConfiguration().getAllEntries()) {
					String value = template.getConfiguration().getString(entry);
					// Type 1 holds the normal configuration and type 4 the test configuration.
					// Both sections go into the same table and differ only by this type value.
					int type = 1; // normal configuration
					if (!confValues.containsKey(type))
						confValues.put(type, new HashMap<String, String>());
					confValues.get(type).put(entry, value);
					// The fixed set is created for every type that has entries, so the lookup of
					// fixed values further down always finds a set.
					if (!fixedConfValues.containsKey(type))
						fixedConfValues.put(type, new HashSet<String>());
					if (template.getConfiguration().isFixed(entry))
						fixedConfValues.get(type).add(entry);
				}

				// process test configuration
				for (String entry : template.getTestConfiguration().getAllEntries()) {
					String value = template.getTestConfiguration().getString(entry);
					int type = 4; // test configuration
					if (!confValues.containsKey(type))
						confValues.put(type, new HashMap<String, String>());
					confValues.get(type).put(entry, value);
					if (!fixedConfValues.containsKey(type))
						fixedConfValues.put(type, new HashSet<String>());
					if (template.getTestConfiguration().isFixed(entry))
						fixedConfValues.get(type).add(entry);
				}

				// write data
				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE_CONFIGURATION, SQLConstants.COL_TEMPLATECONFIGURATION_ALL));
				stmt2 = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE_CONFIGURATION, SQLConstants.COL_TEMPLATECONFIGURATION_ALL, SQLConstants.COL_TEMPLATECONFIGURATION_PK));
				for (Entry<Integer, Map<String, String>> entry : confValues.entrySet()) {
					for (Entry<String, String> data : entry.getValue().entrySet()) {
						// remove existing configuration entries from set
						if (configurationsToDelete.containsKey(entry.getKey()) && configurationsToDelete.get(entry.getKey()).contains(data.getKey()))
							configurationsToDelete.get(entry.getKey()).remove(data.getKey());

						// add data set
						boolean insertConf = !entryExists(con, sqlConstants.TABLE_TEMPLATE_CONFIGURATION, 
								SQLConstants.COL_TEMPLATECONFIGURATION_PK, 
								new ParameterList(new int[] { Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR }, 
										new Object[] { template.getID().getMostSignificantBits(),
												template.getID().getLeastSignificantBits(), entry.getKey(), data.getKey() }));

						// insert-or-update-logic
						if (insertConf) {
							stmt.setLong(1, template.getID().getMostSignificantBits());
							stmt.setLong(2, template.getID().getLeastSignificantBits());							
							stmt.setInt(3, entry.getKey());
							stmt.setString(4, data.getKey());
							stmt.setString(5, data.getValue());
							// The fixed flag is stored per entry. Entries that are not fixed store
							// false.
							stmt.setBoolean(6, fixedConfValues.get(entry.getKey()).contains(data.getKey()));
							stmt.addBatch();
						}
						else {
							stmt2.setLong(1, template.getID().getMostSignificantBits());
							stmt2.setLong(2, template.getID().getLeastSignificantBits());							
							stmt2.setInt(3, entry.getKey());
							stmt2.setString(4, data.getKey());
							stmt2.setString(5, data.getValue());
							stmt2.setBoolean(6, fixedConfValues.get(entry.getKey()).contains(data.getKey()));
							// where ...
							stmt2.setLong(7, template.getID().getMostSignificantBits());
							stmt2.setLong(8, template.getID().getLeastSignificantBits());							
							stmt2.setInt(9, entry.getKey());
							stmt2.setString(10, data.getKey());
							stmt2.addBatch();
						}
					}
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = txMgr.close(stmt2);
				
				// delete obsolete configuration
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE_CONFIGURATION, SQLConstants.COL_TEMPLATECONFIGURATION_PK));
				for (Entry<Integer, Set<String>> entry : configurationsToDelete.entrySet()) {
					for (String dataKey : entry.getValue()) {
						stmt.setLong(1, template.getID().getMostSignificantBits());
						stmt.setLong(2, template.getID().getLeastSignificantBits());
						stmt.setInt(3, entry.getKey());
						stmt.setString(4, dataKey);
						stmt.addBatch();
					}
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);

				///////////////////////////////
				// CONFIGURATION DESCRIPTION
				// fetch existing configuration description entries
				Set<String> confDescToDelete = new HashSet<>();
				stmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_ID,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_PARENT_ID));
				stmt.setFetchSize(100);
				stmt.setLong(1, template.getID().getMostSignificantBits());
				stmt.setLong(2, template.getID().getLeastSignificantBits());
				rs = stmt.executeQuery();
				while (rs.next())
					confDescToDelete.add(SQLTools.getString(rs, 1));
				rs = txMgr.close(rs);
				stmt = txMgr.close(stmt);
				
				// update/insert
				stmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_ALL));
				stmt2 = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_ALL, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_PK));

				selCdResStmt = con.prepareStatement(SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_RESTRICTION, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_ALL, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_PARENT_ID));
				selCdResStmt.setFetchSize(50);
				insCdResStmt = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_RESTRICTION, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_ALL));
				delCdResStmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_RESTRICTION, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONRESTRICTION_PK));
				
				selCdUa = con.prepareStatement(SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_UA,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_PK,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_PARENT_ID));
				selCdUa.setFetchSize(500);
				insCdUa = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_UA,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_ALL));
				updCdUa = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_UA,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_ALL,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_PK));
				delCdUa = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_UA,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONUA_PK));
				
				selCdPd = con.prepareStatement(SimpleQueryGenerator.generateSelect(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_PLUGINS,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_PK,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_PARENT_ID));
				selCdPd.setFetchSize(50);
				insCdPd = con.prepareStatement(SimpleQueryGenerator.generateInsert(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_PLUGINS,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_ALL));
				updCdPd = con.prepareStatement(SimpleQueryGenerator.generateUpdate(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_PLUGINS,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_ALL,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_PK));
				delCdPd = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION_PLUGINS,
						SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTIONPLUGINS_PK));

				// update all configuration description entries
				for (Entry<String, ConfigurationDescription.ConfigurationEntry> confDescEntry : template.getConfigurationDescription().getEntries().entrySet()) {
					// A description entry that is already stored is removed from the delete set
					// and updated; otherwise it is inserted.
					boolean insertCD = !confDescToDelete.remove(confDescEntry.getKey());

					// insert or update
					// insert into conf-desc
					if (insertCD) {
						stmt.setLong(1, template.getID().getMostSignificantBits());
						stmt.setLong(2, template.getID().getLeastSignificantBits());
						stmt.setString(3, confDescEntry.getValue().getName());
						stmt.setString(4, confDescEntry.getValue().getDescription());
						stmt.setInt(5, confDescEntry.getValue().getDataType().getCode());
						stmt.setBoolean(6, confDescEntry.getValue().isOptional());
						stmt.addBatch();
					}
					// update conf-desc
					else {
						stmt2.setLong(1, template.getID().getMostSignificantBits());
						stmt2.setLong(2, template.getID().getLeastSignificantBits());
						stmt2.setString(3, confDescEntry.getValue().getName());
						stmt2.setString(4, confDescEntry.getValue().getDescription());
						stmt2.setInt(5, confDescEntry.getValue().getDataType().getCode());
						stmt2.setBoolean(6, confDescEntry.getValue().isOptional());
						// where ...
						stmt2.setLong(7, template.getID().getMostSignificantBits());
						stmt2.setLong(8, template.getID().getLeastSignificantBits());
						stmt2.setString(9, confDescEntry.getValue().getName());
						stmt2.addBatch();
					}

					// insert or update restrictions
					Set<String> restrictionsToDelete = new HashSet<>();
					// The restriction query binds only the template key, so it reads restrictions
					// for all description entries of the template, not just this one. Brand-new
					// entries skip the query.
					if (!insertCD) {
						selCdResStmt.setLong(1, template.getID().getMostSignificantBits());
						selCdResStmt.setLong(2, template.getID().getLeastSignificantBits());
						rs = selCdResStmt.executeQuery();
						while (rs.next())
							restrictionsToDelete.add(SQLTools.getString(rs, 4));
						rs = txMgr.close(rs);
					}
					
					for (String restriction : confDescEntry.getValue().getRestrictions()) {
						// Restrictions that already exist have no value columns to change, so they
						// are left as they are.
						if (!restrictionsToDelete.remove(restriction)) { // ... insert
							insCdResStmt.setLong(1, template.getID().getMostSignificantBits());
							insCdResStmt.setLong(2, template.getID().getLeastSignificantBits());
							insCdResStmt.setString(3, confDescEntry.getKey());
							insCdResStmt.setString(4, restriction);
							insCdResStmt.addBatch();
						}
						// else ... no changes here; nothing to do
					}
					
					// delete restrictions that do not exist anymore
					for (String restriction : restrictionsToDelete) {
						delCdResStmt.setLong(1, template.getID().getMostSignificantBits());
						delCdResStmt.setLong(2, template.getID().getLeastSignificantBits());
						delCdResStmt.setString(3, confDescEntry.getKey());
						delCdResStmt.setString(4, restriction);
						delCdResStmt.addBatch();
					}

					////////////////////////////////////
					// USER ATTRIBUTES in CONF-DESC
					selCdUa.setLong(1, template.getID().getMostSignificantBits());
					selCdUa.setLong(2, template.getID().getLeastSignificantBits());
					selCdUa.setString(3, confDescEntry.getKey());
					rs = selCdUa.executeQuery();
					Set<String> userAttributesToDeleteConfDesc = new HashSet<>();
					while (rs.next())
						userAttributesToDeleteConfDesc.add(SQLTools.getString(rs, 4));
					rs = txMgr.close(rs); // closes ResultSet
					
					// update UAs in CONF-DESC
					for (Entry<String, String> ua : confDescEntry.getValue().getUserAttributes().entrySet()) {
						if (!userAttributesToDeleteConfDesc.remove(ua.getKey())) {
							insCdUa.setLong(1, template.getID().getMostSignificantBits());
							insCdUa.setLong(2, template.getID().getLeastSignificantBits());
							insCdUa.setString(3, confDescEntry.getKey());
							insCdUa.setString(4, ua.getKey());
							insCdUa.setString(5, ua.getValue());
							insCdUa.addBatch();
						}
						else {
							updCdUa.setLong(1, template.getID().getMostSignificantBits());
							updCdUa.setLong(2, template.getID().getLeastSignificantBits());
							updCdUa.setString(3, confDescEntry.getKey());
							updCdUa.setString(4, ua.getKey());
							updCdUa.setString(5, ua.getValue());
							updCdUa.setLong(6, template.getID().getMostSignificantBits());
							updCdUa.setLong(7, template.getID().getLeastSignificantBits());
							updCdUa.setString(8, confDescEntry.getKey());
							updCdUa.setString(9, ua.getKey());
							updCdUa.addBatch();
						}
					}
					
					// delete UAs non-existing in structure
					for (String ua : userAttributesToDeleteConfDesc) {
						delCdUa.setLong(1, template.getID().getMostSignificantBits());
						delCdUa.setLong(2, template.getID().getLeastSignificantBits());
						delCdUa.setString(3, confDescEntry.getKey());
						delCdUa.setString(4, ua);
						delCdUa.addBatch();
					}

					////////////////////////////////////
					// PLUGINS in CONF-DESC
					selCdPd.setLong(1, template.getID().getMostSignificantBits());
					selCdPd.setLong(2, template.getID().getLeastSignificantBits());
					selCdPd.setString(3, confDescEntry.getKey());
					rs = selCdPd.executeQuery();
					Set<Triple<String, String, String>> pluginsToDeleteConfDesc = new HashSet<>();
					while (rs.next()) {
						Triple<String, String, String> t = new Triple<>(
								SQLTools.getString(rs, 1), SQLTools.getString(rs, 2), SQLTools.getString(rs, 3));
						pluginsToDeleteConfDesc.add(t);
					}
					rs = txMgr.close(rs); // closes ResultSet

					for (Entry<String, Set<String>> pluginExtensionPoint : confDescEntry.getValue().getSupportedPlugins().entrySet()) {
						for (String pluginID : pluginExtensionPoint.getValue()) {
							PluginData data = confDescEntry.getValue().getPluginData(pluginID);
							Map<String, String> dataMap;
							
							if (data != null)
								dataMap = data.getPluginData();
							else {
								dataMap = new HashMap<>();
								// Same as for template plugins: a plugin with no data becomes a
								// single row with null key and value.
								dataMap.put(null, null);
							}
							
							for (Entry<String, String> dataRow : dataMap.entrySet()) {
								Triple<String, String, String> t = new Triple<>(
										dataRow.getKey(), pluginID, pluginExtensionPoint.getKey());
								if (!pluginsToDeleteConfDesc.remove(t)) {
									insCdPd.setLong(1, template.getID().getMostSignificantBits());
									insCdPd.setLong(2, template.getID().getLeastSignificantBits());
									insCdPd.setString(3, confDescEntry.getKey());
									insCdPd.setString(4, pluginID);
									insCdPd.setString(5, pluginExtensionPoint.getKey());
									insCdPd.setString(6, dataRow.getKey());
									insCdPd.setString(7, dataRow.getValue());
									insCdPd.addBatch();
								}
								else {
									updCdPd.setLong(1, template.getID().getMostSignificantBits());
									updCdPd.setLong(2, template.getID().getLeastSignificantBits());
									updCdPd.setString(3, confDescEntry.getKey());
									updCdPd.setString(4, pluginID);
									updCdPd.setString(5, pluginExtensionPoint.getKey());
									updCdPd.setString(6, dataRow.getKey());
									updCdPd.setString(7, dataRow.getValue());
									updCdPd.setLong(8, template.getID().getMostSignificantBits());
									updCdPd.setLong(9, template.getID().getLeastSignificantBits());
									updCdPd.setString(10, confDescEntry.getKey());
									updCdPd.setString(11, pluginID);
									updCdPd.setString(12, pluginExtensionPoint.getKey());
									updCdPd.setString(13, dataRow.getKey());
									updCdPd.addBatch();
								}
							}
						}
					}
					
					// delete non-existing plugins
					for (Triple<String, String, String> pluginToDelete : pluginsToDeleteConfDesc) {
						delCdPd.setLong(1, template.getID().getMostSignificantBits());
						delCdPd.setLong(2, template.getID().getLeastSignificantBits());
						delCdPd.setString(3, confDescEntry.getKey());
						delCdPd.setString(4, pluginToDelete.getSecond());
						delCdPd.setString(5, pluginToDelete.getThird());
						// The delete key order differs from the select order: plugin ID, extension
						// point, then data key. The triple stores data key first, so its getters
						// are bound out of order on purpose.
						delCdPd.setString(6, pluginToDelete.getFirst());
						delCdPd.addBatch();
					}
				}
				// All description batches run after the loop, so the value rows of the description
				// entries are written before their restrictions, attributes and plugins.
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				stmt2.executeBatch();
				stmt2 = txMgr.close(stmt2);
				
				selCdResStmt = txMgr.close(selCdResStmt);
				insCdResStmt.executeBatch();
				insCdResStmt = txMgr.close(insCdResStmt);
				delCdResStmt.executeBatch();
				delCdResStmt = txMgr.close(delCdResStmt);
				
				selCdUa = txMgr.close(selCdUa);
				insCdUa.executeBatch();
				insCdUa = txMgr.close(insCdUa);
				updCdUa.executeBatch();
				updCdUa = txMgr.close(updCdUa);
				delCdUa.executeBatch();
				delCdUa = txMgr.close(delCdUa);

				selCdPd = txMgr.close(selCdPd);
				insCdPd.executeBatch();
				insCdPd = txMgr.close(insCdPd);
				updCdPd.executeBatch();
				updCdPd = txMgr.close(updCdPd);
				delCdPd.executeBatch();
				delCdPd = txMgr.close(delCdPd);
				
				// delete non-existing conf-desc entries
				stmt = con.prepareStatement(SimpleQueryGenerator.generateDelete(sqlConstants.TABLE_TEMPLATE_CONFIGURATION_DESCRIPTION, SQLConstants.COL_TEMPLATECONFIGURATIONDESCRIPTION_PK));
				// Whole description entries the model no longer has are deleted last. Their
				// restrictions, attributes and plugins are not removed by this method.
				for (String confDesc : confDescToDelete) {
					stmt.setLong(1, template.getID().getMostSignificantBits());
					stmt.setLong(2, template.getID().getLeastSignificantBits());
					stmt.setString(3, confDesc);
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt = txMgr.close(stmt);
				
				// done
				txMgr.finishTransaction(stmt);
			}
			// close secondary statements here
			finally {
				// closeQuietly is applied to every statement, even ones already closed and
				// reassigned, so a failure partway through still releases everything that was
				// opened.
				txMgr.closeQuietly(stmt2);
				txMgr.closeQuietly(insParam);
				txMgr.closeQuietly(updParam);
				txMgr.closeQuietly(selParamConf);
				txMgr.closeQuietly(insParamConf);
				txMgr.closeQuietly(updParamConf);
				txMgr.closeQuietly(delParamConf);
				txMgr.closeQuietly(selParamPd);
				txMgr.closeQuietly(insParamPd);
				txMgr.closeQuietly(updParamPd);
				txMgr.closeQuietly(delParamPd);
				txMgr.closeQuietly(selParamUa);
				txMgr.closeQuietly(insParamUa);
				txMgr.closeQuietly(updParamUa);
				txMgr.closeQuietly(delParamUa);
				txMgr.closeQuietly(selCdResStmt);
				txMgr.closeQuietly(insCdResStmt);
				txMgr.closeQuietly(delCdResStmt);
				txMgr.closeQuietly(selCdUa);
				txMgr.closeQuietly(insCdUa);
				txMgr.closeQuietly(updCdUa);
				txMgr.closeQuietly(delCdUa);
				txMgr.closeQuietly(selCdPd);
				txMgr.closeQuietly(insCdPd);
				txMgr.closeQuietly(updCdPd);
				txMgr.closeQuietly(delCdPd);
				
				// close primary statements here
				txMgr.closeTransaction(rs, stmt);
			}
		}
		catch (SQLException e) {
			// Every SQL failure from any section comes out as a DataSourceException with the
			// original as its cause.
			throw new DataSourceException("SQLException", e);
		}

		logger.finer("SQLHelpWrite.insertOrUpdateTemplate() exit");
	}
	

}
