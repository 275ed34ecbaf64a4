/*
 * Reads template proxies, deployed URIs, template locks, process types and embedded subprocess
 * templates from the process repository's SQL tables, and builds model objects through a
 * ProcessModelFactory. Template IDs are stored as two long columns, the UUID's most and least
 * significant bits, so UUID 00000000-0000-0001-0000-000000000002 is queried as high 1 and low 2.
 * Each public method follows the same pattern: start a transaction on the transaction manager, run
 * one query, call finishTransaction only on success, and always call closeTransaction in a finally
 * block. Process type lookups call getTemplateProxy once for each row they read.
 */
package de.bellero.adept2.core.processrepository.storage.atomic;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLConstants;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelp;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLHelpRead;
import de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic.SQLReadConstants;
import de.bellero.adept2.core.transactionmanager.defaultimplementation.ThreadTxManager;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Adds process-repository queries to the inherited SQL read helper; getTemplateProxy also relies
 * on the inherited getTemplateStatus and getTemplateReference.
 */
public class SqlHelpReadPr extends SQLHelpRead
{
	/**
	 * Fetch size for result sets containing <code>PR_ProcessType</code> entries.
	 */
	protected static final int RS_FETCH_SIZE_TYPES = 100;

	
	/**
	 * @param sqlConstants contains all SQL constants
     * @param readConstants contains SQL constants and queries for retrieval operations
	 * @param txMgr transaction manager used for all SQL transactions
	 * @param logService the supported log service for logging
	 * @param maxStatementLength the maximum length of an SQL statement
	 */
	public SqlHelpReadPr(SQLConstants sqlConstants, SQLReadConstants readConstants, ThreadTxManager txMgr,
			LogService logService, int maxStatementLength)
	{
		super(sqlConstants, readConstants, txMgr, logService, maxStatementLength);
	}	
	

