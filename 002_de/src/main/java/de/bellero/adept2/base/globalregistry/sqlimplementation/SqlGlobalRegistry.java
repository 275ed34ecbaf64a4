/*
 * Keeps the global registry's published services in a relational database reached through a
 * JDBCDataSource service, while the inherited in-memory maps serve lookups. init resolves the data
 * source and creates the tables on first use through DbUpdateManager. start then reloads every
 * stored service of this cluster into services, indexes their global URIs in uris, and validates
 * each one, all under the write lock. writeService and removeService mirror later changes into the
 * tables. Services that fail the startup check are remembered as doubtful and get one scheduled
 * second check; isDoubtful and ensure query and consume that mark.
 */
package de.bellero.adept2.base.globalregistry.sqlimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.globalregistry.abstractimplementation.AbstractGlobalRegistry;
import de.bellero.adept2.base.globalregistry.abstractimplementation.PublishedServiceInformation;
import de.bellero.adept2.base.globalregistry.transientimplementation.TransientStorageGlobalRegistry;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * A global registry that stores information into a database.<br/>
 * Necessitates a service with the {@link JDBCDataSource} interface.<br/>
 * When starting, checks whether the stored published services are still available. Services found invalid are validated a
 * second time after a configurable delay.
 */
@ConfigurationDescription(properties =
{
        @Property(
                name = SqlGlobalRegistry.CONF_REVALIDATION_DELAY,
                defaultValue = "" + 1000 * 60 * 3,
                type = Property.Type.LONG,
                description = "The delay in milliseconds after which to validate a service a second time which has been found invalid when starting the global registry."),
})
public class SqlGlobalRegistry extends TransientStorageGlobalRegistry
{

    // Configuration key for the revalidation delay; its default, 1000 * 60 * 3, is 180000 ms,
    // which is three minutes.
    protected static final String CONF_REVALIDATION_DELAY = "RevalidationDelay";

    // Milliseconds that checkServices waits before scheduling the second check of a service found
    // invalid at startup.
    protected final long revalidationDelay;

    // (type, name) pairs of services that failed validation in checkServices; filled only there,
    // read by isDoubtful and emptied entry by entry by ensure.
    protected final Set<Pair<String, String>> doubtfulServices;

    /** The {@link JDBCDataSource} for the global registry. */
    protected JDBCDataSource dataSource;

    // Passes the superclass an array holding only "JDBCDataSource" and an empty array, then reads
    // the delay as a long, so a value that cannot be read as a long fails construction here.
    public SqlGlobalRegistry(Configuration configuration, Registry registry) throws AbortServiceException
    {
        super(configuration, registry, new String[]
        { "JDBCDataSource" }, new String[0]);
        this.revalidationDelay = configuration.getLong(CONF_REVALIDATION_DELAY);
        this.doubtfulServices = new HashSet<Pair<String, String>>();
    }

    // The data source is looked up only after super.init, through a freshly created session; every
    // later database method relies on this field being set, so they may only run after init.
    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
    {
        super.init(localExportedUris, globalExportedUris);
        SessionToken session = createSession();
        dataSource = registry.getServiceOfType(session, "JDBCDataSource", JDBCDataSource.class);

        ExtendedConnection con = null;
        try
        {
            // The update manager is bound to this class and is given one update from -1, chosen by
            // whether the main table exists, before performUpdates applies it on a dedicated
            // connection.
            DbUpdateManager um = new DbUpdateManager(SqlGlobalRegistry.class, logger);
            con = dataSource.getConnection(false);
            if (!con.tableExists("GR_Services"))
            {
                // Math.max makes the target version at least 1: if getLatestVersion returns 0, the
                // creation update still goes from -1 to 1.
                int latestVersion = Math.max(um.getLatestVersion(), 1);
                um.registerUpdate(new DbUpdateManager.Update(-1, latestVersion)
                {

                    @Override
                    public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException
                    {
                        getLogger().warning("Creating and initialising database structure for GlobalRegistry.");
                        // Builds the whole schema from the gr-create.sql resource shipped next to
                        // this class.
                        SQLTools.runSQLScript(eCon, SqlGlobalRegistry.class.getResourceAsStream("sqlscripts/gr-create.sql"));
                    }
                });
            }
            else
            {
                // make update manager happy
                um.registerUpdate(new DbUpdateManager.Update(-1, 1)
                {

                    @Override
                    public void performUpdate(ExtendedConnection eCon) throws SQLException
                    {
                        // do nothing, the database structure already exists
                    }
                });
            }
            // Runs the registered update on this connection; SQL and update failures are both
            // turned into AbortServiceException below, so the service does not start with an
            // unusable store.
            um.performUpdates(con);
        }
        catch (SQLException sqle)
        {
            String msg = "There have been problems updating the data source of the global registry.";
            throw new AbortServiceException(msg, sqle);
        }
        catch (UpdateException ue)
        {
            String msg = "There have been problems updating the data source of the global registry.";
            throw new AbortServiceException(msg, ue);
        }
        finally
        {
            // Runs on success and on failure alike.
            JDBCTools.closeQuietly(con);
        }
    }

