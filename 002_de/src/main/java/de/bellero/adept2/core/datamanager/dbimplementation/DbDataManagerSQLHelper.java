/*
 * Holds the SQL text that the database data manager runs against the data element, savepoint, data
 * value, external value, instance data container, data type and user defined function tables. Most
 * members are fixed statements whose ? placeholders callers bind in the order they appear; four
 * static methods build statements whose IN lists depend on how many element IDs or instances are
 * given. Each process instance is keyed by an instanceID_hi and instanceID_lo column pair.
 * Savepoints are inserted with valid = 0, receive data values, and are then either set to valid =
 * 1 or deleted while still invalid. Reads sort by createTime descending so the first row is the
 * newest.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.util.StringTools;

import java.util.Collection;
import java.util.UUID;

class DbDataManagerSQLHelper {

	// DB Data Entry

	final static String SelectDataElementType = "SELECT type FROM dataElements de "
			+ "WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?";

	/**
	 * Shared filter: a value counts if its savepoint is valid, or if it belongs to the given node
	 * and iteration even while that savepoint is still invalid. Binds instance hi, instance lo,
	 * element ID, node ID and iteration, in that order.
	 */
	final static String WhereValidOrNode = "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? "
			+ "AND dv.dataElementID = ? AND (sp.valid <> 0 OR (sp.nodeID = ? AND sp.iteration = ?))";

	/**
	 * Because rows come newest first, a caller that reads only the first row gets the null flag
	 * from the most recent savepoint that passes WhereValidOrNode.
	 */
	final static String SelectIsNull = "SELECT isNull_ as value FROM DM_Savepoint sp "
			+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID " + WhereValidOrNode
			+ " ORDER BY sp.createTime DESC";

	/**
	 * The %1$s slot is filled by selectIsNullDe. Five fixed placeholders come first (instance hi,
	 * lo, node, iteration, savepoint name), so the element IDs bind from index 6.
	 */
	private final static String SelectIsNullSavepoint = "SELECT dv.isNull_ AS value, dv.dataElementID AS id FROM DM_Savepoint sp "
			+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? "
			+ "AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName = ? AND dv.dataElementID IN (%1$s)";

	/**
	 * Matches the unnamed savepoint through savepointName IS NULL and has no name placeholder, so
	 * the element IDs bind from index 5 instead of 6.
	 */
	private final static String SelectIsNullImplicitSavepoint = "SELECT dv.isNull_ AS value, dv.dataElementID AS id FROM DM_Savepoint sp "
			+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? "
			+ "AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName IS NULL AND dv.dataElementID IN (%1$s)";

	/**
	 * The amount argument sets how many element ID placeholders go into the IN list, and
	 * implicitSavePoint picks which template receives them. Both templates return each element's
	 * null flag together with its ID, so the caller can match each result to its element.
	 */
	static String selectIsNullDe(int amount, boolean implicitSavePoint) {
		// This placeholder text is put into the %1$s slot of the chosen template.
		String deIds = StringTools.repeat("?", ",", amount);
		
		if (implicitSavePoint) {
			return String.format(SelectIsNullImplicitSavepoint, deIds);
		}
		
		return String.format(SelectIsNullSavepoint, deIds);
	}

	final static String SelectDataElements = "SELECT dataElementID, type FROM dataElements "
			+ "WHERE instanceID_hi = ? AND instanceID_lo = ?";
	 
	final static String InsertDataElement = "INSERT INTO dataElements(instanceID_hi, instanceID_lo, "
			+ "dataElementID, type) VALUES(?, ?, ?, ?)";

	final static String DeleteDataElement = "DELETE FROM dataElements "
			+ " WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ?";

	/**
	 * Returns the whole value history of one element across all savepoints, newest first. It does
	 * not filter on valid, so the valid column is returned for the caller to check.
	 */
	final static String SelectValuesDe = "SELECT sp.nodeID, sp.iteration, sp.createTime, sp.agent, sp.orgPosition, "
			+ "sp.valid, dv.isNull_, dv.IntegerValue, dv.BooleanValue, dv.FloatValue, dv.StringValue, dv.BLOBValue "
			+ "FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
			+ "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? ORDER BY sp.createTime DESC";

	/**
	 * External values sit in their own table with no savepoint, so the creation time, agent and
	 * org position are stored on each value row.
	 */
	final static String SelectExternalValuesDe = "SELECT createTime, agent, orgPosition, isNull_, IntegerValue, BooleanValue, "
			+ "FloatValue, StringValue, BLOBValue FROM externalDataValues "
			+ " WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ? "
			+ " ORDER BY createTime DESC";

	/**
	 * Clears only dataElements rows. Savepoints of the instance are removed by
	 * DeleteSavepointsInstance, which is a separate statement.
	 */
	final static String DeleteInstance = "DELETE FROM dataElements "
			+ " WHERE instanceID_hi = ? AND instanceID_lo = ?";

	final static String DeleteSavepointsInstance = "DELETE FROM DM_Savepoint WHERE instanceID_hi = ? AND instanceID_lo = ?"; 

	// DB Data Container

	final static String InsertDataContainer = "INSERT INTO DM_InstanceDataContainer(" +
				"ID_, instanceLogId_hi, instanceLogId_lo, instanceId_hi, instanceId_lo," +
				"nodeId, nodeIteration, readOnly, isIdc) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * The row's idc_ID must be the ID_ that InsertDataContainer gave the owning container, so the
	 * container is inserted first.
	 */
	final static String InsertDataContainerParams = "INSERT INTO DM_IdcParameter(" +
				"idc_ID, paramName, inputParam, dataType, BooleanValue, IntegerValue, "
				+ "FloatValue, StringValue, BLOBValue, udtType) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	final static String InsertDataContainerUa = "INSERT INTO DM_IdcUserAttribute(idc_ID, uaKey, uaValue) VALUES(?, ?, ?)";

	final static String InsertDataContainerPd = "INSERT INTO DM_IdcPlugin(idc_ID, pluginID, pluginExtensionPointID, "
				+ "dataKey, dataValue) VALUES(?, ?, ?, ?, ?)";

	/**
	 * ID_ is supplied by the caller and is later bound as sp_ID in InsertDataContainerSpParam,
	 * which links each parameter to its savepoint.
	 */
	final static String InsertDataContainerSp = "INSERT INTO DM_IdcSavepoint(ID_, idc_ID, savepointName, sessionState) VALUES(?, ?, ?, ?)";

	final static String InsertDataContainerSpParam = "INSERT INTO DM_IdcSpParameter(sp_ID, paramName, dataType, "
				+ "BooleanValue, IntegerValue, FloatValue, StringValue, BLOBValue, udtType) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * A container is looked up by its instance log ID pair, not by its own ID_. Several related
	 * queries below use that same pair.
	 */
	final static String SelectDataContainer = "SELECT ID_, instanceId_hi, instanceId_lo, nodeId, nodeIteration, readOnly, isIdc "
				+ "FROM DM_InstanceDataContainer WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?";

	final static String SelectDataContainerId = "SELECT ID_ FROM DM_InstanceDataContainer "
			+ "WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?";

	final static String SelectDataContainerParams = "SELECT p.paramName, p.inputParam, p.dataType, p.udtType AS type, "
			+ "p.BooleanValue, p.IntegerValue, p.FloatValue, p.StringValue, p.BLOBValue "
			+ "FROM DM_IdcParameter p JOIN DM_InstanceDataContainer d ON p.idc_ID = d.ID_ "
			+ "WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?";

	/**
	 * The RIGHT JOIN keeps the container row even when it has no user attributes, and the LEFT
	 * JOIN keeps it when it has no plugin data. Each attribute row is paired with each plugin row,
	 * so 2 attributes and 3 plugin entries give 6 result rows.
	 */
	final static String SelectDataContainerUaPd = "SELECT u.uaKey, u.uaValue, p.pluginID, p.pluginExtensionPointID, "
			+ "p.dataKey, p.dataValue FROM DM_IdcUserAttribute u RIGHT JOIN DM_InstanceDataContainer d ON u.idc_ID = d.ID_ "
			+ "LEFT JOIN DM_IdcPlugin p ON p.idc_ID = d.ID_ WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?";

	/**
	 * Ordering by savepoint ID_ lets a caller read the savepoints in step with
	 * SelectDataContainerSpParams, which is ordered by sp_ID.
	 */
	final static String SelectDataContainerSp = "SELECT s.ID_, s.savepointName, s.sessionState FROM DM_IdcSavepoint s "
			+ "JOIN DM_InstanceDataContainer d ON s.idc_ID = d.ID_ WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ? "
			+ "ORDER BY s.ID_";

	/**
	 * This joins sp_ID against an IdcSavepoint ID and that savepoint against its container, so only
	 * parameters of the container's own savepoints are returned.
	 */
	final static String SelectDataContainerSpParams = "SELECT p.sp_ID, p.paramName, p.dataType, p.udtType AS type, p.BooleanValue,"
			+ "p.IntegerValue, p.FloatValue, p.StringValue, p.BLOBValue "
			+ "FROM DM_IdcSpParameter p JOIN DM_IdcSavepoint s ON p.sp_ID = s.ID_ "
			+ "JOIN DM_InstanceDataContainer d ON s.idc_ID = d.ID_ "
			+ "WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ? ORDER BY p.sp_ID";

	/**
	 * Each delete here takes one container ID_ and clears one table.
	 */
	final static String DeleteDataContainer = "DELETE FROM DM_InstanceDataContainer WHERE ID_ = ?";

	final static String DeleteDataContainerParams = "DELETE FROM DM_IdcParameter WHERE idc_ID = ?"; 

	final static String DeleteDataContainerSp = "DELETE FROM DM_IdcSavepoint WHERE idc_ID = ?"; 

	final static String DeleteDataContainerPd = "DELETE FROM DM_IdcPlugin WHERE idc_ID = ?"; 

	final static String DeleteDataContainerUa = "DELETE FROM DM_IdcUserAttribute WHERE idc_ID = ?"; 

	// DB Savepoint Entry
	
	final static String SelectHasWrittenNodeDe = "SELECT sp.valid FROM DM_Savepoint sp "
			+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.ID_ = ? AND dv.dataElementID = ?";

	/**
	 * Lists every element written under one savepoint, together with whether that savepoint is
	 * valid.
	 */
	final static String SelectHasWrittenNode = "SELECT sp.valid, dv.dataElementID FROM DM_Savepoint sp "
			+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.ID_ = ?";

	/**
	 * InsertValue and UpdateValue bind the same eight values in the same order (null flag, four
	 * typed columns, BLOB, savepoint ID, element ID), so one binding routine can serve both.
	 */
	final static String InsertValue = "INSERT INTO DM_DataValue(isNull_, BooleanValue, IntegerValue, "
			+ "FloatValue, StringValue, BLOBValue, savepoint_ID, dataElementID) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";

	final static String UpdateValue = "UPDATE DM_DataValue SET isNull_ = ?, BooleanValue = ?, IntegerValue = ?, "
			+ "FloatValue = ?, StringValue = ?, BLOBValue = ? WHERE savepoint_ID = ? AND dataElementID = ?";

	/**
	 * The value comes with the element's declared type from dataElements, which tells the caller
	 * which typed column to read.
	 */
	final static String SelectValue = "SELECT dv.isNull_, dv.IntegerValue, dv.BooleanValue, dv.FloatValue, dv.StringValue, "
			+ "dv.BLOBValue, de.type AS type FROM dataElements de "
			+ "JOIN DM_Savepoint sp ON de.instanceID_hi =  sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo "
			+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID " + WhereValidOrNode
			+ " ORDER BY sp.createTime DESC";

	/**
	 * Unlike WhereValidOrNode, the valid flag is a bound parameter here, so a caller can read only
	 * the node's validated value or only its pending one.
	 */
	final static String SelectValueNode = "SELECT de.type, dv.isNull_, dv.BooleanValue,"
			+ "dv.IntegerValue, dv.FloatValue, dv.StringValue, dv.BLOBvalue FROM dataElements de "
			+ "JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo "
			+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID WHERE "
			+ "sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND "
			+ "sp.nodeID = ? AND sp.iteration = ? AND sp.valid = ?";

	/**
	 * The start of a statement that is cut off inside the subquery's IN list. The subquery finds
	 * the newest createTime per element and instance, and the join back to the outer rows keeps
	 * only the values written at that time.
	 */
	private final static String SelectValues = "SELECT de.instanceID_hi, de.instanceID_lo, de.dataElementID, de.type AS type, "
					+ "dv.isNull_, dv.IntegerValue, dv.BooleanValue, dv.FloatValue, dv.StringValue, dv.BLOBValue "
					+ "FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo "
					+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID "
					+ "JOIN (SELECT MAX(spi.createTime) AS crTime, dvi.dataElementID, "
					+ "spi.instanceID_hi, spi.instanceID_lo FROM DM_Savepoint spi "
					+ "JOIN DM_DataValue dvi ON spi.ID_ = dvi.savepoint_ID WHERE spi.instanceID_hi = ? AND "
					+ "spi.instanceID_lo = ? AND dvi.dataElementID IN (";

	/**
	 * Same as SelectValues, but the subquery has no fixed instance filter.
	 * selectValuesForMultipleInstances adds an optional filter on several instances after the IN
	 * list.
	 */
	private final static String SelectValuesMultInsts = "SELECT de.instanceID_hi, de.instanceID_lo, de.dataElementID, de.type AS type, "
					+ "dv.isNull_, dv.IntegerValue, dv.BooleanValue, dv.FloatValue, dv.StringValue, dv.BLOBValue "
					+ "FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo "
					+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID "
					+ "JOIN (SELECT MAX(spi.createTime) AS crTime, dvi.dataElementID, "
					+ "spi.instanceID_hi, spi.instanceID_lo FROM DM_Savepoint spi "
					+ "JOIN DM_DataValue dvi ON spi.ID_ = dvi.savepoint_ID WHERE dvi.dataElementID IN (";
	
	/**
	 * Closes the subquery so that only valid savepoints count toward the newest createTime, groups
	 * by element and instance, and joins the maximum back to the outer savepoint rows.
	 */
	private final static String WhereValidValues = " AND spi.valid <> 0 GROUP BY dvi.dataElementID, "
			+ "spi.instanceID_hi, spi.instanceID_lo) maxTime ON maxTime.crTime = sp.createTime AND "
			+ "maxTime.dataElementID = dv.dataElementID AND maxTime.instanceID_hi = sp.instanceID_hi AND "
			+ "maxTime.instanceID_lo = sp.instanceID_lo";

	private final static String OrderByInstIdDeId = " ORDER BY de.instanceID_hi, de.instanceID_lo, de.dataElementID";
	
	/**
	 * Closes the subquery in a different way: only savepoints of one node and iteration count,
	 * whether valid or not. This adds two more placeholders after those already in the prefix.
	 */
	private final static String WhereValuesNode = " AND spi.nodeID = ? AND spi.iteration = ? GROUP BY "
			+ "dvi.dataElementID, spi.instanceID_hi, spi.instanceID_lo) maxTime ON "
			+ "maxTime.crTime = sp.createTime AND maxTime.dataElementID = dv.dataElementID AND "
			+ "maxTime.instanceID_hi =  sp.instanceID_hi AND maxTime.instanceID_lo = sp.instanceID_lo";
	
	private final static String WhereSavepoint = "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND "
			+ "sp.nodeID = ? AND sp.iteration = ?";
	
	/**
	 * This is the only statement here that sets valid to 1. It marks the savepoint with that name
	 * for the node iteration as committed.
	 */
	final static String ValidateSavepoint = "UPDATE DM_Savepoint SET valid = 1 "
			+ "WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND savepointName = ?";
	
	final static String ValidateImplicitSavepoint = "UPDATE DM_Savepoint SET valid = 1 "
			+ "WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND savepointName IS NULL";

	final static String DeleteInvalidValue = "DELETE FROM DM_DataValue WHERE savepoint_ID = ? "
			+ "AND dataElementID = ?";
	
	/**
	 * The subquery must yield at most one savepoint ID. It matches only the invalid unnamed
	 * savepoint, so values that were already validated are left in place.
	 */
	final static String DeleteInvalidValueNodeImplicitSavepoint = "DELETE FROM DM_DataValue WHERE dataElementID = ? AND savepoint_ID = "
			+ "(SELECT ID_ FROM DM_Savepoint sp WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND "
			+ "sp.iteration = ? AND savepointName IS NULL AND valid = 0)";
	
	final static String DeleteInvalidValueNodeSavepoint = "DELETE FROM DM_DataValue WHERE dataElementID = ? AND savepoint_ID = "
			+ "(SELECT ID_ FROM DM_Savepoint sp WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND "
			+ "sp.iteration = ? AND savepointName = ? AND valid = 0)";

	/**
	 * Deletes all pending savepoints of a node iteration. Their DM_DataValue and DM_SessionState
	 * rows are not deleted by this statement.
	 */
	final static String DeleteInvalidSavepointsNode = "DELETE FROM DM_Savepoint "
			+ " WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND valid = 0";
	
	/**
	 * Rolls back to a named savepoint. It deletes the invalid savepoints of the same node
	 * iteration that were created after that savepoint. The named savepoint itself is kept, and so
	 * are older ones.
	 */
	final static String DeleteInvalidUntilSavepoint = "DELETE FROM DM_Savepoint WHERE ID_ IN "
			+ "(SELECT ID_ FROM DM_Savepoint sp1 WHERE sp1.instanceID_hi = ? AND sp1.instanceID_lo = ? "
			+ "AND sp1.nodeID = ? AND sp1.iteration = ? AND sp1.valid = 0 AND sp1.createTime > "
			+ "(SELECT sp2.createTime FROM DM_Savepoint sp2 WHERE sp1.instanceID_hi = sp2.instanceID_hi "
			+ "AND sp1.instanceID_lo = sp2.instanceID_lo AND sp1.nodeID = sp2.nodeID "
			+ "AND sp1.iteration = sp2.iteration and sp2.savepointName = ?))";
	
	/**
	 * The same rollback, with the unnamed savepoint as the reference point.
	 */
	final static String DeleteInvalidUntilImplicitSavepoint = "DELETE FROM DM_Savepoint WHERE ID_ IN "
			+ "(SELECT ID_ FROM DM_Savepoint sp1 WHERE sp1.instanceID_hi = ? AND sp1.instanceID_lo = ? "
			+ "AND sp1.nodeID = ? AND sp1.iteration = ? AND sp1.valid = 0 AND sp1.createTime > "
			+ "(SELECT sp2.createTime FROM DM_Savepoint sp2 WHERE sp1.instanceID_hi = sp2.instanceID_hi "
			+ "AND sp1.instanceID_lo = sp2.instanceID_lo AND sp1.nodeID = sp2.nodeID "
			+ "AND sp1.iteration = sp2.iteration and sp2.savepointName IS NULL))";
	
	private final static String WhereExternal = "WHERE ev.instanceID_hi = ? AND ev.instanceID_lo = ? AND "
			+ "ev.dataElementID = ?";

	final static String SelectIsNullExternal = "SELECT isNull_ AS value FROM externalDataValues ev "
			+ WhereExternal + " ORDER BY createTime DESC";

	/**
	 * Joins the element's type onto each external value. The newest row comes first, as in the
	 * savepoint based reads.
	 */
	final static String SelectValueExternal = "SELECT isNull_, IntegerValue, BooleanValue, FloatValue, StringValue, "
			+ "BLOBValue, de.type AS type FROM dataElements de JOIN externalDataValues ev ON "
			+ "de.instanceID_hi = ev.instanceID_hi AND de.instanceID_lo = ev.instanceID_lo AND "
			+ "de.dataElementID = ev.dataElementID " + WhereExternal + " ORDER BY createTime DESC";

	/**
	 * createTime is bound by the caller, and that time is what the external reads sort on.
	 */
	final static String InsertValueExternal = "INSERT INTO externalDataValues(instanceID_hi, instanceID_lo, "
			+ "dataElementID, createTime, agent, orgPosition, isNull_, BooleanValue, IntegerValue, "
			+ "FloatValue, StringValue, BLOBValue) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	private final static String WhereValidExternal = "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND "
			+ "dv.dataElementID = ? AND sp.Valid <> 0";

	/**
	 * Counts only validated savepoints. Unlike WhereValidOrNode, it has no exception for the
	 * current node's pending values.
	 */
	final static String SelectIsNullValidExternal = "SELECT dv.isNull_ AS value FROM DM_Savepoint sp "
			+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID " + WhereValidExternal
			+ " ORDER BY sp.createTime DESC";

	final static String SelectValueValidExternal = "SELECT isNull_, IntegerValue, BooleanValue, FloatValue, StringValue, BLOBValue, "
			+ "de.type AS type FROM dataElements de JOIN DM_Savepoint sp "
			+ "ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo "
			+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID "
			+ WhereValidExternal + " ORDER BY sp.createTime DESC";

    // DB Session State

	final static String SelectSavepoint = "SELECT ID_ FROM DM_Savepoint sp "
			+ WhereSavepoint;

	/**
	 * Descending order puts the newest ID first in case a name occurs more than once for a node
	 * iteration.
	 */
	final static String SelectSavepointId = "SELECT ID_ FROM DM_Savepoint sp "
			+ WhereSavepoint + " AND sp.savepointName = ? ORDER BY sp.createTime DESC";

	final static String SelectImplicitSavepointId = "SELECT ID_ FROM DM_Savepoint sp "
			+ WhereSavepoint + " AND sp.savepointName IS NULL ORDER BY sp.createTime DESC";

	/**
	 * Named savepoints only, oldest first. SelectSavepointsDesc below gives the same list newest
	 * first.
	 */
	final static String SelectSavepointsAsc = "SELECT savepointName FROM DM_Savepoint sp "
			+ WhereSavepoint + " AND savepointName IS NOT NULL ORDER BY createTime ASC";

	final static String SelectSavepointsDesc = "SELECT savepointName FROM DM_Savepoint sp "
			+ WhereSavepoint + " AND savepointName IS NOT NULL ORDER BY createTime DESC";

	/**
	 * Reusing a savepoint refreshes its time, agent and position and sets it back to invalid, so
	 * it must be validated again.
	 */
	final static String UpdateSavepoint = "UPDATE DM_Savepoint SET createTime = ?, agent = ?,"
			+ " orgPosition = ?, valid = 0 WHERE ID_ = ?";

	/**
	 * The session state is looked up through the savepoint's node, iteration and name.
	 * SelectSessionState instead goes straight to a known savepoint ID.
	 */
	final static String SelectSpSessionState = "SELECT sessionState FROM DM_SessionState ss JOIN DM_Savepoint sp "
			+ "ON ss.savepoint_ID = sp.ID_ " + WhereSavepoint + " AND sp.savepointName = ?";

	final static String SelectSpSessionStateImplicitSavepoint = "SELECT sessionState FROM DM_SessionState ss JOIN DM_Savepoint sp "
			+ "ON ss.savepoint_ID = sp.ID_ " + WhereSavepoint + " AND sp.savepointName IS NULL";

	final static String SelectSessionState = "SELECT sessionState FROM "
			+ " DM_SessionState WHERE savepoint_ID = ?";

	/**
	 * valid is fixed at 0 in the statement, so every new savepoint starts pending until
	 * ValidateSavepoint or ValidateImplicitSavepoint runs.
	 */
	final static String InsertSavepoint = "INSERT INTO DM_Savepoint "
			+ "(ID_,  instanceID_hi, instanceID_lo, nodeID, iteration, createTime, "
			+ "agent, orgPosition, savepointName, valid) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";

	final static String InsertSessionState = "INSERT INTO DM_SessionState "
			+ "(sessionState, savepoint_ID) VALUES(?, ?)";

	final static String UpdateSessionState = "UPDATE DM_SessionState SET sessionState = ? "
			+ "WHERE savepoint_ID = ?";

	final static String DeleteSessionState = "DELETE FROM DM_SessionState WHERE savepoint_ID = ?";

	// DB Data Types

	final static String SelectDataTypeCount = "SELECT dt.dataType, COUNT(de.dataElementID) as cnt "
			+ "FROM dataTypes dt LEFT OUTER JOIN dataElements de ON dt.dataType = de.type "
			+ "WHERE dt.dataType = ? GROUP BY dt.dataType";

	/**
	 * Types added through this statement are flagged as user defined, and DeleteDataType removes
	 * only such rows.
	 */
	final static String InsertDataType = "INSERT INTO dataTypes(dataType, isUserDefined) VALUES(?, 1)";

	final static String DeleteDataType = "DELETE FROM dataTypes WHERE dataType = ? AND isUserDefined <> 0";

	// DB User Defined Functions

	final static String InsertUDF = "INSERT INTO userDefinedFunctions(userDefinedtype, functionName, returnType, "
			+ "body, implLang) VALUES(?, ?, ?, ?, ?)";

	/**
	 * Returns a count rather than the rows. Zero means no function with that type and name exists.
	 */
	final static String ExistsUDF = "SELECT COUNT(userDefinedtype) as cnt FROM userDefinedFunctions "
			+ "WHERE userDefinedtype = ? AND functionName = ?";

	final static String DeleteUDF = "DELETE FROM userDefinedFunctions WHERE userDefinedtype = ? "
			+ "AND functionName = ?";

	final static String SelectUDF = "SELECT returnType, body, implLang FROM userDefinedFunctions "
			+ "WHERE userDefinedtype = ? AND functionName = ?";

	/**
	 * The element IDs are written into the SQL as literals joined by ", " instead of placeholders.
	 * For IDs 3 and 7 the list reads IN (3, 7). Only the instance hi and lo from the SelectValues
	 * prefix remain to be bound.
	 */
	static String selectValidValues(Collection<Integer> deIds) {
		return new StringBuilder(SelectValues)
				.append(StringTools.join(", ", deIds.toArray()))
				.append(")")
				.append(WhereValidValues).toString();
	}
	
	/**
	 * Uses the single instance prefix, so four values are bound: instance hi and lo, then node ID
	 * and iteration from WhereValuesNode. The newest value per element from that node iteration is
	 * chosen, whether its savepoint is valid or not.
	 */
	static String selectValuesNode(Collection<Integer> deIds) {
		return new StringBuilder(SelectValues)
				.append(StringTools.join(", ", deIds.toArray()))
				.append(")")
				.append(WhereValuesNode).toString();
	}
	
	/**
	 * Element IDs are bound as placeholders first, and each UUID then takes two placeholders for
	 * its hi and lo parts. With 2 elements and 3 instances, 8 values are bound in that order. The
	 * ORDER BY returns rows grouped by instance and then by element.
	 */
	static String selectValuesForMultipleInstances(Collection<Integer> deIds, Collection<UUID> instIds) {
		StringBuilder inClause =
				new StringBuilder(SelectValuesMultInsts);
		
		inClause.append(StringTools.repeat("?", ",", deIds.size()));

		inClause.append(')');
		
		// An empty instance collection adds no instance filter, so the newest valid values of the
		// listed elements are returned for every instance.
		if (0 < instIds.size()) {
			inClause.append(" AND (");
			inClause.append(StringTools.repeat("(spi.instanceID_hi = ? AND spi.instanceID_lo = ?)",
					" OR ", instIds.size()));
			inClause.append(")");
		}

		// Validity is filtered here, inside the subquery. The final ORDER BY has to come after the
		// subquery's closing join.
		inClause.append(WhereValidValues);
		inClause.append(OrderByInstIdDeId);
		
		return inClause.toString();
	}
}
