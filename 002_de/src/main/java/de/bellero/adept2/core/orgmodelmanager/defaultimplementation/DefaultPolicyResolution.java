/*
 * Resolves org policies, which are expressions over the organisational model, to sets of qualified
 * agents, and checks them for syntax and resolvability. A policy text, or the policy produced by
 * evaluating a script policy, is parsed, its selections are checked against attribute metadata,
 * and every path not ending at Agent is completed through PathCompletion. OrgPolicyQueryBuilder
 * then turns it into SQL, and the recursion tables that SQL names are filled by prepareRecTable
 * before the query runs. Script handlers come from configured plugins, locally registered handlers
 * or remote script services whose URI arrays are stored in the database. The handler maps are
 * guarded by handlerAccess, while the recursion-table validity flags are changed through the
 * synchronized prepareRecTable.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.ADEPT2ServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptHandler;
import de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptService;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicSelection;
import de.bellero.adept2.core.orgmodelmanager.parser.ComplexEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.ComplexSelection;
import de.bellero.adept2.core.orgmodelmanager.parser.DynamicEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.EntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.NavFunctionInstance;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.core.orgmodelmanager.parser.Selection;
import de.bellero.adept2.core.orgmodelmanager.parser.TokenInfo;
import de.bellero.adept2.core.orgmodelmanager.parser.TokenInfoContainer;
import de.bellero.adept2.core.orgmodelmanager.parser.TransitivityType;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport.ResultType;
import de.bellero.adept2.model.orgmodel.PathCompletion;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;
import de.bellero.adept2.model.scripts.ScriptException;
import de.bellero.adept2.model.scripts.ScriptTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UriTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Sub-service of DefaultOrgModelManager; this.service gives it the model explorer, the registry,
 * session creation and the transaction manager used throughout.
 */