	/**
	 * One query gathers parent, time stamps, version, children, lock and deployments, so each row
	 * is the product of the outer joins: a proxy with 2 children, 1 lock and 3 deployed URIs
	 * yields 2 × 1 × 3 = 6 rows, and every proxy column repeats on all of them.
	 */
	protected static final String GET_TEMPLATE_PROXY_TEMPLATE
		= "SELECT p.TemplateIDHigh, p.TemplateIDLow, p.ParentTemplateIDHigh, p.ParentTemplateIDLow,"
		+ " p.CreationTime, p.ModificationTime, p.InternalVersion,"
		+ " c.TemplateIDHigh AS ChildIDHigh, c.TemplateIDLow AS ChildIDLow,"
		+ " l.LockingAgentID, l.LockingAgentName, l.LockingOrgPosID, l.LockingOrgPosName,"
		+ " d.SetPosition, d.ArrPosition, d.URI FROM PR_Proxy p"
		+ " LEFT OUTER JOIN PR_Proxy c ON p.TemplateIDHigh = c.ParentTemplateIDHigh"
		+ " AND p.TemplateIDLow = c.ParentTemplateIDLow"
		+ " LEFT OUTER JOIN PR_Lock l ON p.TemplateIDHigh = l.TemplateIDHigh"
		+ " AND p.TemplateIDLow = l.TemplateIDLow"
		+ " LEFT OUTER JOIN PR_Deployment d ON p.TemplateIDHigh = d.TemplateIDHigh"
		+ " AND p.TemplateIDLow = d.TemplateIDLow"
		+ " WHERE p.TemplateIDHigh = ? AND p.TemplateIDLow = ?"
		+ " ORDER BY c.CreationTime, d.SetPosition, d.ArrPosition";

	
	/**
	 * Combines the template reference from the inherited helpers with the joined proxy rows;
	 * throws DataSourceException when the template has no PR_Proxy row or when a SQLException
	 * occurs.
	 */
	public TemplateProxy getTemplateProxy(UUID templateId, ProcessModelFactory pmf) throws DataSourceException
	{
		this.logService.logMethodEntry("SqlHelpReadPr.getTemplateProxy()", null, "method entry",
				templateId, null, null, null, null);
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = this.txMgr.startTransaction(true);
			
			try
			{
				// Step 1: Get the TemplateReference.
				TemplateStatus status = super.getTemplateStatus(templateId, pmf);
				TemplateReference ref = super.getTemplateReference(templateId, status, pmf);
				
				UUID parent = null;
				List<UUID> children = new ArrayList<>();
				List<List<URI>> deployedList = new ArrayList<>();
				String internalVersion = null;
				QualifiedAgent lockingAgent = null;

				// 1. Retrieve the parent.
				// 2. Retrieve the children.
				// 3. Retrieve creationTime and modificationTime.
				// 4. Retrieve the locking agent.
				// 5. Retrieve the deployed URIs.
				
				stmt = con.prepareStatement(GET_TEMPLATE_PROXY_TEMPLATE);
				stmt.setFetchSize(25);
				stmt.setLong(1, templateId.getMostSignificantBits());
				stmt.setLong(2, templateId.getLeastSignificantBits());
				rs = stmt.executeQuery();
				
				// An empty result means the proxy row does not exist, and the code falls through
				// to the exception below.
				if (rs.next())
				{
					// Proxy exists.
					// Step 2: Look for the parent and get the time stamps.
					long high = rs.getLong(3);
					// A NULL parent column means a top-level template, and parent stays null.
					if (!rs.wasNull())
					{
						// There is a parent.
						long low = rs.getLong(4);
						parent = new UUID(high, low);
					}
						
					// Columns 3 to 7 come from the proxy row itself, so they are read once from
					// the first row and are the same on every later row.
					long creationTime = rs.getLong(5);
					long modificationTime = rs.getLong(6);
					
					internalVersion = SQLTools.getString(rs, 7, null);
					
					do
					{
						high = rs.getLong(8);
						if (!rs.wasNull())
						{
							long low = rs.getLong(9);
							UUID child = new UUID(high, low);
							// Because the deployment join multiplies rows, each child ID arrives
							// once per deployment row, 3 times in the example above, so duplicates
							// are skipped.
							if (!children.contains(child))
								children.add(child);
						}
						
						// Only the first non-NULL lock found is kept; later rows are not checked
						// once an agent is set.
						if (null == lockingAgent)
						{
							high = rs.getLong(10);
							if (!rs.wasNull())
							{
								lockingAgent = QualifiedAgent.create(high,
										SQLTools.getString(rs, 11), rs.getLong(12),
										SQLTools.getString(rs, 13));
							}
						}
						
						// A NULL SetPosition means the template has no deployments, and the row
						// only contributes a child or lock.
						int pos = rs.getInt(14);
						if (!rs.wasNull())
						{
							List<URI> uris = null;
							
							// The ORDER BY delivers set positions in ascending order, which keeps
							// pos no greater than the list size, as add(pos, ...) requires; an
							// existing set is reused.
							if (deployedList.size() > pos)
								uris = deployedList.get(pos);
							else
							{
								uris = new ArrayList<URI>();
								deployedList.add(pos, uris);
							}
							
							// The joins repeat rows, so only add URIs not yet present.
							pos = rs.getInt(15);
							if (uris.size() <= pos)
								uris.add(pos, URI.create(SQLTools.getString(rs, 16)));
						}
					} while (rs.next());
					
					// An empty child list becomes the shared immutable empty list.
					if (children.isEmpty())
						children = Collections.emptyList();
					
					// Each deployment set becomes one URI array, ordered by ArrPosition; the set
					// is a HashSet of arrays, which compare by identity.
					Set<URI[]> deployedPm;
					if (deployedList.isEmpty())
						deployedPm = Collections.emptySet();
					else
					{
						deployedPm = new HashSet<>(deployedList.size());
						for (List<URI> uris : deployedList)
							deployedPm.add(uris.toArray( new URI[uris.size()]));
					}
					TemplateProxy ret = pmf.createTemplateProxy( ref, parent, children,
							deployedPm, creationTime, modificationTime, internalVersion,
							lockingAgent);
					// finishTransaction runs only on this success path, before the finally block's
					// closeTransaction.
					this.txMgr.finishTransaction(rs, stmt);
					return ret;
				}

				String msg = "No data for proxy of template '%s' found. Is the template ID correct?";
				msg = String.format(msg, templateId);
				throw new DataSourceException(msg);
			}
			finally
			{
				// Runs on every exit, including the not-found exception, so the result set and
				// statement are handed back even on failure.
				this.txMgr.closeTransaction(rs, stmt);
			}
		}
		catch (SQLException e)
		{
			// SQL errors are wrapped so callers only see DataSourceException.
			throw new DataSourceException("SQLException", e);
		}
		finally
		{
			this.logService.logMethodExit("method exit");
		}
	}


	/**
	 * Reads only the deployment rows of one template, ordered by set position, then array
	 * position.
	 */
	protected static final String GET_DEPLOYED_URIS_FOR_TEMPLATE
		= "SELECT d.TemplateIDHigh, d.TemplateIDLow, d.SetPosition, d.ArrPosition, d.URI"
		+ " FROM PR_Deployment d WHERE d.TemplateIDHigh = ? AND d.TemplateIDLow = ?"
		+ " ORDER BY d.SetPosition, d.ArrPosition";


	/**
	 * Groups the deployment rows into one URI array per set position and returns an empty set when
	 * the template has none.
	 */
	public Set<URI[]> getDeployedUris(UUID templateId) throws DataSourceException
	{
		this.logService.logMethodEntry("SqlHelpReadPr.getDeployedUris()", null, "method entry",
				templateId, null, null, null, null);
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = this.txMgr.startTransaction(true);
			
			try
			{
				List<List<URI>> deployedList = new ArrayList<>();
				stmt = con.prepareStatement(GET_DEPLOYED_URIS_FOR_TEMPLATE);
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_URIS);
				stmt.setLong(1, templateId.getMostSignificantBits());
				stmt.setLong(2, templateId.getLeastSignificantBits());
				rs = stmt.executeQuery();
				
				while (rs.next())
				{
					int pos = rs.getInt(3);
					// Skips rows whose SetPosition is NULL.
					if (!rs.wasNull())
					{
						List<URI> uris = null;
						
						// Ascending SetPosition order keeps pos within the list size, so a new set
						// is appended exactly at its index.
						if (deployedList.size() > pos)
							uris = deployedList.get(pos);
						else
						{
							uris = new ArrayList<URI>();
							deployedList.add(pos, uris);
						}
						
						pos = rs.getInt(4);
						// No duplicate check is made here, since this query has no joins to repeat
						// rows; ascending ArrPosition keeps each insert index within the list
						// size.
						uris.add(pos, URI.create(SQLTools.getString(rs, 5)));
					}
				}

				Set<URI[]> ret;
				if (deployedList.isEmpty())
					ret = Collections.emptySet();
				else
				{
					ret = new HashSet<>(deployedList.size());
					for (List<URI> uris : deployedList)
						ret.add( uris.toArray( new URI[uris.size()]));
				}
				this.txMgr.finishTransaction(rs, stmt);
				return ret;
			}
			finally
			{
				this.txMgr.closeTransaction(rs, stmt);
			}
		}
		catch (SQLException e)
		{
			throw new DataSourceException("SQLException", e);
		}
		finally
		{
			this.logService.logMethodExit("method exit");
		}
	}

	
	/**
	 * Reads every lock row for every template; the two queries below restrict it to one template,
	 * and optionally to one agent and organisational position.
	 */
	protected static final String GET_LOCKS
		= "SELECT l.TemplateIDHigh, l.TemplateIDLow, l.LockCount,"
		+ " l.LockingAgentID, l.LockingAgentName, l.LockingOrgPosID, l.LockingOrgPosName"
		+ " FROM PR_Lock l";

	protected static final String GET_SPECIFIC_LOCK_AGENT
		= "SELECT l.TemplateIDHigh, l.TemplateIDLow, l.LockCount,"
		+ " l.LockingAgentID, l.LockingAgentName, l.LockingOrgPosID, l.LockingOrgPosName"
		+ " FROM PR_Lock l WHERE l.TemplateIDHigh = ? AND l.TemplateIDLow = ?"
		+ " AND l.LockingAgentID = ? AND l.LockingOrgPosID = ?";

	protected static final String GET_SPECIFIC_LOCK
		= "SELECT l.TemplateIDHigh, l.TemplateIDLow, l.LockCount,"
		+ " l.LockingAgentID, l.LockingAgentName, l.LockingOrgPosID, l.LockingOrgPosName"
		+ " FROM PR_Lock l WHERE l.TemplateIDHigh = ? AND l.TemplateIDLow = ?";


	/**
	 * Maps each locked template ID to its locking agent; templates without a PR_Lock row are
	 * absent, and an empty table gives an empty map.
	 */
	public Map<UUID, QualifiedAgent> getTemplateLocks() throws DataSourceException
	{
		this.logService.logMethodEntry("SqlHelpReadPr.getTemplateLocks()", null, "method entry");
		try
		{
			Map<UUID, QualifiedAgent> ret = new HashMap<>();
			ExtendedConnection con = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{
				con = this.txMgr.startTransaction(true);
				try
				{
					UUID uuid;
					QualifiedAgent lockingAgent = null;
					
					stmt = con.prepareStatement(GET_LOCKS);
					stmt.setFetchSize(RS_FETCH_SIZE_TYPES);
					rs = stmt.executeQuery();
					
					while(rs.next())
					{
						uuid = new UUID(rs.getLong(1), rs.getLong(2));
						// Column 3 is not read; the agent is built from agent ID and name and org
						// position ID and name.
						lockingAgent = QualifiedAgent.create( rs.getLong(4),
								SQLTools.getString(rs, 5), rs.getLong(6),
								SQLTools.getString(rs, 7));
						// If two rows share a template ID, the later row replaces the earlier
						// entry.
						ret.put(uuid, lockingAgent);
					}
					
					this.txMgr.finishTransaction(rs, stmt);
					return ret;
				}
				finally
				{
					this.txMgr.closeTransaction(rs, stmt);
				}
			}
			catch (SQLException e)
			{
				throw new DataSourceException("SQLException", e);
			}
		}
		finally
		{
			this.logService.logMethodExit("method exit");
		}
	}


	/**
	 * Lists every process type with the ID of its template.
	 */
	protected static final String GET_PROCESS_TYPES
		= "SELECT t.ProcessTypeID, t.Name, t.TemplateIDHigh, t.TemplateIDLow"
		+ " FROM PR_ProcessType t";


	/**
	 * Builds one ProcessType per PR_ProcessType row, loading each template proxy with a separate
	 * getTemplateProxy call, so n types cost n + 1 queries.
	 */
	public Set<ProcessType> getAllProcessTypes(ProcessModelFactory pmf) throws DataSourceException
	{
		this.logService.logMethodEntry("SqlHelpReadPr.getAllProcessTypes()", null, "method entry");
		try
		{
			Set<ProcessType> ret = new HashSet<>();
			ExtendedConnection con = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{
				con = this.txMgr.startTransaction(true);
				try
				{
					String name;
					UUID uuid;
					TemplateProxy proxy;
					
					stmt = con.prepareStatement(GET_PROCESS_TYPES);
					stmt.setFetchSize(RS_FETCH_SIZE_TYPES);
					rs = stmt.executeQuery();
					
					while(rs.next())
					{
						name = rs.getString(2);
						uuid = new UUID(rs.getLong(3), rs.getLong(4));
						// Runs while this method's result set is still open; a type whose template
						// has no proxy row makes the whole call fail with DataSourceException.
						proxy = getTemplateProxy(uuid, pmf);
						ret.add( pmf.createProcessType(name, proxy));
					}
					
					this.txMgr.finishTransaction(rs, stmt);
					return ret;
				}
				finally
				{
					this.txMgr.closeTransaction(rs, stmt);
				}
			}
			catch (SQLException e)
			{
				throw new DataSourceException("SQLException", e);
			}
		}
		finally
		{
			this.logService.logMethodExit("method exit");
		}
	}

	
	/**
	 * Selects at most one row, since ProcessTypeID is matched exactly.
	 */
	protected static final String GET_PROCESS_TYPE_BY_ID
		= "SELECT t.ProcessTypeID, t.Name, t.TemplateIDHigh, t.TemplateIDLow"
		+ " FROM PR_ProcessType t WHERE t.ProcessTypeID = ?";

	
	/**
	 * Looks up a single process type by its numeric ID and loads its template proxy; an unknown ID
	 * throws DataSourceException.
	 */
	public ProcessType getProcessType(long procTypeId, ProcessModelFactory pmf)
			throws DataSourceException
	{
		this.logService.logMethodEntry("SqlHelpReadPr.getProcessType()", null, "method entry");
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = this.txMgr.startTransaction(true);
			try
			{
				stmt = con.prepareStatement(GET_PROCESS_TYPE_BY_ID);
				stmt.setFetchSize(SQLConstants.RS_FETCH_SIZE_ENTITY_EXISTS);
				stmt.setLong(1, procTypeId);
				rs = stmt.executeQuery();
				
				if (rs.next())
				{
					String name = rs.getString(2);
					UUID uuid = new UUID(rs.getLong(3), rs.getLong(4));
					TemplateProxy proxy = getTemplateProxy(uuid, pmf);
					ProcessType ret = pmf.createProcessType(name, proxy);
					this.txMgr.finishTransaction(rs, stmt);
					return ret;
				}

				// The %,d format adds grouping separators for the default locale, so ID 1234567
				// prints as 1,234,567 in an English locale.
				String msg = "Cannot retrieve process type with ID %,d, process type not found.";
				throw new DataSourceException(String.format(msg, procTypeId));
			}
			finally
			{
				this.txMgr.closeTransaction(rs, stmt);
			}
		}
		catch (SQLException e)
		{
			throw new DataSourceException("SQLException", e);
		}
		finally
		{
			this.logService.logMethodExit("method exit");
		}
	}

	
	/**
	 * Collects the IDs of all templates reached from tlTemplId through chains of embedded
	 * subprocesses, using a temporary recursion table built by the connection.
	 */
	public Collection<UUID> getEmbeddedTemplatesOf(UUID tlTemplId) throws DataSourceException
	{
		this.logService.logMethodEntry("SqlHelpWritePr.getEmbeddedTemplatesOf()", null, "method entry");
		try
		{
			// A HashSet, so a template embedded at several places or levels appears once; with no
			// embedded subprocesses the result is empty.
			Collection<UUID> ret = new HashSet<>();
			ExtendedConnection con = null;
			Statement stmt = null;
			ResultSet rs = null;
			try
			{
				// Unlike the other reads in this class, this transaction is started with false.
				con = this.txMgr.startTransaction(false);
				try
				{
					String[] sel = new String[]{
							SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_HIGH],
							SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_LOW]};
					// The start rows are the subprocess rows owned by tlTemplId whose type is
					// embedded; the ID values are formatted into the SQL text rather than bound as
					// parameters.
					String cond = "%s = %s AND %s = %s AND %s = %s";
					cond = String.format(cond,
							SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TEMPLATE_ID_HIGH], tlTemplId.getMostSignificantBits(),
							SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TEMPLATE_ID_LOW], tlTemplId.getLeastSignificantBits(),
							SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE], Integer.toString(SQLConstants.SUBPROCESS_TYPE_EMBEDDED));
					// Recursively follow the embedded subprocesses from parent to child.
					ParentToChildConnection[] conn = new ParentToChildConnection[]{
							new ParentToChildConnection(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_HIGH], "=",
									SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TEMPLATE_ID_HIGH]),
							new ParentToChildConnection(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_REFERENCED_TEMPLATE_ID_LOW], "=",
									SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TEMPLATE_ID_LOW]),
							new ParentToChildConnection(SQLConstants.COL_SUBPROCESS_ALL[SQLConstants.IDX_SUBPROCESS_ALL_TYPE], "=",
									Integer.toString(SQLConstants.SUBPROCESS_TYPE_EMBEDDED), true)};
					
					// Returns the name of the table built from the start rows and the
					// parent-to-child links; it must be dropped again, which the finally block
					// below does.
					String recTable = con.createRecursionTable(sel, null, this.sqlConstants.TABLE_SUBPROCESS, cond, conn);
					
					try
					{
						stmt = con.createStatement();
						stmt.setFetchSize(200);
						// Reads the referenced template ID pair from every row of the recursion
						// table.
						rs = stmt.executeQuery(SQLHelp.SimpleQueryGenerator.generateSelect(recTable, sel, new String[0]));
						
						while (rs.next())
							ret.add(new UUID(rs.getLong(1), rs.getLong(2)));
						
						// Closing the result set and statement here, before the finally block
						// drops the recursion table, means no open cursor is still reading the
						// table when it is dropped.
						rs = this.txMgr.close(rs);
						stmt = this.txMgr.close(stmt);
					}
					finally
					{
						con.dropRecursionTable(recTable);
					}
					
					// The variables now hold whatever close returned, and those values are passed
					// on to finishTransaction.
					this.txMgr.finishTransaction(rs, stmt);
					return ret;
				}
				finally
				{
					this.txMgr.closeTransaction(rs, stmt);
				}
			}
			catch (SQLException sqle)
			{
				// Here the SQLException is wrapped without the extra message used by the other
				// methods.
				throw new DataSourceException(sqle);
			}
		}
		finally
		{
			this.logService.logMethodExit("method exit");
		}
	}
	
}
