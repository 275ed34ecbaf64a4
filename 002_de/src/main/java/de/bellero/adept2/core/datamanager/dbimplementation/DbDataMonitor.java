package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataMonitor;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SimpleInputDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.InstanceNode;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.DataSourceException;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * A database-based implementation of a {@link DataMonitor}.
 *
 */
public class DbDataMonitor extends DbDataAccess implements DataMonitor {

	/**
	 * Configuration key naming the policy checked for callers without the supervisor capability.
	 */
	protected static final String CONF_RETRIEVE_DATA_VALUES_SAR	= "RetrieveDataValuesSar";

	protected final PolicyResolution polRes;

	protected final String retrDataValuesSar;

	/**
	 * <p>
	 * Instantiates a new {@link DbDataMonitor}.
	 * </p>
	 *
	 * @param conf		configuration
	 * @param polRes	policy resolution service
	 * @param dataManager the data manager that owns this data monitor
	 */
	protected DbDataMonitor(Configuration conf, PolicyResolution polRes, DbDataManager dataManager) {
		super(dataManager);

		this.polRes = polRes;

		this.retrDataValuesSar = conf.getString(CONF_RETRIEVE_DATA_VALUES_SAR);
	}
/*
 *
 * Monitoring
 *
 */

	@Override
	public Map<UUID, InputDataContainer> getCurrentDataValues(SessionToken session, Collection<InstanceNode> instTrees, Map<UUID, Map<Integer, AdeptDataType>> dataElements) {
		// Every path, including an access-control failure, is paired with sessionFinished in the
		// finally block.
		dataManager.sessionActive(session);
		try
		{
			checkAccessRight(session);

			Map<UUID, InputDataContainer> ret = new HashMap<>();
			// Keys of instLogIdMap are base template ids; only templates present in dataElements
			// are collected, so the get below finds an entry.
			Map<UUID, Collection<UUID>> instLogIdMap = collectRelevantInstLogIds(instTrees, dataElements.keySet());

			for (Entry<UUID, Collection<UUID>> entry : instLogIdMap.entrySet()) {
				Collection<UUID> instLogIds = entry.getValue();
				Map<Integer, AdeptDataType> deIds = dataElements.get(entry.getKey());

				// Skipped because an empty id list would produce a query with an empty IN clause.
				if (instLogIds.isEmpty() || deIds.isEmpty()) {
					continue;
				}

				ret.putAll(getCurrentValues(instLogIds, deIds));
			}

			return ret;
		}
		finally {
			dataManager.sessionFinished(session);
		}
	}

/*
 *
 * Internal helper
 *
 */

	/**
	 * Ensures that the given session has the necessary access right to retrieve the data values.
	 * If it does not it will throw a {@link ServiceAccessControlException}.
	 *
	 * @param session to check
	 */
	protected void checkAccessRight(SessionToken session) {
		String msg = null;

		// Fetched before the capability check so the policy lookup can use the agent's position
		// and user name.
		QualifiedAgent qa = service.getTopLevelAgent(session);

		if (!service.sessionHasOneCapability(session, "SupervisorRole")
				&& !service.sessionHasAllTopLevelCapabilities(session, "SupervisorRole")) {

			boolean valid = false;
			// A failed policy resolution counts as not a member; the cause is logged and appended
			// to the refusal message.
			try {
				valid = polRes.isMember(session, qa.getOrgPositionID(), qa.getAgentUserName(), this.retrDataValuesSar);
			} catch (PolicyResolutionException | DataSourceException e) {
				msg = "Cannot resolve policy '%s' due to an exception. Refusing to retrieve the instance data.";
				msg = String.format(msg, this.retrDataValuesSar);
				logger.log(Level.INFO, msg, e);
			}

			if (!valid) {
				StringBuilder sb = new StringBuilder("Only a valid agent or a supervisor may retrieve the instance data.");
				if (null != msg)
					sb.append('\n').append(msg);
				throw new ServiceAccessControlException(sb.toString());
			}
		}
	}