    // The three steps depend on each other in this order: fillUris reads the services that
    // readServices filled, and checkServices validates those same entries. The write lock spans
    // all three, so any code taking the same lock waits until the maps are complete and checked.
    @Override
    public void start() throws AbortServiceException
    {
        super.start();
        lock.writeLock().lock();
        try
        {
            // retrieve currently published service information
            readServices();
            // fill URI map
            fillUris();
            // check the remaining services for validity to get rid of dead
            // components
            checkServices();
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    /**
     * Read the services and URIs from the data source. After this method has completed successfully, {@link #services} contains all service information stored in the
     * database.
     * 
     * @throws AbortServiceException
     *             If reading from the data source fails.
     */
    protected void readServices() throws AbortServiceException
    {
        // Loads every stored service of this cluster into services, grouped by type and then by
        // name, with its publishing component, local URI list and global URI list.
        try
        {
            PreparedStatement ps = null;
            PreparedStatement psLoc = null;
            PreparedStatement psGlob = null;
            ResultSet rs = null;
            ResultSet rsLoc = null;
            ResultSet rsGlob = null;
            ExtendedConnection con = dataSource.getConnection(false);
            try
            {
                String sql;
                // Derby gets a simpler main query that joins only the publishing-component table
                // and tags every row with list type 1. Its local and global lists are then read
                // per service with the two extra statements prepared here. Other databases merge
                // all three URI tables into one result through a WITH clause and UNION ALL,
                // tagging the rows 1, 2 and 3.
                if (DatabaseName.DERBY == con.getDatabaseName())
                {
                    sql = "SELECT s.ServiceID_, s.ServiceType, s.ServiceName, s.PublAgentID, "
                            + "s.PublAgentName, s.PublOrgPosID, s.PublOrgPosName, u.Position, u.URI, 1 AS ListType "
                            + "FROM GR_Services s LEFT OUTER JOIN GR_PublishComp u ON s.ServiceID_ = u.ServiceID_ "
                            + "WHERE s.ClusterName = ? ORDER BY s.ServiceID_, ListType, u.Position";
                    // for Derby the local and global URI lists are read
                    // separately for each service
                    String sql2 = "SELECT Position, URI FROM %s WHERE ServiceID_ = ?";
                    psLoc = con.prepareStatement(String.format(sql2, "GR_LocURIList"));
                    psGlob = con.prepareStatement(String.format(sql2, "GR_GlobURIList"));
                }
                else
                {
                    // create one general list of URIs via UNION ALL
                    sql = "WITH URILists AS ("
                            + "SELECT ServiceID_, Position, URI, 1 AS ListType FROM GR_PublishComp "
                            + "UNION ALL "
                            + "SELECT ServiceID_, Position, URI, 2 AS ListType FROM GR_LocURIList "
                            + "UNION ALL "
                            + "SELECT ServiceID_, Position, URI, 3 AS ListType FROM GR_GlobURIList) "
                            + "SELECT s.ServiceID_, s.ServiceType, s.ServiceName, s.PublAgentID, "
                            + "s.PublAgentName, s.PublOrgPosID, s.PublOrgPosName, u.Position, u.URI, u.ListType "
                            + "FROM GR_Services s LEFT OUTER JOIN URILists u ON s.ServiceID_ = u.ServiceID_ "
                            + "WHERE s.ClusterName = ? ORDER BY s.ServiceID_, u.ListType, u.Position";
                }
                // Both variants sort by service ID, then list type, then position. The grouping
                // loop below depends on all rows of a service being adjacent. Position order
                // rebuilds each list in the order storeUriList wrote it.
                ps = con.prepareStatement(sql);
                ps.setString(1, clusterName);

                rs = ps.executeQuery();
                // more tracks whether the result set is positioned on a row. Each outer pass
                // starts on the first row of a new service and reads that service's columns from
                // it.
                boolean more = rs.next();
                while (more)
                {
                    // read information from database
                    long servId = rs.getLong(1);
                    String servType = rs.getString(2);
                    String servName = rs.getString(3);
                    long agentId = rs.getLong(4);
                    String agentName = rs.getString(5);
                    long orgPosId = rs.getLong(6);
                    String orgPosName = rs.getString(7);
                    // collect all URIs for the current service in batches
                    List<URI> publishComp = new ArrayList<URI>();
                    List<URI> locUriList = new ArrayList<URI>();
                    List<URI> globUriList = new ArrayList<URI>();
                    // The inner loop consumes rows until the service ID changes, leaving the
                    // cursor on the first row of the next service. For example, with rows for IDs
                    // 5, 5 and 7, the first outer pass takes both rows of service 5 and stops with
                    // newServId at 7. The next pass then reads service 7 from the row the cursor
                    // already stands on.
                    long newServId = servId;
                    // as long as the service ID has not changed, there are
                    // additional URIs
                    while (more && newServId == servId)
                    {
                        // Because of the LEFT OUTER JOIN, a service with no URI rows still yields
                        // one row, whose URI and list-type columns are SQL NULL.
                        String servUri = SQLTools.getString(rs, 9);
                        int type = rs.getInt(10);
                        try
                        {
                            // add URI to the correct list, depending on
                            // the type
                            switch (type)
                            {
                            case 1:
                                publishComp.add(new URI(servUri));
                                break;
                            case 2:
                                locUriList.add(new URI(servUri));
                                break;
                            case 3:
                                globUriList.add(new URI(servUri));
                                break;
                            // A list type other than 1, 2 or 3 only logs at INFO level; the
                            // service itself is still built.
                            default:
                                // unknown type, ignore the URI and print a message
                                if (logger.isLoggable(Level.INFO))
                                {
                                    String msg = "The type '%d' is not known for an URI list (of service '/%s/%s'). Ignoring the URI '%s'.";
                                    logger.info(String.format(msg, type, servType, servName, servUri));
                                }
                                break;
                            }
                        }
                        catch (URISyntaxException urise)
                        {
                            // URI is invalid, ignore it and print a warning
                            if (logger.isLoggable(Level.WARNING))
                            {
                                // An unparsable URI is dropped on its own, with a warning, so one
                                // bad row does not keep the service or the rest of its lists from
                                // loading.
                                String msg = "'%s' is not a valid URI of type '%d' for service '/%s/%s'. Ignoring this URI.";
                                msg = String.format(msg, servUri, type, servType, servName);
                                logger.log(Level.WARNING, msg, urise);
                            }
                        }
                        more = rs.next();
                        if (more)
                            newServId = rs.getLong(1);
                    }
                    // Runs once per service, after its main rows are consumed, and fills the local
                    // and global lists from their own tables with the same skip-on-bad-URI rule.
                    if (DatabaseName.DERBY == con.getDatabaseName())
                    {
                        // local URIs
                        psLoc.setLong(1, servId);
                        rsLoc = psLoc.executeQuery();
                        while (rsLoc.next())
                        {
                            String locUri = rsLoc.getString(2);
                            try
                            {
                                locUriList.add(new URI(locUri));
                            }
                            catch (URISyntaxException urise)
                            {
                                // URI is invalid, ignore it and print a warning
                                if (logger.isLoggable(Level.WARNING))
                                {
                                    String msg = "'%s' is not a valid local URI for service '/%s/%s'. Ignoring this URI.";
                                    msg = String.format(msg, locUri, servType, servName);
                                    logger.log(Level.WARNING, msg, urise);
                                }
                            }
                        }
                        // global URIs
                        psGlob.setLong(1, servId);
                        rsGlob = psGlob.executeQuery();
                        while (rsGlob.next())
                        {
                            String globUri = rsGlob.getString(2);
                            try
                            {
                                globUriList.add(new URI(globUri));
                            }
                            catch (URISyntaxException urise)
                            {
                                // URI is invalid, ignore it and print a warning
                                if (logger.isLoggable(Level.WARNING))
                                {
                                    String msg = "'%s' is not a valid global URI for service '/%s/%s'. Ignoring this URI.";
                                    msg = String.format(msg, globUri, servType, servName);
                                    logger.log(Level.WARNING, msg, urise);
                                }
                            }
                        }
                    }

                    // build service information
                    QualifiedAgent qa = QualifiedAgent.create(agentId, agentName, orgPosId, orgPosName);
                    // All three lists are handed to the service information as collected, so any
                    // list may be empty if its rows were missing or invalid.
                    PublishedServiceInformation psi = new PublishedServiceInformation(qa, publishComp, locUriList, globUriList);
                    Map<String, PublishedServiceInformation> servInsts;
                    // Creates the per-type map on first use. A second row set with the same type
                    // and name replaces the earlier entry.
                    if (services.containsKey(servType))
                        servInsts = services.get(servType);
                    else
                    {
                        servInsts = new HashMap<String, PublishedServiceInformation>();
                        services.put(servType, servInsts);
                    }
                    servInsts.put(servName, psi);
                }

                // Resources are closed on the normal path here, and again in the finally block,
                // which also covers exits by exception.
                psLoc = JDBCTools.close(psLoc);
                psGlob = JDBCTools.close(psGlob);
                rs = JDBCTools.close(rs);
                ps = JDBCTools.close(ps);
                con = JDBCTools.close(con);
            }
            finally
            {
                JDBCTools.closeQuietly(psLoc);
                JDBCTools.closeQuietly(psGlob);
                JDBCTools.closeQuietly(con, ps, rs);
            }
        }
        catch (SQLException sqle)
        {
            String msg = "Cannot retrieve published services from storage of global registry.";
            throw new AbortServiceException(msg, sqle);
        }
    }

    /**
     * Fill {@link #uris} with the global service URIs from {@link #services}.<br/>
     * Expects {@link #services} to be filled with service information from the database.
     */
    protected void fillUris()
    {
        // Indexes only global service URIs; local URIs and the publishing component are not put
        // into uris. Each global URI is keyed to the (type, name) pair of the service that lists
        // it.
        for (Map.Entry<String, Map<String, PublishedServiceInformation>> servTypeEntry : services.entrySet())
            for (Map.Entry<String, PublishedServiceInformation> servInstEntry : servTypeEntry.getValue().entrySet())
            {
                Pair<String, String> pair = Pair.pair(servTypeEntry.getKey(), servInstEntry.getKey());
                List<URI> globUris = servInstEntry.getValue().getGlobalServiceUris();
                for (URI globUri : globUris)
                    uris.put(globUri, pair);
            }
    }

    /**
     * Check all registered services. Services found invalid are marked as doubtful and scheduled for a second validation after
     * the revalidation delay.
     */
    protected void checkServices()
    {
        // One session is created and shared by all validation calls of this pass.
        SessionToken session = createSession();
        for (Map.Entry<String, Map<String, PublishedServiceInformation>> servTypeEntry : services.entrySet())
        {
            String servType = servTypeEntry.getKey();
            for (Map.Entry<String, PublishedServiceInformation> servInstEntry : servTypeEntry.getValue().entrySet())
            {
                String servInst = servInstEntry.getKey();
                PublishedServiceInformation psi = servInstEntry.getValue();
                // A failing service is not removed here. It is marked doubtful and a
                // ServiceInvalidator with a null first argument runs after revalidationDelay
                // milliseconds on the shared executor.
                if (!validateService(session, servType, servInst, psi))
                {
                    doubtfulServices.add(Pair.pair(servType, servInst));
                    // give the service a second chance
                    executor.schedule(new AbstractGlobalRegistry.ServiceInvalidator(null, servType, servInst), revalidationDelay, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * Write a service to the data source storage.
     * 
     * @param servType
     *            The service type.
     * @param servName
     *            The service name.
     * @param psi
     *            The service information to write.
     * @throws InternalServiceException
     *             On database errors.
     */
    @Override
    protected void writeService(String servType, String servName, PublishedServiceInformation psi)
    {
        // Inserts one GR_Services row plus the rows of the three URI tables, all on the same
        // connection.
        try
        {
            PreparedStatement ps = null;
            ExtendedConnection con = dataSource.getConnection(false);
            try
            {
                ps = con.prepareStatement("INSERT INTO GR_Services VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
                // The new row's key comes from the GR_ServiceID sequence of the connection. The
                // same value links the URI rows written by storeUriList to this service.
                long servId = con.nextID("GR_ServiceID");
                QualifiedAgent qa = psi.getPublishingAgent();
                ps.setLong(1, servId);
                ps.setString(2, clusterName);
                ps.setString(3, servType);
                ps.setString(4, servName);
                ps.setLong(5, qa.getAgentID());
                ps.setString(6, qa.getAgentUserName());
                ps.setLong(7, qa.getOrgPositionID());
                ps.setString(8, qa.getOrgPositionName());
                // The ninth column gets the current time in milliseconds since the epoch.
                ps.setLong(9, System.currentTimeMillis());
                ps.executeUpdate();

                // write all URIs
                storeUriList(con, servId, "GR_PublishComp", Arrays.asList(psi.getPublishingComponent()));
                storeUriList(con, servId, "GR_LocURIList", psi.getLocalServiceUris());
                storeUriList(con, servId, "GR_GlobURIList", psi.getGlobalServiceUris());

                ps = JDBCTools.close(ps);
                con = JDBCTools.close(con);
            }
            finally
            {
                JDBCTools.closeQuietly(con, ps);
            }
        }
        catch (SQLException sqle)
        {
            // Failures become an unchecked InternalServiceException whose message names the
            // service and its global URIs.
            String msg = "Problem writing published service '/%s/%s' (%s).";
            msg = String.format(msg, servType, servName, psi.getGlobalServiceUris());
            throw new InternalServiceException(msg, sqle);
        }
    }

    /**
     * Store a list of URIs into the transaction of the SQL connection given as parameter.<br/>
     * Uses batches to write the URIs.
     * 
     * @param con
     *            The SQL connection.
     * @param servId
     *            The service ID, necessary to associate the URI with a service.
     * @param table
     *            The table to store the URIs into.
     * @param uriList
     *            The list of URIs.
     * @throws SQLException
     *             If database access fails.
     */
    protected void storeUriList(ExtendedConnection con, long servId, String table, List<URI> uriList) throws SQLException
    {
        // The caller owns the connection; only the statement is created and closed here.
        PreparedStatement ps = null;
        try
        {
            // store all URIs in a batch
            ps = con.prepareStatement(String.format("INSERT INTO %s VALUES (%s, ?, ?)", table, servId));
            // Each URI's position is its list index: a list [a, b] becomes rows (servId, 0, a) and
            // (servId, 1, b). readServices orders by this column to restore the sequence. An empty
            // list adds nothing to the batch.
            for (int i = 0; uriList.size() > i; ++i)
            {
                ps.setInt(1, i);
                ps.setString(2, uriList.get(i).toString());
                ps.addBatch();
            }
            // All rows of the list are sent in a single executeBatch call.
            ps.executeBatch();
            ps = JDBCTools.close(ps);
        }
        finally
        {
            JDBCTools.closeQuietly(ps);
        }
    }

    /**
     * Remove all stored information about the given service.
     * 
     * @param servType
     *            The service's type.
     * @param servName
     *            The service's name.
     * @throws InternalServiceException
     *             On database errors.
     */
    @Override
    protected void removeService(String servType, String servName)
    {
        try
        {
            PreparedStatement ps = null;
            ExtendedConnection con = dataSource.getConnection(false);
            try
            {
                // Rows are matched by cluster, type and name rather than by the service ID, so
                // every stored row of this service in this cluster is deleted.
                ps = con.prepareStatement("DELETE FROM GR_Services WHERE ClusterName = ?" + " AND ServiceType = ? AND ServiceName = ?");
                ps.setString(1, clusterName);
                ps.setString(2, servType);
                ps.setString(3, servName);
                ps.executeUpdate();
                ps = JDBCTools.close(ps);
                con = JDBCTools.close(con);
            }
            finally
            {
                JDBCTools.closeQuietly(con, ps);
            }
        }
        catch (SQLException sqle)
        {
            String msg = "Problem removing published service '/%s/%s'.";
            msg = String.format(msg, servType, servName);
            throw new InternalServiceException(msg, sqle);
        }
    }

    @Override
    protected boolean isDoubtful(String servType, String servName)
    {
        // True only for services that failed the startup check and have not yet been consumed by
        // ensure.
        return doubtfulServices.contains(Pair.pair(servType, servName));
    }

    @Override
    protected boolean ensure(String servType, String servName)
    {
        // Removes the doubtful mark and reports whether it was present. For a pair added by
        // checkServices, the first call returns true and any later call returns false.
        return doubtfulServices.remove(Pair.pair(servType, servName));
    }

}