public class DefaultPolicyResolution extends AbstractSubService<DefaultOrgModelManager> implements
		PolicyResolution
{

    /**
     * Upper bound on the expansion rounds in prepareRecTable; with 5, a recursion table holds
     * depths 0 to 5 at most, even when the relation contains a cycle.
     */
    protected final int maxRecursionDepth;

    /**
     * FALSE means the left-to-right recursion table of that relation type must be rebuilt before a
     * query may use it. The constructor puts an entry for every recursive type, which
     * prepareRecTable relies on when it unboxes the value.
     */
    protected final Map<RelationType, Boolean> recTableValidLeftToRight;

    /**
     * Same as recTableValidLeftToRight, but for the right-to-left recursion tables.
     */
    protected final Map<RelationType, Boolean> recTableValidRightToLeft;

    /**
     * Parser shared by checkSyntax and parseResolvable; it turns policy text into an
     * EntityExpression tree and fills the report.
     */
    protected final OrgPolicyParser parser;

    /**
     * Chooses the strategy in isMemberInternal: a single combined AND query when true, two
     * separate resolutions when false.
     */
    protected final boolean intersectSupported;

    /**
     * Read from the "IteratorAliveTime" setting and handed to every QualifiedAgentResSetIterator
     * created by resolvePolicyIterator.
     */
    protected final long ITERATOR_ALIVE_TIME;

    /**
     * Read from "OrgPolicyScriptServiceInactive" and passed to
     * SQLQueries.deleteContactIfOlderThan, so a stored script service row is removed only after
     * this inactivity threshold.
     */
    protected final int orgPolicyScriptServiceInactive;

    /**
     * Completion rules that extend a path whose chain does not end at Agent; used both by
     * checkResolvability and getSarQuery.
     */
    protected PathCompletion pathCompletion;

    /**
     * Protects the following objects
     */
    protected final ReadWriteLock handlerAccess;

    /**
     * Per script type, the registered remote script service URI arrays in registration order. A
     * list position is the index stored with the database row; unregistered slots are set to null
     * so later positions stay unchanged.
     */
    protected final Map<String, List<URI[]>> unresolvedOpps;
    /**
     * Per script type, the remote script service last reached and pinged successfully, with its
     * index in the matching unresolvedOpps list.
     */
    protected final Map<String, Pair<OrgPolicyScriptService, Integer>> resolvedOpps;

    /**
     * Handlers registered directly in this process, consulted after configured plugins and before
     * remote script services.
     */
    protected final Map<String, OrgPolicyScriptHandler> orgPolicyScriptHandler;

    /**
     * Reads the configuration, marks the recursion tables of every recursive relation type as
     * stale and restores the remote script service registrations from the database. unresolvedOpps
     * is assigned last because rereadOrgPolicyScriptServices needs a working transaction manager
     * and session.
     */
    protected DefaultPolicyResolution( DefaultOrgModelManager orgModelManager,
			OrgPolicyParser parser, boolean intersectSupported,
			Configuration configuration )
    {
        super(orgModelManager);
        this.parser = parser;
        this.intersectSupported = intersectSupported;
        ITERATOR_ALIVE_TIME = configuration.getLong("IteratorAliveTime");
        this.maxRecursionDepth = configuration.getInt("MaxRecursionDepth");
        this.orgPolicyScriptServiceInactive = configuration.getInt("OrgPolicyScriptServiceInactive");
        this.recTableValidLeftToRight = new HashMap<>();
        this.recTableValidRightToLeft = new HashMap<>();
        this.pathCompletion = new PathCompletion();
        this.handlerAccess = new ReentrantReadWriteLock();
        this.resolvedOpps = new HashMap<>();
        this.orgPolicyScriptHandler = new HashMap<>();
        // Puts a FALSE flag for each recursive relation type in both directions, so that the first
        // use of any recursion table rebuilds it.
        for ( RelationType relType : RelationType.values() )
        {
            if ( relType.isRecursive() )
            {
                this.invalidateRecTables(relType);
            }
        }
        // Loads the stored URI arrays and rewrites their rows with compact indexes; see
        // rereadOrgPolicyScriptServices.
        this.unresolvedOpps = this.rereadOrgPolicyScriptServices(service.createSession());
    }

    /**
     * Checks the policy text alone: script declarations go to the script handler check, and any
     * other text only through the parser, without the model lookups of checkResolvability.
     */
    @Override
    public OrgPolicyReport checkSyntax( String orgPolicy, boolean createFullReport, boolean rejectParameterReferences )
    {
        ArgChecks.notNull(orgPolicy, "orgPolicy");

        OrgPolicyReport report = new OrgPolicyReport();

        // A script declaration is not policy syntax, so it is validated by the handler for its
        // script type instead of the parser.
        if ( ScriptTools.isScript(orgPolicy) )
        {
            this.checkScript(report, orgPolicy, rejectParameterReferences);
        }
        else
        {
            // With createFullReport false the parser is asked for a binary report, which records
            // only whether the text failed rather than each problem.
            parser.parse(orgPolicy, report, true, !createFullReport, rejectParameterReferences, null);
        }

        return report;
    }

    /**
     * Like checkSyntax, but non-script policies are also checked against the model: entity types
     * of selections, attribute existence, comparability of values, mapped attributes and path
     * completion.
     */
    @Override
    public OrgPolicyReport checkResolvability( SessionToken session, String orgPolicy, boolean createFullReport, boolean rejectParameterReferences )
			throws DataSourceException
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(orgPolicy, "orgPolicy");
        sessionActive(session);

        try
        {

            OrgPolicyReport report = new OrgPolicyReport();

            if ( ScriptTools.isScript(orgPolicy) )
            {
                this.checkScript(report, orgPolicy, rejectParameterReferences);
            }
            else
            {
                // reportOnly is true, so parseResolvable always returns null here and only the
                // report is of use.
                this.parseResolvable(session, orgPolicy, pathCompletion, report, true, !createFullReport, rejectParameterReferences);
            }

            return report;
        }
        finally
        {
            sessionFinished(session);
        }
    }

    /**
     * Marks stale the recursion tables of every recursive relation type whose left-hand entity
     * type is entType, so a change to that entity type's data is seen by the next query.
     */
    void invalidateRecTablesFor( EntityType entType )
    {
        for ( RelationType relType : RelationType.values() )
        {
            if ( relType.isRecursive()
					&& relType.leftHandEntityType() == entType )
            {
                this.invalidateRecTables(relType);
            }
        }
    }

    /**
     * Non-recursive types are ignored, so the validity maps only ever hold recursive relation
     * types. Both directions are marked stale together.
     */
    void invalidateRecTables( RelationType relType )
    {
        if ( !relType.isRecursive() )
        {
            return;
        }

        this.recTableValidLeftToRight.put(relType, Boolean.FALSE);
        this.recTableValidRightToLeft.put(relType, Boolean.FALSE);
    }

    /**
     * Materialises the transitive closure of a recursive relation into its recursion table, in one
     * direction, unless the table is already marked valid. Rows hold depth, origin, reached id and
     * a combined enabled flag. synchronized keeps two threads from rebuilding the same table at
     * once and from racing on the validity flags.
     */
    synchronized void prepareRecTable( SessionToken session, RelationType relType, boolean leftToRight )
			throws SQLException
    {
        ArgChecks.notNull(relType, "relType");

        if ( !relType.isRecursive() )
        {
            throw new IllegalArgumentException("The given relation type " + relType + " is not recursive!");
        }

        // The table name depends on both the relation type and the direction, so each direction
        // has its own table and its own flag.
        String recTableName = OmmDefImplTools.getRecTableName(relType, leftToRight);
        // A valid table is reused without touching the database; invalidateRecTables is what
        // forces a rebuild.
        if ( leftToRight )
        {
            if ( this.recTableValidLeftToRight.get(relType) .booleanValue())
            {
                return;
            }
        }
        else
        {
            if ( this.recTableValidRightToLeft.get(relType) .booleanValue())
            {
                return;
            }
        }

        ExtendedConnection con = null;
        Statement stmt = null;
        try
        {
            // All statements of the rebuild run in this one transaction, which finishTransaction
            // ends only after every level has been inserted.
            con = this.getTxManager().startTransaction(session, false, false);
            stmt = con.createStatement();

            // 1) Delete all old entries (if any)
            String query = "DELETE FROM " + recTableName;
            // Emptying the table first makes the rebuild independent of whatever an earlier build
            // or a failed one left behind.
            stmt.executeUpdate(query);

            // 2) Insert all reflexive relations
            String rightHandEntityTypeTableName = SQLTableNames.getTableNameFor(relType.rightHandEntityType());
            // Depth 0 pairs each entity of the right-hand entity type with itself (origin = id)
            // and copies its enabled flag; every deeper level is built from these rows.
            query = "INSERT INTO %1$s (depth, origin, %2$s, %3$s) SELECT 0, %2$s, %2$s, %3$s FROM %4$s";
            query = String.format(query, recTableName, "id", "enabled", rightHandEntityTypeTableName);
            stmt.executeUpdate(query);

            // 3) Insert all relations of level 1, 2, 3, ..., MAX, stop if no
            // new relation has been found
            // 3.1 Left-to-right
            if ( leftToRight )
            {
                // Each round joins the rows of depth i with the entities whose reference attribute
                // points at the reached id. Example with A(id 1), B(id 2, reference 1), C(id 3,
                // reference 2), written as (origin, id): depth 0 gives (1,1),(2,2),(3,3); depth 1
                // gives (1,2),(2,3); depth 2 gives (1,3); depth 3 inserts nothing and ends the
                // loop. A row is enabled only if the row it extends and the new entity are both
                // enabled.
                for ( int i = 0; i < this.maxRecursionDepth; i++ )
                {
                    // TODO: Check whether CASE WHEN clause can be simplified
                    // in all three statements
                    String template = "INSERT INTO %1$s (depth, origin, %2$s, %3$s)" + " SELECT %4$d, R.origin, E.%2$s, CASE WHEN (R.%3$s = 1 AND E.%3$s = 1) THEN 1 ELSE 0 END" + " FROM %1$s R JOIN %5$s E ON R.%2$s = E.%6$s" + " WHERE depth = %7$d";
                    // Argument order matters: %4$d is the new depth i + 1 and %7$d the depth being
                    // extended, i; swapping them would select no rows.
                    query = String.format(template, recTableName, "id", "enabled", i + 1, rightHandEntityTypeTableName,
							relType.oneToMReferenceAttribute(), i);
                    // A round that inserts no rows means no longer path exists, so further rounds
                    // would add nothing either.
                    int insertedRows = stmt.executeUpdate(query);

                    // and insert all other ones up to the maximum recursion
                    // depth
                    if ( insertedRows == 0 )
                    {
                        break;
                    }
                }
                // Set only after every level has been inserted; if a statement throws, the flag
                // stays FALSE and the next use rebuilds the table.
                this.recTableValidLeftToRight.put(relType, Boolean.TRUE);
            }
            // 3.2 Right-to-left
            else
            {
                // Follows the reference upwards instead: E1 is the entity reached so far and E2
                // the entity its reference attribute points to. With A(id 1), B(id 2, reference
                // 1), C(id 3, reference 2): depth 1 gives (2,1),(3,2); depth 2 gives (3,1); depth
                // 3 inserts nothing. The row is enabled only if the previous row, E1 and E2 are
                // all enabled.
                for ( int i = 0; i < this.maxRecursionDepth; i++ )
                {
                    // TODO: Check whether CASE WHEN clause can be simplified
                    // in all three statements
                    String template = "INSERT INTO %1$s (depth, origin, %2$s, %3$s)" + " SELECT %4$d, R.origin, E2.%2$s, CASE WHEN (R.%3$s = 1 AND E1.%3$s = 1 AND E2.%3$s = 1) THEN 1 ELSE 0 END" + " FROM %1$s R JOIN %5$s E1 ON R.%2$s = E1.%2$s JOIN %5$s E2 ON E1.%6$s = E2.%2$s" + " WHERE depth = %7$d";
                    query = String.format(template, recTableName, "id", "enabled", i + 1, rightHandEntityTypeTableName,
							relType.oneToMReferenceAttribute(), i);
                    int insertedRows = stmt.executeUpdate(query);

                    // and insert all other ones up to the maximum recursion
                    // depth
                    if ( insertedRows == 0 )
                    {
                        break;
                    }
                }
                // Marks the right-to-left table usable until the next invalidation.
                this.recTableValidRightToLeft.put(relType, Boolean.TRUE);
            }

            // Finish
            stmt = this.getTxManager().close(stmt);
            this.getTxManager().finishTransaction(session);
        }
        finally
        {
            // Runs on success as well as on failure; on the success path the statement has already
            // been closed and the transaction finished above.
            this.getTxManager().closeTransaction(stmt, session);
        }
    }

    /**
     * Resolves the policy and collects every row of the generated query into a set, so an agent
     * returned through several paths appears once per distinct QualifiedAgent.
     */
    @Override
    public Set<QualifiedAgent> resolvePolicy( SessionToken session, String orgPolicy )
        throws PolicyResolutionException,
               DataSourceException
    {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(orgPolicy, "orgPolicy");
        sessionActive(session);

        try
        {
            ExtendedConnection con = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            Set<QualifiedAgent> ret = new HashSet<>();

            try
            {
                con = this.getTxManager().startTransaction(session, false, false);

                // getSarQuery runs its own transactions on this session, including rebuilding
                // stale recursion tables, before this statement is prepared.
                String sarQuery = this.getSarQuery(session, orgPolicy);
                pstmt = con.prepareStatement(sarQuery);
                // Rows are fetched 200 at a time.
                pstmt.setFetchSize(200);
                rs = pstmt.executeQuery();

                while ( rs.next() )
                {
                    // Column 2 may be NULL; it is mapped to an empty string before
                    // QualifiedAgent.create is called.
                    String orgPosName = rs.getString(2);
                    if ( orgPosName == null )
                    {
                        orgPosName = "";
                    }
                    // Column order of the generated query: columns 3 and 4 are passed first, then
                    // column 1 and the name from column 2.
                    ret.add(QualifiedAgent.create(rs.getLong(3), rs.getString(4), rs.getLong(1), orgPosName));
                }

                // Success path; the closeTransaction call in the finally block runs afterwards in
                // every case.
                this.getTxManager().finishTransaction(rs, pstmt, session);

                return ret;
            }
            catch ( SQLException ex )
            {
                throw new DataSourceException(ex);
            }
            finally
            {
                this.getTxManager().closeTransaction(rs, pstmt, session);
            }
        }
        finally
        {
            sessionFinished(session);
        }
    }

    /**
     * Same query as resolvePolicy, but the rows are handed out through a remote iterator instead
     * of being collected into a set first.
     */
    @Override
    public RemoteIterator<List<QualifiedAgent>> resolvePolicyIterator( SessionToken session, String orgPolicy )
        throws PolicyResolutionException,
               DataSourceException
    {

        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(orgPolicy, "orgPolicy");
        sessionActive(session);

        try
        {
            // Built before the iterator transaction starts, because getSarQuery opens and finishes
            // transactions of its own on this session.
            String sarQuery = this.getSarQuery(session, orgPolicy);
            ManagedExtendedConnection con = null;
            ManagedPreparedStatement pstmt = null;
            ManagedResultSet rs = null;

            try
            {
                con = this.getTxManager().startIteratorTransaction(session);
                pstmt = con.prepareStatement(sarQuery);
                pstmt.setFetchSize(200);
                rs = pstmt.executeQuery();
                // The iterator takes over the open result set; ITERATOR_ALIVE_TIME is passed with
                // it.
                return new QualifiedAgentResSetIterator(rs, this.ITERATOR_ALIVE_TIME);

            }
            catch ( SQLException ex )
            {
                throw new DataSourceException(ex);
            }
            finally
            {
                // Runs whether or not the iterator was created.
                this.getTxManager().closeIteratorTransaction(rs, pstmt, session);
            }
        }
        finally
        {
            sessionFinished(session);
        }
    }

    /**
     * Turns a policy, or the policy text a script evaluates to, into SQL for resolution and makes
     * sure every recursion table that SQL needs is filled. Throws PolicyResolutionException when
     * the policy does not parse or resolve against the model.
     */
    protected String getSarQuery( SessionToken session, String orgPolicy )
        throws PolicyResolutionException,
               DataSourceException
    {
        OrgPolicyReport report = new OrgPolicyReport();

        if ( ScriptTools.isScript(orgPolicy) )
        {
            // A script policy is replaced by the policy text its handler returns; everything below
            // works on that text only.
            orgPolicy = this.evaluateScript(session, orgPolicy);
        }

        // Full report, no report-only mode, and parameter references rejected, so a resolvable
        // policy yields a completed expression tree.
        EntityExpression entExp = this.parseResolvable(session, orgPolicy, this.pathCompletion, report, false, false, true);
        // Only the description of the first ERROR entry goes into the exception message; the other
        // entries are dropped.
        if ( report.getOverallResult() == ResultType.ERROR )
        {
            String details = "";
            for ( OrgPolicyReport.Entry entry : report.getEntries() )
            {
                if ( entry.getResultType() == ResultType.ERROR )
                {
                    details = entry.getDescription();
                    break;
                }
            }
            String msg = "The OrgPolicy \"%s\" is not resolvable. Reason: %s";
            msg = String.format(msg, orgPolicy, details);
            throw new PolicyResolutionException(msg);
        }

        try
        {

            // The query is built in a transaction of its own, which is closed before any recursion
            // table is touched.
            ExtendedConnection con = this.getTxManager().startTransaction(session, true);
            String query;
            RecTableRef[] recTables;
            try
            {
                OrgPolicyQueryBuilder builder = new OrgPolicyQueryBuilder(con, this.service);
                // The builder also collects which recursion tables the generated SQL joins, read
                // right after.
                query = builder.buildSqlForSar(entExp, true);
                recTables = builder.getRequiredRecursionTables();
                this.getTxManager().finishTransaction(session);
            }
            finally
            {
                this.getTxManager().closeTransaction(session);
            }
            // Each required table is prepared before the query is returned, so a table marked
            // stale by invalidateRecTables is rebuilt before the query runs.
            if ( recTables.length > 0 )
            {
                this.getTxManager().startTransaction(session, false);
                try
                {
                    for ( RecTableRef rec : recTables )
                    {
                        // Tables already marked valid return at once inside prepareRecTable.
                        this.prepareRecTable(session, rec.relType, rec.leftToRight);
                    }
                    this.getTxManager().finishTransaction(session);
                }
                finally
                {
                    this.getTxManager().closeTransaction(session);
                }
            }

            return query;
        }
        catch ( SQLException ex )
        {
            throw new DataSourceException(ex);
        }

    }

    /**
     * Parses the policy and checks it against the model, completing each chain that does not end
     * at Agent and splicing the completed expression back into the tree. Problems go to the
     * report; in binary mode the detailed messages are suppressed and one summary error is added.
     * Returns null when checking failed or reportOnly is set, otherwise the possibly replaced root
     * expression.
     */
    protected EntityExpression parseResolvable( SessionToken session, String orgPolicy, PathCompletion completion, OrgPolicyReport report,
			boolean reportOnly, boolean binaryReport, boolean rejectParameterReferences )
			throws DataSourceException
    {

        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(orgPolicy, "orgPolicy");
        ArgChecks.notNull(report, "report");
        sessionActive(session);

        try
        {
            TokenInfoContainer tokenInfos = new TokenInfoContainer();

            // tokenInfos receives the column ranges of tokens so each error can point at the part
            // of the text that caused it.
            EntityExpression policy = this.parser.parse(orgPolicy, report, false, binaryReport, rejectParameterReferences, tokenInfos);

            ModelExplorer explorer = this.service.getModelExplorer();
            boolean failed = false;
            // On a parse error the tree is not walked, since it may be incomplete.
            if ( report.getOverallResult() == ResultType.ERROR )
            {
                failed = true;
            }
            else
            {

                // Depth-first walk with explicit stacks; parentage remembers each sub-expression's
                // complex parent so a completed path can replace the original in that parent.
                List<EntityExpression> entStack = new ArrayList<>();
                List<Selection> selStack = new ArrayList<>();
                Map<EntityExpression, ComplexEntityExpression> parentage = new HashMap<>();

                entStack.add(policy);
                while ( entStack.size() > 0 )
                {
                    // Popping from the end makes the list act as a stack.
                    EntityExpression exp = entStack.remove(entStack.size() - 1);
                    if ( exp instanceof ComplexEntityExpression )
                    {
                        ComplexEntityExpression complexExp = (ComplexEntityExpression) exp;
                        int count = complexExp.getSubExpressionCount();
                        for ( int i = 0; i < count; i++ )
                        {
                            EntityExpression subExp = complexExp.getSubExpressionAt(i);
                            // The parent is recorded before descending, so it is known when this
                            // sub-expression is later completed.
                            parentage.put(subExp, complexExp);
                            entStack.add(subExp);
                        }
                    }
                    else if ( exp instanceof AtomicEntityExpression )
                    {
                        AtomicEntityExpression atomicExp = (AtomicEntityExpression) exp;

                        // Each chain position has an entity type and may carry a selection that
                        // filters that entity type.
                        int count = atomicExp.getChainLength();
                        for ( int typeIndex = 0; typeIndex < count; typeIndex++ )
                        {
                            EntityType entType = atomicExp.getEntityTypeAt(typeIndex);

                            // selStack is always drained by the loop below, so it is empty again
                            // at the start of each chain position.
                            if ( atomicExp.getSelectionAt(typeIndex) != null )
                            {
                                selStack.add(atomicExp.getSelectionAt(typeIndex));
                            }

                            while ( selStack.size() > 0 )
                            {
                                // Complex selections are flattened; only atomic selections are
                                // checked.
                                Selection sel = selStack.remove(selStack.size() - 1);
                                if ( sel instanceof ComplexSelection )
                                {
                                    ComplexSelection complexSel = (ComplexSelection) sel;
                                    int selCount = complexSel.getSubSelectionCount();
                                    for ( int j = 0; j < selCount; j++ )
                                    {
                                        selStack.add(complexSel.getSubSelectionAt(j));
                                    }
                                }
                                else if ( sel instanceof AtomicSelection )
                                {
                                    AtomicSelection atomicSel = (AtomicSelection) sel;
                                    EntityType localEntType = atomicSel.getEntityType();
                                    String attrName = atomicSel.getAttributeName();
                                    CmpOperator cmpOperator = atomicSel.getCmpOperator();
                                    Object value = atomicSel.getValue();

                                    // By default an attribute is looked up on the entity type of
                                    // the current chain position.
                                    EntityType entityTypeToCheck = entType;

                                    // A selection naming another entity type is allowed only for
                                    // ROLE inside SUBSTITUTION_RULE, where attributes are then
                                    // looked up on ROLE; any other mismatch fails and skips the
                                    // attribute checks.
                                    if ( localEntType != null
											&& entType != localEntType )
                                    {
                                        if ( entType == EntityType.SUBSTITUTION_RULE
												&& localEntType == EntityType.ROLE )
                                        {
                                            entityTypeToCheck = localEntType;
                                        }
                                        else
                                        {
                                            entityTypeToCheck = null;
                                            failed = true;
                                            if ( !binaryReport )
                                            {
                                                // At position 0 the second range points at the start
                                                // entity type; later positions point at the
                                                // navigation function that led there, at index
                                                // typeIndex - 1.
                                                if ( typeIndex == 0 )
                                                {
                                                    reportError(report, "The entity type " + localEntType + " cannot be used within a selection on the entity type " + entType + "!",
                                                    		tokenInfoToRange(tokenInfos.get(atomicSel + ".entityType")), tokenInfoToRange(tokenInfos.get(atomicExp + ".startEntityType")));
                                                }
                                                else
                                                {
                                                    NavFunctionInstance funcInst = atomicExp.getFunctionAt(typeIndex - 1);
                                                    reportError(report, "The entity type " + localEntType + " cannot be used within a selection on the entity type " + entType + "!",
                                                    		tokenInfoToRange(tokenInfos.get(atomicSel + ".entityType")), tokenInfoToRange(tokenInfos.get(funcInst)));
                                                }
                                            }
                                        }
                                    }

                                    if ( entityTypeToCheck != null )
                                    {

                                        // Attribute metadata is read through the model explorer
                                        // for this session, so the checks follow the current
                                        // model.
                                        AttributeMetaData meta = explorer.getAttributeMetaData(session, entityTypeToCheck);
                                        AttributeMetaData.MetaDataElement attr = meta.get(attrName);
                                        if ( attr == null )
                                        {
                                            failed = true;
                                            if ( !binaryReport )
                                            {
                                                reportError(report, "The entity type " + entityTypeToCheck + " doesn't have an attribute '" + attrName + "'",
                                                		tokenInfoToRange(tokenInfos.get(atomicSel + ".attributeName")));
                                            }
                                        }
                                        else
                                        {
                                            DataType odt;
                                            // A parameter reference is compared by its declared
                                            // data type, a literal by the type of its value.
                                            if ( value instanceof ParameterRef )
                                            {
                                                odt = DataType.fromAdeptDataType(((ParameterRef) value).getDataType());
                                            }
                                            else
                                            {
                                                odt = DataType.getDataTypeForObject(value);
                                            }
                                            DataType adt = attr.getDataType();
                                            // A selection without a comparison operator skips the
                                            // comparability check.
                                            if ( cmpOperator != null
													&& !cmpOperator.canCompare(adt, odt) )
                                            {
                                                String valueMetaType;
                                                if ( value instanceof ParameterRef )
                                                {
                                                    valueMetaType = "parameter";
                                                }
                                                else
                                                {
                                                    valueMetaType = "literal";
                                                }
                                                failed = true;
                                                if ( !binaryReport )
                                                {
                                                    String msg = "The given %s type %s is not comparable to the attribute type %s!";
                                                    msg = String.format(msg, valueMetaType, odt, adt);
                                                    reportError(report, msg,
                                                    		tokenInfoToRange(tokenInfos.get(atomicSel + ".attributeName")),
                                                    		tokenInfoToRange(tokenInfos.get(atomicSel + ".value")));
                                                }
                                            }
                                            // Mapped attributes that are not imported set failed
                                            // and are described only in full reports.
                                            if ( attr.getMappedTo() != null
													&& !attr.isImported() )
                                            {
                                                failed = true;
                                                if ( !binaryReport )
                                                {
                                                    String msg = "The attribute '%s' cannot be accessed in an OrgPolicy. Mapped LDAP attributes can only be accessed if they are imported.";
                                                    msg = String.format(msg, attrName);
                                                    reportError(report, msg,
                                                    		tokenInfoToRange(tokenInfos.get(atomicSel + ".attributeName")));
                                                }
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // Any other Selection subclass is outside what this walk
                                    // supports, so it stops with an AssertionError rather than
                                    // passing the selection unchecked.
                                    String msg = "Unrecognised/unknown subclass of Selection encountered: " + sel.getClass();
                                    throw new AssertionError(msg);
                                }
                            }
                        }
                        // Completion is skipped when completion is null or the chain already ends
                        // at Agent.
                        if ( completion != null
								&& atomicExp.getEndOfChainEntityType() != EntityType.AGENT )
                        {
                            // completePath returns the same object when it only appended
                            // functions, a new union when the path forked, or null when no
                            // completion exists.
                            EntityExpression result = this.completePath(atomicExp, completion, report, tokenInfos);
                            if ( result != atomicExp )
                            {
                                // No parent means the expression is the root, so policy itself is
                                // replaced.
                                ComplexEntityExpression parent = parentage.get(atomicExp);
                                if ( parent == null )
                                {
                                    policy = result;
                                }
                                else
                                {
                                    boolean found = false;
                                    int count1 = parent.getSubExpressionCount();
                                    for ( int i = 0; i < count1; i++ )
                                    {
                                        // Matched by identity, so only this exact object is
                                        // replaced even if an equal sub-expression occurs
                                        // elsewhere.
                                        if ( parent.getSubExpressionAt(i) == atomicExp )
                                        {
                                            parent.replaceSubExpressionAt(i, result);
                                            found = true;
                                            break;
                                        }
                                    }
                                    if ( !found )
                                    {
                                        throw new AssertionError("Sorry, I screwed up!");
                                    }
                                }
                            }
                        }
                    }
                    else if ( exp instanceof DynamicEntityExpression )
                    {
                        // nothing to check for dynamic expressions
                    }
                    else
                    {
                        // Any other EntityExpression subclass cannot be checked or completed, so
                        // resolution stops here.
                        String msg = "Unrecognised/unknown subclass of EntityExpression encountered: " + exp.getClass();
                        throw new IllegalStateException(msg);
                    }
                }
            }
            // In binary mode the checks above added no entries of their own, so this single error
            // marks the failure.
            if ( failed )
            {
                if ( binaryReport )
                {
                    report.addEntry(ResultType.ERROR, "The parsing failed!");
                }
            }
            // reportOnly callers only want the report, so they get null even for a valid policy.
            if ( failed
					|| reportOnly )
            {
                return null;
            }

            return policy;
        }
        finally
        {
            sessionFinished(session);
        }
    }

    /**
     * Extends a chain not ending at Agent by completion functions until every path ends at Agent.
     * An entity type with several completions forks the path; the forks are joined in a UNION.
     * Returns the extended chain, the union, or null if some end type has no completion.
     */
    private EntityExpression completePath( AtomicEntityExpression origAtomicExp, PathCompletion completion, OrgPolicyReport report,
			TokenInfoContainer tokenInfos )
    {
        boolean failed = false;
        AtomicEntityExpression atomicExp = origAtomicExp;

        // Stack of paths still to complete; the first n - 1 completions of a type go to duplicates
        // and the last one to the path itself, so origAtomicExp is changed in place.
        List<AtomicEntityExpression> forks = new ArrayList<>(2);
        ComplexEntityExpression cmplExp = null;

        forks.add(atomicExp);
        while ( forks.size() > 0 )
        {
            atomicExp = forks.remove(forks.size() - 1);
            // The type of the last chain position decides whether the path is complete.
            EntityType endOfPathType = atomicExp.getEntityTypeAt(atomicExp.getChainLength() - 1);
            if ( endOfPathType == EntityType.AGENT )
            {
                // The union is created only when a finished path is popped while others are still
                // pending, so a path that never forks is returned without a union.
                if ( forks.size() > 0
						&& cmplExp == null )
                {
                    cmplExp = new ComplexEntityExpression(ComplexEntityExpression.Type.UNION);
                }
                if ( cmplExp != null )
                {
                    cmplExp.addSubExpression(atomicExp);
                }
            }
            else
            {
                // Example: if Role had the completions f1 and f2, the stack would receive a copy
                // of the path plus f1 and the path itself plus f2; once both end at Agent they
                // become the two members of a union.
                NavFunction[] functions = completion.getCompletionsFor(endOfPathType);
                if ( functions == null )
                {
                    failed = true;
                    // Without a report there is nowhere to describe the error, so the whole
                    // completion is abandoned at once.
                    if ( report == null )
                    {
                        return null;
                    }
                    reportError(report, "There is no path completion defined for the entity type " + endOfPathType + "!",
                    		tokenInfoToRange(tokenInfos.get(origAtomicExp)));
                    // The remaining forks are still processed so their errors are reported too,
                    // but failed makes the method return null.
                    continue;
                }
                // The last function is appended to the path itself, so duplicates are made only
                // for the other functions.
                for ( int i = 0; i < functions.length; i++ )
                {
                    NavFunction func = functions[i];
                    if ( i == functions.length - 1 )
                    {
                        atomicExp.appendFunction(func, TransitivityType.NONE, null);
                        forks.add(atomicExp);
                    }
                    else
                    {
                        AtomicEntityExpression copy = atomicExp.duplicate();
                        copy.appendFunction(func, TransitivityType.NONE, null);
                        forks.add(copy);
                    }
                }
            }
        }
        // Any missing completion makes the whole result null, even if other forks reached Agent.
        if ( failed )
        {
            return null;
        }
        // No fork occurred, so the single extended path is the result.
        if ( cmplExp == null )
        {
            return atomicExp;
        }
        return cmplExp;
    }

	/**
	 * Converts the recorded token position into a report range spanning its begin and end columns.
	 */
	private static OrgPolicyReport.Range tokenInfoToRange(TokenInfo info) {
		return new OrgPolicyReport.Range(info.getBeginColumn(), info.getEndColumn());
	}

	/**
	 * A null report is ignored, so callers need not test for one.
	 */
	private void reportWarning(OrgPolicyReport report, String message, OrgPolicyReport.Range... ranges) {
		if (report != null) {
			report.addEntry(OrgPolicyReport.ResultType.WARNING, message, ranges);
		}
	}

	/**
	 * A null report is ignored; completePath relies on this when it has no report.
	 */
	private void reportError(OrgPolicyReport report, String message, OrgPolicyReport.Range... ranges) {
		if (report != null) {
			report.addEntry(OrgPolicyReport.ResultType.ERROR, message, ranges);
		}
	}

	/**
	 * Tests whether the agent with this user name holding the given org position is selected by
	 * the policy, by combining the policy with a member policy built from both values.
	 */
	@Override
	public boolean isMember(SessionToken session, long orgPositionID, String agentUserName, String orgPolicy)
        throws PolicyResolutionException,
               DataSourceException
		{
			ArgChecks.notBlank(agentUserName, "agentUserName");
			ArgChecks.notNull(orgPolicy, "orgPolicy");
            sessionActive(session);

            try
            {
                // The user name goes inside a quoted literal below, so a quote in it would end the
                // literal early.
                checkUserNameLiteral(agentUserName);
                // Example: orgPositionID 7 and user name bob give
                // OrgPosition(id=7).getAgents(userName='bob').
                String memberPolicy = "OrgPosition(%s=%d).getAgents(%s='%s')";
                memberPolicy = String.format(memberPolicy, "id", orgPositionID, "userName", agentUserName);

                return this.isMemberInternal(session, orgPolicy, memberPolicy);
            }
            finally
            {
                sessionFinished(session);
            }
		}

	/**
	 * Tests whether the policy selects any agent of the given org position; example: 7 gives
	 * OrgPosition(id=7).
	 */
	@Override
	public boolean isMember(SessionToken session, long orgPositionID, String orgPolicy) throws PolicyResolutionException, DataSourceException
	{
		ArgChecks.notNull(orgPolicy, "orgPolicy");
        sessionActive(session);

        try
        {
            String memberPolicy = "OrgPosition(%s=%d)";
            memberPolicy = String.format(memberPolicy, "id", orgPositionID);

            return this.isMemberInternal(session, orgPolicy, memberPolicy);
        }
        finally
        {
            sessionFinished(session);
        }
	}

	/**
	 * Tests whether the policy selects the agent with this user name, whatever its org position.
	 */
	@Override
	public boolean isMember(SessionToken session, String agentUserName, String orgPolicy)
        throws PolicyResolutionException,
               DataSourceException
		{
			ArgChecks.notBlank(agentUserName, "agentUserName");
			ArgChecks.notNull(orgPolicy, "orgPolicy");
            sessionActive(session);

            try
            {
                checkUserNameLiteral(agentUserName);

                // Example: user name bob gives Agent(userName='bob').
                String memberPolicy = "Agent(%s='%s')";
                memberPolicy = String.format(memberPolicy, "userName", agentUserName);

                return this.isMemberInternal(session, orgPolicy, memberPolicy);
            }
            finally
            {
                sessionFinished(session);
            }
		}

	/**
	 * Rejects names containing a single quote, which cannot be placed inside the quoted literal of
	 * the member policy.
	 */
	private static void checkUserNameLiteral(String agentUserName) throws PolicyResolutionException
	{
		if ( agentUserName.indexOf('\'') >= 0 )
		{
			String msg = "The agent user name '%s' cannot be used as a literal within an OrgPolicy.";
			msg = String.format(msg, agentUserName);
			throw new PolicyResolutionException(msg);
		}
	}

	/**
	 * Decides membership either by one resolution of "(policy) AND member" or by resolving the
	 * member policy and the policy separately and looking for a common QualifiedAgent.
	 */
	private boolean isMemberInternal(SessionToken session, String orgPolicy, String memberPolicy)
        throws PolicyResolutionException,
               DataSourceException
	{

			boolean ret = false;

			if ( this.intersectSupported )
			{
				// The 7 extra characters are the "(" and the ") AND " appended around the two
				// policies.
				StringBuilder sb = new StringBuilder(orgPolicy.length() + memberPolicy.length() + 7);
				sb.append("(").append(orgPolicy).append(") AND ");
				sb.append(memberPolicy);

				// Any row at all means some agent satisfies both the policy and the member policy.
				ret = this.resolvePolicy(session, sb.toString()).size() > 0;
			}
			else
			{
				// Step 1: Check, if agent name is correct

				Set<QualifiedAgent> users = this.resolvePolicy(session, memberPolicy);
				// If the member policy matches nobody, the policy cannot contain the member, so
				// the second resolution is skipped.
				if ( users.size() == 0 )
				{
					ret = false;
				}
				else if ( "Agent".equalsIgnoreCase(orgPolicy)
						|| "Agent()".equalsIgnoreCase(orgPolicy) )
				{
					// since "Agent" always returns all agents
					ret = true;
				}
				else
				{
					// Step 2: Check if agent is within result set
					Set<QualifiedAgent> results = this.resolvePolicy(session, orgPolicy);
					// Membership means at least one QualifiedAgent of the member policy is also in
					// the policy result, compared by QualifiedAgent equality.
					for ( QualifiedAgent qa : users )
					{
						if ( results.contains(qa) )
						{
							ret = true;
							break;
						}
					}
				}
			}
			return ret;
		}


	/**
	 * Validates a script policy without evaluating it, adding an ERROR entry for a declaration
	 * that does not parse, a missing handler, a failure to get one, or each error the handler
	 * reports.
	 */
	protected void checkScript( OrgPolicyReport report, String scriptDeclaration, boolean rejectParamRefs )
	{
		Script script = null;
		try
		{
			// Parameter references are allowed in the declaration exactly when rejectParamRefs is
			// false.
			script = ScriptTools.parseScriptDeclaration(scriptDeclaration, !rejectParamRefs);
		}
		catch ( ScriptException ex )
		{
			String msg = "The org policy '%s' seemed to be a script but its declaration could not be successfully parsed.";
			msg = String.format(msg, scriptDeclaration);
			report.addEntry(ResultType.ERROR, msg);
		}
		// script stays null when the declaration did not parse; that case was already reported
		// above.
		if ( script != null )
		{
			try
			{
				// A null handler without an exception means nothing is registered for this type;
				// it is reported like an unknown service.
				OrgPolicyScriptHandler orgPolicyScriptHandler = this.getHandlerForType(script.getType());
				if ( orgPolicyScriptHandler == null )
				{
					String msg = "No valid script handler could be found for the script type '%s'.";
					report.addEntry(ResultType.ERROR, String.format(msg, script.getType()));
				}
				else
				{
					// Each message from the handler becomes a separate ERROR entry.
					List<String> errors = orgPolicyScriptHandler.validateScript(script);
					for ( String error : errors )
					{
						report.addEntry(ResultType.ERROR, error);
					}
				}
			}
			catch ( ServiceNotKnownException ex )
			{
				// The failure is both reported and logged, since the report shows only the
				// message.
				String msg = "No valid script handler could be found for the script type '%s'.";
				msg = String.format(msg, script.getType());
				report.addEntry(ResultType.ERROR, msg);
				this.logger.log(Level.WARNING, msg, ex);
			}
			catch ( ADEPT2ServiceException ex )
			{
				String msg = "An internal error occurred while trying to acquire the script handler for the script type '%s'.";
				msg = String.format(msg, script.getType());
				report.addEntry(ResultType.ERROR, msg);
				this.logger.log(Level.WARNING, msg, ex);
			}
		}
	}

	/**
	 * Parses the script declaration, finds the handler for its type and has it produce the policy
	 * text, turning each failure into PolicyResolutionException.
	 */
	protected String evaluateScript( SessionToken session, String scriptDeclaration ) throws PolicyResolutionException
    {
        Script script;
        try
        {
            // Parsed with default options here, unlike checkScript, which passes its own
            // parameter-reference flag.
            script = ScriptTools.parseScriptDeclaration(scriptDeclaration);
        }
        catch ( ScriptException ex )
        {
            String msg = "The org policy '%s' seemed to be a script but its declaration could not be successfully parsed.";
            msg = String.format(msg, scriptDeclaration);
            throw new PolicyResolutionException(msg, ex);
        }

        OrgPolicyScriptHandler scriptHandler;
        try
        {
            // Same lookup as checkScript, but failures end the resolution instead of being
            // reported.
            scriptHandler = this.getHandlerForType(script.getType());
        }
        catch ( ServiceNotKnownException ex )
        {
            String msg = "No script handler could be found for the script type '%s'.";
            msg = String.format(msg, script.getType());
            throw new PolicyResolutionException(msg, ex);
        }
        catch ( ADEPT2ServiceException ex )
        {
            String msg = "An internal error occurred while trying to acquire the script handler for the script type '%s'.";
            msg = String.format(msg, script.getType());
            throw new PolicyResolutionException(msg, ex);
        }

        String orgPolicy;
        try
        {
            // The handler runs with a child session of the caller's session.
            orgPolicy = scriptHandler.evaluateScript(this.service.createChildSession(session), script);
            // A null result is treated as an environment error of the script, so it is wrapped
            // like any other script failure.
            if ( orgPolicy == null )
            {
                String msg = "The script handler '%s' returned null.";
                msg = String.format(msg, scriptHandler.getClass().getSimpleName());
                throw new ScriptEnvironmentException(script, msg);
            }
        }
        catch ( ScriptException ex )
        {
            // Subclasses other than the two script exceptions named here are replaced by a plain
            // ScriptException with the same message; the original is only logged.
            if ( !(ex instanceof ScriptEnvironmentException)
					&& !(ex instanceof ScriptEvaluationException) )
            {
                String msg = "An error occurred while evaluating the org policy script '%s'. The following exception was repackaged to avoid potential serialisation issues.";
                msg = String.format(msg, script.getBody());
                this.logger.log(Level.WARNING, msg, ex);

                // The replacement keeps only the message; its type and stack trace remain in the
                // log written above.
                ex = new ScriptException(script, ex.getMessage());
            }

            String msg = "The org policy script '%s' failed to evaluate.";
            msg = String.format(msg, scriptDeclaration);
            throw new PolicyResolutionException(msg, ex);

        }
        catch ( RuntimeException ex )
        {
            // Runtime failures of the handler are logged and carried on as a plain ScriptException
            // with only the message as cause.
            String msg = "An error occurred while evaluating the org policy script '%s'. The following exception was repackaged to avoid potential serialisation issues.";
            msg = String.format(msg, script.getBody());
            this.logger.log(Level.WARNING, msg, ex);

            ScriptException cause = new ScriptException(script, ex.getMessage());

            msg = "The org policy script '%s' failed to evaluate.";
            msg = String.format(msg, scriptDeclaration);
            throw new PolicyResolutionException(msg, cause);
        }
        return orgPolicy;
    }

	/**
	 * Looks up the handler for a script type in this order: a configured plugin named
	 * OrgPolicyScriptHandler_ plus the type, a locally registered handler, a cached remote script
	 * service, and last the stored URI arrays, tried in order. Returns null if none is found and
	 * the plugin lookup threw nothing.
	 */
	protected OrgPolicyScriptHandler getHandlerForType(String scriptType )
		throws ServiceNotKnownException,
		ADEPT2ServiceException
	{
		// Exceptions from the plugin lookup are kept and thrown only if no later source yields a
		// handler.
		OrgPolicyScriptHandler ret = null;
		ServiceNotKnownException snke = null;
		ADEPT2ServiceException ase = null;

		// first check if there is a Plugin that overrides the defaults
		SessionToken session = this.service.createSession();
		try
		{
			// test if we have a registered plugin
			String instName = "OrgPolicyScriptHandler_" + scriptType;
			// Example: script type js is looked up as the plugin instance
			// OrgPolicyScriptHandler_js.
			ret = this.service.getRegistry().getConfiguredPlugin(
					session,
					this.service,
					"OrgPolicyScriptHandler",
					OrgPolicyScriptHandler.class,
					instName);

			// The FINE message is built only when that level is enabled.
			if ( this.logger.isLoggable(Level.FINE)
					&& null != ret )
			{
				String msg = "Using org policy script handler '%s' registered as plugin '%s' for script type '%s'.";
				msg = String.format(msg, ret, instName, scriptType);
				this.logger.fine(msg);
			}
		}
		catch ( ServiceNotKnownException ssnke )
		{
			snke = ssnke;
		}
		catch ( ADEPT2ServiceException sase )
		{
			ase = sase;
		}

		// if there is no such plugin, then use a dynamically registered handler
		if ( ret == null )
		{
			// The read lock keeps the handler map from changing during the containsKey and get
			// pair.
			this.handlerAccess.readLock().lock();
			try
			{
				if ( this.orgPolicyScriptHandler.containsKey(scriptType) )
				{
					ret = this.orgPolicyScriptHandler.get(scriptType);

					if ( this.logger.isLoggable(Level.FINE) )
					{
						String msg = "Using org policy script handler '%s' dynamically registered for script type '%s'.";
						msg = String.format(msg, ret, scriptType);
						this.logger.fine(msg);
					}
				}
			}
			finally
			{
				this.handlerAccess.readLock().unlock();
			}
		}
		// Read lock first, so the common case of a cached remote service does not block other
		// readers.
		if ( ret == null )
		{
			this.handlerAccess.readLock().lock();
			boolean readLocked = true;
			try
			{
				// The cached service is used without a ping on this path; only the write-lock path
				// below pings.
				Pair<OrgPolicyScriptService, Integer> pair = this.resolvedOpps.get(scriptType);
				if ( this.resolvedOpps.containsKey(scriptType) )
				{
					ret = pair.getFirst().getOrgPolicyScriptHandler();

					if ( this.logger.isLoggable(Level.FINE) )
					{
						String msg = "Using cached org policy script service '%s' dynamically registered for script type '%s' with index %,d.";
						msg = String.format(msg, ret, scriptType, pair.getSecond());
						this.logger.fine(msg);
					}
				}
				else
				{

					// A ReentrantReadWriteLock read lock cannot be upgraded, so it is released
					// before the write lock is taken; readLocked tells the finally block not to
					// release it again.
					this.handlerAccess.readLock().unlock();
					readLocked = false;
					// Everything below is done under the write lock, so only one thread at a time
					// changes the cached services or contacts remote ones.
					this.handlerAccess.writeLock().lock();
					try
					{
						// Another thread may have resolved or removed this type between dropping
						// the read lock and taking the write lock, so the map is checked again
						// under the write lock, and pair is reloaded under it.
						if ( this.resolvedOpps.containsKey(scriptType) )
						{
							pair = this.resolvedOpps.get(scriptType);
							try
							{
								// The ping confirms the service is reachable before its handler is
								// used and its last-contact time updated.
								pair.getFirst().ping();
								ret = pair.getFirst().getOrgPolicyScriptHandler();
								this.updateOrgPolicyScriptServiceContact(session, scriptType, pair.getSecond());

								if ( this.logger.isLoggable(Level.FINE) )
								{
									String msg = "Using cached org policy script service dynamically registered for script type '%s' with index %,d.";
									msg = String.format(msg, scriptType, pair.getSecond());
									this.logger.fine(msg);
								}
							}
							catch ( ServiceConnectionException sce )
							{
								String msg = "Contacting resolved org policy service dynamically registered for script type '%s' with index %s,d failed. Deleting if last contact has been too long ago.";
								msg = String.format(msg, scriptType, pair.getSecond());
								// Only the stored row may be removed, and only when its last
								// contact is older than the configured threshold; the in-memory
								// entries are left as they are.
								this.deleteOrgPolicyScriptServiceIfOld(this.service.createChildSession(session), scriptType, pair.getSecond());
								this.logger.log(Level.INFO, msg, sce);
							}
						}
						else
						{
							// No cached service, so the stored URI arrays of this type are tried
							// in registration order.
							List<URI[]> uris = this.unresolvedOpps.get(scriptType);
							if ( null != uris )
							{
								// Null slots left by unregistration are skipped; the first array
								// that resolves and answers a ping wins.
								for ( int i = 0; uris.size() > i; i++ )
								{
									URI[] uri = uris.get(i);
									if ( null != uri )
									{
										if ( this.logger.isLoggable(Level.FINER) )
										{
											String msg = "Resolving org policy script service URI '%s' dynamically registered for script type '%s' at index %,d.";
											msg = String.format(msg, Arrays.toString(uri), scriptType, i);
											this.logger.finer(msg);
										}
										try
										{
											// The registry resolves the whole URI array to one
											// OrgPolicyScriptService.
											OrgPolicyScriptService opss = this.service.getRegistry().getService(session, uri, OrgPolicyScriptService.class);
											opss.ping();
											ret = opss.getOrgPolicyScriptHandler();
											// The list position is cached with the service so
											// later contact updates and unregistration address the
											// same stored row.
											this.resolvedOpps.put(scriptType, Pair.pair(opss, i));
											this.updateOrgPolicyScriptServiceContact(session, scriptType, i);

											if ( this.logger.isLoggable(Level.FINE) )
											{
												String msg = "Using org policy script service '%s' dynamically registered for script type '%s' and recently resolved from '%s'.";
												msg = String.format(msg, ret, scriptType, Arrays.toString(uri));
												this.logger.fine(msg);
											}
											break;
										}
										catch ( ServiceConnectionException sce )
										{
											String msg = "Contacting resolved org policy service dynamically registered for script type '%s' with index %s,d failed. Deleting if last contact has been too long ago.";
											msg = String.format(msg, scriptType, i);
											// A failing array is not removed from unresolvedOpps;
											// only its stored row may be deleted when old, and the
											// loop moves on to the next array.
											this.deleteOrgPolicyScriptServiceIfOld(this.service.createChildSession(session), scriptType, i);
											this.logger.log(Level.INFO, msg, sce);
										}
										catch ( ServiceNotKnownException ssnke )
										{
											String msg = "Resolving org policy script service URI '%s' for the script type '%s' failed. Deleting if last contact has been long ago.";
											msg = String.format(msg, Arrays.toString(uri), scriptType);
											this.deleteOrgPolicyScriptServiceIfOld(this.service.createChildSession(session), scriptType, i);
											this.logger.log(Level.INFO, msg, ssnke);
										}
										catch ( ADEPT2ServiceException sase )
										{
											String msg = "Resolving org policy script service URI '%s' for the script type '%s' failed. Deleting if last contact has been too long ago.";
											msg = String.format(msg, Arrays.toString(uri), scriptType);
											this.deleteOrgPolicyScriptServiceIfOld(this.service.createChildSession(session), scriptType, i);
											this.logger.log(Level.INFO, msg, sase);
										}
									}
								}
							}
						}
					}
					finally
					{
						this.handlerAccess.writeLock().unlock();
					}
				}
			}
			finally
			{
				// Releases the read lock only on the paths that still hold it.
				if ( readLocked )
				{
					this.handlerAccess.readLock().unlock();
				}
			}
		}
		// The plugin lookup exceptions are rethrown only when no other source produced a handler;
		// ServiceNotKnownException takes precedence.
		if ( ret == null )
		{
			if ( snke != null )
			{
				throw snke;
			}
			else if ( ase != null )
			{
				throw ase;
			}
		}
		return ret;
	}

	/**
	 * Registers a URI array for a script type and stores it. With replace, all existing arrays of
	 * the type are unregistered first and the new one becomes index 0; with append, it is added
	 * after the others unless an array with the same URIs in any order is present. Returns cloned
	 * arrays without null slots.
	 */
	@Override
	public List<URI[]> registerOrgPolicyScriptService(SessionToken session, String scriptType, URI[] orgPolicyScriptService, boolean replace, boolean append)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notBlank(scriptType, "scriptType");
		ArgChecks.notEmpty(orgPolicyScriptService, "orgPolicyScriptService");

		List<URI[]> ret = null;

		this.handlerAccess.writeLock().lock();
		try
		{
			// Unregistering runs under the write lock already held, which is allowed because that
			// lock is reentrant.
			if ( replace
					&& this.unresolvedOpps.containsKey(scriptType) )
			{
				ret = this.unresolvedOpps.get(scriptType);
				for ( URI[] uri : ret )
				{
					if ( null != uri )
					{
						// Each unregistration deletes the stored row of that index and clears the
						// cached service if it used that index.
						this.unregisterOrgPolicyScriptService(this.service.createChildSession(session), scriptType, uri);
					}
				}
			}
			// An existing type without replace or append leaves the registration unchanged and ret
			// null.
			if ( this.unresolvedOpps.containsKey(scriptType)
					&& !replace )
			{
				if ( append )
				{
					ret = this.unresolvedOpps.get(scriptType);
					boolean found = false;
					for ( URI[] uris : ret )
					{
						if ( null != uris )
						{
							// The duplicate test ignores order, so the same URIs in another order
							// are not added twice.
							if ( ArrayTools.equalsIgnoreOrder(uris, orgPolicyScriptService) )
							{
								found = true;
								break;
							}
						}
					}
					if ( !found )
					{
						ret.add(orgPolicyScriptService);
						// The new array's index is its list position, ret.size() - 1.
						this.insertOrgPolicyScriptServiceUris(session, scriptType, ret.size() - 1, orgPolicyScriptService);
					}
				}
			}
			else
			{
				// A fresh list is started both for an unknown type and after replace, so the new
				// array is stored at index 0.
				ret = new ArrayList<>();

				ret.add(orgPolicyScriptService);
				this.unresolvedOpps.put(scriptType, ret);
				this.insertOrgPolicyScriptServiceUris(session, scriptType, 0, orgPolicyScriptService);
			}
		}
		finally
		{
			this.handlerAccess.writeLock().unlock();
		}
		// Callers get copies, so changing the returned arrays does not change the ones held here.
		return this.cloneUriArrays(ret);
	}

	/**
	 * Removes one URI array from a script type by clearing its slot, dropping the cached service
	 * if it used that slot, and deleting its stored row. Returns the remaining arrays as copies,
	 * or null for an unknown type.
	 */
	@Override
	public List<URI[]> unregisterOrgPolicyScriptService(SessionToken session, String scriptType, URI[] orgPolicyScriptService)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notBlank(scriptType, "scriptType");
		ArgChecks.notEmpty(orgPolicyScriptService, "orgPolicyScriptService");

		List<URI[]> ret = null;

		this.handlerAccess.writeLock().lock();
		try
		{
			if ( this.unresolvedOpps.containsKey(scriptType) )
			{
				ret = this.unresolvedOpps.get(scriptType);
				int index = -1;
				for ( int i = 0; ret.size() > i; i++ )
				{
					// Matching here is order-sensitive, unlike the duplicate test in
					// registerOrgPolicyScriptService.
					if ( Arrays.equals(orgPolicyScriptService, ret.get(i)) )
					{
						// The slot is set to null rather than removed, so later entries keep their
						// positions, which are their stored indexes and the indexes held in
						// resolvedOpps.
						ret.set(i, null);
						index = i;
						break;
					}
				}
				// The copy has no null slots, so its size counts the arrays still registered.
				ret = this.cloneUriArrays(ret);
				if ( -1 < index )
				{
					// Only the cached service connected through this exact index is dropped; one
					// cached from another index stays.
					if ( this.resolvedOpps.containsKey(scriptType)
							&& index == this.resolvedOpps.get(scriptType).getSecond() )
					{
						this.resolvedOpps.remove(scriptType);
					}
					// When no array is left, the type is removed entirely, so a later registration
					// starts a new list at index 0.
					if ( 0 >= ret.size() )
					{
						this.unresolvedOpps.remove(scriptType);
					}
					// The stored row is deleted only when an array actually matched.
					this.deleteOrgPolicyScriptService(session, scriptType, index);
				}
			}
		}
		finally
		{
			this.handlerAccess.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Registers an in-process handler; an existing one is overwritten only with replace. Returns
	 * whether the map was changed.
	 */
	@Override
	public boolean registerOrgPolicyHandler(SessionToken session, String scriptType, OrgPolicyScriptHandler handler, boolean replace)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notBlank(scriptType, "scriptType");
		ArgChecks.notNull(handler, "handler");
		boolean ret = false;
		this.handlerAccess.writeLock().lock();
		try
		{
			if ( !this.orgPolicyScriptHandler.containsKey(scriptType)
					|| replace )
			{
				this.orgPolicyScriptHandler.put(scriptType, handler);
				ret = true;
			}
		}
		finally
		{
			this.handlerAccess.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Removes whatever handler is registered for the type; the handler argument is only checked
	 * for null and not compared. Returns whether an entry was removed.
	 */
	@Override
	public boolean unregisterOrgPolicyHandler(SessionToken session, String scriptType, OrgPolicyScriptHandler handler)
	{
		ArgChecks.notNull(session, "session");
		ArgChecks.notBlank(scriptType, "scriptType");
		ArgChecks.notNull(handler, "handler");
		boolean ret = false;
		this.handlerAccess.writeLock().lock();
		try
		{
			if ( this.orgPolicyScriptHandler.containsKey(scriptType) )
			{
				this.orgPolicyScriptHandler.remove(scriptType);
				ret = true;
			}
		}
		finally
		{
			this.handlerAccess.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Reads every stored script service row, groups the URI arrays by script type, then rewrites
	 * each type's rows with indexes 0 to n - 1 in read order. Null gaps and entries whose URIs no
	 * longer parse thus disappear from storage, and the in-memory list positions match the stored
	 * indexes.
	 */
	protected Map<String, List<URI[]>> rereadOrgPolicyScriptServices(SessionToken session)
	{
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Map<String, List<URI[]>> ret = new HashMap<>();
		try
		{
			con = this.getTxManager().startTransaction(session, false);
			stmt = con.prepareStatement(SQLQueries.SELECT_ALL_DYNAMIC_POLICY_SCRIPT_SERVICES);

			rs = stmt.executeQuery();
			String scriptType = null;
			List<URI[]> uriListBuilder = new ArrayList<>();
			// Grouping needs rows of one script type to arrive next to each other; a type
			// appearing again later replaces its earlier group in ret.
			boolean more = rs.next();
			while ( more )
			{
				// The builder is reused for each group; a copy of it is stored, so clearing it
				// does not affect earlier groups.
				uriListBuilder.clear();
				String currentType = rs.getString(1);
				while ( true )
				{
					String uris = rs.getString(2);
					try
					{
						uriListBuilder.add(UriTools.getURIsFromString(uris, this.logger));
					}
					catch ( URISyntaxException urise )
					{
						String msg = "Could not convert the org policy script service URIs '%s' registered for script type '%s' to valid URIs. Ignoring them but this will unregister the org policy script service.";
						msg = String.format(msg, uris, currentType);
						this.logger.log(Level.WARNING, msg, urise);
					}
					// Advancing here leaves the cursor on the first row of the next group when the
					// inner loop breaks, which the outer loop then reads.
					more = rs.next();
					if ( more )
					{
						scriptType = rs.getString(1);
					}
					// Example: rows (js,u1),(js,u2),(py,u3) give js with two arrays and py with
					// one.
					if ( !more
							|| !currentType.equals(scriptType) )
					{
						ret.put(currentType, new ArrayList<>(uriListBuilder));
						break;
					}
				}
			}
			rs = this.getTxManager().close(rs);
			stmt = this.getTxManager().close(stmt);
			// For each type, the old rows are deleted and the arrays reinserted with new
			// contiguous indexes, all under child sessions of this session.
			for ( Map.Entry<String, List<URI[]>> entry : ret.entrySet() )
			{
				SessionToken childSession = this.service.createChildSession(session);
				this.deleteOrgPolicyScriptServices(childSession, entry.getKey());
				for ( int i = 0; entry.getValue().size() > i; i++ )
				{
					this.insertOrgPolicyScriptServiceUris(childSession, entry.getKey(), i, entry.getValue().get(i));
				}
			}
			this.getTxManager().finishTransaction(rs, stmt, session);
		}
		catch ( SQLException sqle )
		{
			String msg = "An SQLException was thrown when rereading all known org policy script services.";
			throw new InternalServiceException(msg, sqle);
		}
		finally
		{
			this.getTxManager().closeTransaction(rs, stmt, session);
		}
		return ret;
	}

	/**
	 * Stores one URI array under a script type and index, the array written as a single string by
	 * UriTools. SQL errors become InternalServiceException, which is unchecked, since the method
	 * declares no exceptions.
	 */
	protected void insertOrgPolicyScriptServiceUris(SessionToken session, String scriptType, int index, URI[] opss)
	{
		ExtendedConnection con = null;
		PreparedStatement stmt = null;

		try
		{
			con = this.getTxManager().startTransaction(session, false);
			stmt = con.prepareStatement(SQLQueries.INSERT_DYNAMIC_POLICY_SCRIPT_SERVICE);

			stmt.setString(1, scriptType);
			stmt.setInt(2, index);
			stmt.setString(3, UriTools.getStringFromURIs(opss, this.logger));

			stmt.executeUpdate();

			stmt = this.getTxManager().close(stmt);
			this.getTxManager().finishTransaction(stmt, session);
		}
		catch ( SQLException sqle )
		{
			String msg = "An SQLException was thrown when inserting the URIs of org policy script service '%s' for script type '%s' at index %,d.";
			msg = String.format(msg, Arrays.toString(opss), scriptType, index);
			throw new InternalServiceException(msg, sqle);
		}
		finally
		{
			this.getTxManager().closeTransaction(stmt, session);
		}
	}

	/**
	 * Records a contact with the script service stored under this type and index;
	 * deleteOrgPolicyScriptServiceIfOld later judges age from this contact.
	 */
	protected void updateOrgPolicyScriptServiceContact(SessionToken session, String scriptType, int index)
	{
		ExtendedConnection con = null;
		PreparedStatement stmt = null;

		try
		{
			con = this.getTxManager().startTransaction(session, false);
			stmt = con.prepareStatement(SQLQueries.UPDATE_DYNAMIC_POLICY_SCRIPT_SERVICE_CONTACT);

			stmt.setString(1, scriptType);
			stmt.setInt(2, index);

			stmt.executeUpdate();

			stmt = this.getTxManager().close(stmt);
			this.getTxManager().finishTransaction(stmt, session);
		}
		catch ( SQLException sqle )
		{
			String msg = "An SQLException was thrown when updating the last contact time of org policy script service for script type '%s'.";
			msg = String.format(msg, scriptType);
			throw new InternalServiceException(msg, sqle);
		}
		finally
		{
			this.getTxManager().closeTransaction(stmt, session);
		}
	}

	/**
	 * Deletes the stored row of this type and index only if its last contact is older than
	 * orgPolicyScriptServiceInactive; returns true when a row was deleted.
	 */
	protected boolean deleteOrgPolicyScriptServiceIfOld(SessionToken session, String scriptType, int index)
	{
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		boolean ret = false;

		try
		{
			con = this.getTxManager().startTransaction(session, false);
			// The type, index and threshold are placed into the SQL text by
			// SQLQueries.deleteContactIfOlderThan rather than bound as parameters.
			stmt = con.prepareStatement(SQLQueries.deleteContactIfOlderThan(con, this.orgPolicyScriptServiceInactive, scriptType, index));

			ret = 0 < stmt.executeUpdate();

			stmt = this.getTxManager().close(stmt);
			this.getTxManager().finishTransaction(stmt, session);
		}
		catch ( SQLException sqle )
		{
			String msg = "An SQLException was thrown when deleting the possibly old org policy script service for script type '%s' at index %,d.";
			msg = String.format(msg, scriptType, index);
			throw new InternalServiceException(msg, sqle);
		}
		finally
		{
			this.getTxManager().closeTransaction(stmt, session);
		}
		return ret;
	}

	/**
	 * Deletes the stored row of one type and index, whatever its last contact time.
	 */
	protected void deleteOrgPolicyScriptService(SessionToken session, String scriptType, int index)
	{
		ExtendedConnection con = null;
		PreparedStatement stmt = null;

		try
		{
			con = this.getTxManager().startTransaction(session, false);
			stmt = con.prepareStatement(SQLQueries.DELETE_DYNAMIC_POLICY_SCRIPT_SERVICE);

			stmt.setString(1, scriptType);
			stmt.setInt(2, index);

			stmt.executeUpdate();

			stmt = this.getTxManager().close(stmt);
			this.getTxManager().finishTransaction(stmt, session);
		}
		catch ( SQLException sqle )
		{
			String msg = "An SQLException was thrown when deleting the org policy script service for script type '%s' at index %,d.";
			msg = String.format(msg, scriptType, index);
			throw new InternalServiceException(msg, sqle);
		}
		finally
		{
			this.getTxManager().closeTransaction(stmt, session);
		}
	}

	/**
	 * Deletes every stored row of a script type; rereadOrgPolicyScriptServices calls it before
	 * reinserting that type with compact indexes.
	 */
	protected void deleteOrgPolicyScriptServices(SessionToken session, String scriptType)
	{
		ExtendedConnection con = null;
		PreparedStatement stmt = null;

		try
		{
			con = this.getTxManager().startTransaction(session, false);
			stmt = con.prepareStatement(SQLQueries.DELETE_DYNAMIC_POLICY_SCRIPT_SERVICES);

			stmt.setString(1, scriptType);

			stmt.executeUpdate();

			stmt = this.getTxManager().close(stmt);
			this.getTxManager().finishTransaction(stmt, session);
		}
		catch ( SQLException sqle )
		{
			String msg = "An SQLException was thrown when deleting the org policy script services for script type '%s'.";
			msg = String.format(msg, scriptType);
			throw new InternalServiceException(msg, sqle);
		}
		finally
		{
			this.getTxManager().closeTransaction(stmt, session);
		}
	}

	/**
	 * Returns the list without null slots and with each URI array replaced by its clone.
	 */
	protected List<URI[]> cloneUriArrays(List<URI[]> list)
	{
		List<URI[]> ret = CollectionTools.removeNullElements(list);
		if ( null != ret )
		{
			for ( int i = 0; ret.size() > i; i++ )
			{
				ret.set(i, ret.get(i).clone());
			}
		}
		return ret;
	}

	/**
	 * Every database access here goes through the owning manager's transaction manager, keyed by
	 * session.
	 */
	private TxManager<SessionToken> getTxManager(){
		return this.service.getTxManager();
	}

}