	/**
	 * Retrieves the data values of the data elements contained in the given map for the
	 * process instances that have the ids contained in the given collection.
	 *
	 * @param instLogIds List of the instance log ids to consider for the retrieval of the data values
	 * @param deIds      map linking the ids of the data elements to be retrieved to their
	 *                   respective {@link AdeptDataType}
	 * @return map of {@link SimpleInputDataContainer} containing the data values of the data elements
	 * of the respective process instances
	 */
	protected Map<UUID, InputDataContainer> getCurrentValues(Collection<UUID> instLogIds, Map<Integer,AdeptDataType> deIds)
	{
		Map<UUID, InputDataContainer> ret = new HashMap<>();

		// Data element ids become string parameter names, for example 17 becomes "17"; the same
		// conversion is applied to the result rows.
		Map<String, AdeptDataType> inParamTypes = CollectionTools.transformMap(deIds, d -> Integer.toString(d), Function.identity());
		Map<String, Serializable> inParamValues = new HashMap<>();

		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = getDataSource().getConnection(true);

			String sql = DbDataManagerSQLHelper.selectValuesForMultipleInstances(deIds.keySet(), instLogIds);

			stmt = con.prepareStatement(sql);

			// Placeholder numbering follows the SQL helper's layout: first all data element ids,
			// then two longs per instance. With 2 data elements and 3 instances, positions 1 and 2
			// hold ids and positions 3 to 8 hold the high and low halves of each UUID.
			int i = 0;
			for (int deId : deIds.keySet())
			{
				i++;
				stmt.setInt(i, deId);
			}

			for (UUID instId : instLogIds)
			{
				i++;
				stmt.setLong(i, instId.getMostSignificantBits());
				i++;
				stmt.setLong(i, instId.getLeastSignificantBits());
			}

			rs = stmt.executeQuery();

			// Rows are grouped by consecutive instance id, so the query result has to be ordered
			// by instance; otherwise a later group for the same instance replaces the earlier
			// container in ret.
			UUID prevInstId = null;
			UUID currInstId = null;
			while (rs.next())
			{
				String deId = Integer.toString(rs.getInt("dataElementID"));

				long instanceID_hi = rs.getLong("instanceID_hi");
				long instanceID_lo = rs.getLong("instanceID_lo");
				currInstId = new UUID(instanceID_hi, instanceID_lo);

				if (null == prevInstId) {
					prevInstId = currInstId;
				}

				if (!currInstId.equals(prevInstId))
				{
					// The container for the finished instance is built before inParamValues is
					// cleared and reused for the next instance, so SimpleInputDataContainer has to
					// take its own copy of the map.
					SimpleInputDataContainer sidc = new SimpleInputDataContainer(inParamTypes, inParamValues);
					ret.put(prevInstId, sidc);
					prevInstId = currInstId;

					inParamValues.clear();
				}

				// Null values are left out of the map; the parameter still exists through
				// inParamTypes.
				if (!rs.getBoolean("isNull_"))
				{
					inParamValues.put(deId, super.getValueFrom(rs, inParamTypes.get(deId)).getSecond());
				}
			}
			// Flushes the last instance; with no rows nothing is added. currInstId equals
			// prevInstId at this point.
			if (null != prevInstId)
			{
				SimpleInputDataContainer sidc = new SimpleInputDataContainer(inParamTypes, inParamValues);
				ret.put(currInstId, sidc);

				inParamValues.clear();
			}
		}
		catch (SQLException ex)
		{
			String msg = "Database access failed.";
			if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, msg, ex);
			throw new InternalServiceException(msg, ex);
		}
		finally
		{
			JDBCTools.closeQuietly(con, stmt, rs);
		}

		return ret;
	}

	/**
	 * Iterates through the given instance trees and collects the instance log ids of
	 * those instances whose base template ids are contained in the given list.
	 *
	 * @param instNodes	root nodes of the instance trees to consider for the collection of the instance log ids
	 * @param templIds	ids of the base templates whose instance log ids are supposed to be collected
	 * @return map linking the ids of the base templates to their respective instance log ids
	 */
	protected Map<UUID, Collection<UUID>> collectRelevantInstLogIds(Collection<InstanceNode> instNodes, Collection<UUID> templIds)
	{
		Map<UUID, Collection<UUID>> ret = new HashMap<>();

		for (InstanceNode instNode : instNodes)
		{
			collectRelevantInstLogIds(instNode, templIds, ret);
		}

		return ret;
	}

	/**
	 * Iterates through the given instance tree and collects the instance log ids of
	 * those instances whose base template ids are contained in the given list.
	 * The collected instance log ids are inserted into the given map at <code>ret</code>.
	 * Of the child iterations only the latest one is considered.
	 *
	 * @param instNode	root node of the instance tree to consider for the collection of instance log ids
	 * @param templIds	ids of the base templates whose instance log ids are supposed to be collected
	 * @param ret		map into which the instance info is to be added: links base template ids to the
	 * 					instance log ids of the respective instances
	 * @return map linking the ids of the base templates to their respective instance log ids
	 */
	protected Map<UUID, Collection<UUID>> collectRelevantInstLogIds(InstanceNode instNode, Collection<UUID> templIds, Map<UUID, Collection<UUID>> ret)
	{
        // One instance can match several base templates across the tree; ids are collected per
        // template in sets, so duplicate log ids are dropped.
        UUID baseTemplId = instNode.getBaseTemplId();
        if (templIds.contains(baseTemplId))
        {
            Collection<UUID> logIds;
            if (ret.containsKey(baseTemplId))
            {
                logIds = ret.get(baseTemplId);
            }
            else
            {
                logIds = new HashSet<>();
                ret.put(baseTemplId, logIds);
            }
            logIds.add(instNode.getInstRef().getLogID());
        }

		// Siblings are walked recursively and take the whole subtree along, so deep sibling chains
		// deepen the call stack.
		InstanceNode sibling = instNode.getVarParSibling();
		if (null != sibling)
		{
			collectRelevantInstLogIds(sibling, templIds, ret);
		}

		for (Map<Integer, InstanceNode> childIterations : instNode.getChildren().values())
		{
			if (!childIterations.isEmpty())
			{
				// Only the highest iteration of each child is followed; earlier iterations and
				// their subtrees are never visited.
				int iteration = Collections.max(childIterations.keySet());
				collectRelevantInstLogIds(childIterations.get(iteration), templIds, ret);
			}
		}

		return ret;
	}

}
