/*
 * Reads org-model entities, their attribute metadata and relations from the org model manager's
 * database, and turns agent entities into RichAgent values. Most public methods wrap their work in
 * sessionActive/sessionFinished. SQL work follows a fixed order: start a transaction through the
 * TxManager, prepare and execute the query, close the statement and result set, then finish the
 * transaction, with closeTransaction in a finally block for every path. Queries are built as SQL
 * text from entity tables, filters, parsed org policies or relation types, and rowToEntity turns
 * each row into an Entity. Iterator variants pass the open result set to an EntityResSetIterator
 * instead of building a list. Attribute metadata is cached per entity type when caching is
 * configured and testing is false.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.Filter;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.extension.OrgModelExtension;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.ComplexEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.EntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.model.orgmodel.OrgModelTools;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.threading.ExceptionConvertingCallable;
import de.bellero.adept2.util.threading.ThrowableCreatingCallable;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.Triple;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * A {@link DefaultModelExplorer} uses the local database (connection) of the
 * {@link DefaultOrgModelManager} to retrieve {@link Entity}-instances.
 *
 */
public class DefaultModelExplorer extends AbstractSubService<DefaultOrgModelManager> implements ModelExplorer {

    /**
     * Turns org policy strings into entity expressions for the org-policy query builder in
     * getEntitiesQuery; the parse flags passed there are fixed for every call.
     */
    protected final OrgPolicyParser parser;
    /**
     * Read once from the "IteratorAliveTime" configuration key and passed unchanged to every
     * EntityResSetIterator created here.
     */
    protected final long ITERATOR_ALIVE_TIME;
    /**
     * Attribute metadata per entity type, filled lazily by getAttributeMetaData and emptied per
     * type by invalidateCachedEntityAttributes. A ConcurrentHashMap, so concurrent sessions can
     * read and write it without external locking.
     */
    private final Map<EntityType, AttributeMetaData> attributeCache;
    /**
     * Chooses EQUAL or EQUAL_IGNORECASE for the user-name lookup in getAgentForUserName;
     * non-final, so the configured value can be replaced at runtime.
     */
    boolean caseSensitiveUserName;

    /**
     * Configured caching switch; only used through isCaching(), which also checks the testing
     * flag.
     */
    private final boolean isCaching;
    /**
     * When set, isCaching() returns false, so each metadata request goes to the database
     * regardless of the configuration.
     */
    boolean testing = false;

    /**
     * Reads the "IteratorAliveTime", "CaseSensitiveUserNames" and "Caching" keys once; later
     * configuration changes are not seen by this instance.
     */
    protected DefaultModelExplorer(DefaultOrgModelManager orgModelManager, OrgPolicyParser parser,
                    Configuration configuration) {
        super(orgModelManager);
        this.parser = parser;
        this.ITERATOR_ALIVE_TIME = configuration.getLong("IteratorAliveTime");
        this.attributeCache = new ConcurrentHashMap<>();
        caseSensitiveUserName = configuration.getBoolean("CaseSensitiveUserNames");
        this.isCaching = configuration.getBoolean("Caching");
    }

    /**
     * Caching is effective only when it is configured and testing is off; both conditions are
     * checked on each call, so toggling testing takes effect immediately.
     */
    private boolean isCaching() {
        return isCaching && !testing;
    }

    /**
     * Loads the agent entity with all attributes, derives a display name, mail address and locale,
     * and collects every other non-null, non-mandatory attribute as a string. Fails with
     * OrgModelException if the agent id has no row.
     */
    @Override
    public RichAgent getRichAgent(SessionToken session, QualifiedAgent agent)
                    throws DataSourceException, OrgModelException {
        // Get the agent from the database
        Entity agentEntity = getEntity(session, EntityType.AGENT, agent.getAgentID());

        // Get additional data
        String localeString = agentEntity.getString("locale");
        // A missing mail address becomes an empty string, so the RichAgent is never built with a
        // null address.
        String mailAddress = agentEntity.getString("email");
        if (mailAddress == null) {
            mailAddress = "";
        }

        // Construct a readable name
        String name;
        // Name precedence: readableName if present and not null, else firstName + " " + lastName
        // when both are set, else "userName (orgPositionName)". Example: firstName "First",
        // lastName "Last" and no readableName yields "First Last"; with neither, user "u1" in
        // position "P" yields "u1 (P)".
        if (agentEntity.containsAttribute("readableName") && !agentEntity.isNull("readableName")) {
            name = agentEntity.getString("readableName");
        }
        else if (agentEntity.containsAttribute("firstName") && !agentEntity.isNull("firstName")
                        && agentEntity.containsAttribute("lastName") && !agentEntity.isNull("lastName")) {
            // this is the fall-back that also works if "readableName" is null
            name = agentEntity.getString("firstName") + " " + agentEntity.getString("lastName");
        }
        else {
            // Both values come from the QualifiedAgent argument, not the database row, so this
            // branch needs no entity attributes.
            name = String.format("%s (%s)", agent.getAgentUserName(), agent.getOrgPositionName());
        }

        // collect additional attributes
        String[] mandAttrs = EntityType.AGENT.getMandatoryAttributes();
        // Extra attributes keyed by their entity attribute name, with values already converted to
        // strings.
        Map<String, String> add = new HashMap<String, String>();
        for (String attrName : agentEntity.getAttributeNames()) {

            // Null attributes and mandatory ones are skipped; the mandatory check ignores case.
            if (!agentEntity.isNull(attrName) && !isMandatoryAttr(attrName, mandAttrs)) {

                // Fetched once per collected attribute; with caching this is a map lookup, without
                // it each call reads the metadata table again.
                AttributeMetaData metaData = getAttributeMetaData(session, agentEntity.getType());
                Object value = agentEntity.get(attrName);
                String valueString;

                // The data type from metadata decides the string form; the entity value itself is
                // not inspected for its type.
                switch (metaData.get(attrName).getDataType()) {

                    // Timestamps are rendered with OrgModelTools.toPolicyToken rather than
                    // Date.toString.
                    case TIMESTAMP:
                        valueString = OrgModelTools.toPolicyToken(value);
                        break;

                    case INTEGER:
                    case FLOAT:
                    case STRING:
                    default:
                        // Integers, floats, strings and any other type use the value's toString.
                        valueString = value.toString();
                        break;
                }

                add.put(attrName, valueString);
            }

        }

        // parse the locale string and initialise the rich agent
        Locale locale = LocaleTools.parseLocaleString(localeString);
        // The locale comes from the agent's "locale" attribute string through LocaleTools.
        return new RichAgent(agent, name, mailAddress, locale, add);
    }

    /**
     * Resolves each agent in turn. The LinkedHashMap keeps the input order; duplicate agents end
     * up as one key. An agent whose lookup throws OrgModelException is left out and logged at
     * FINE, while a DataSourceException stops the whole call.
     */
    @Override
    public Map<QualifiedAgent, RichAgent> getRichAgent(SessionToken session, Collection<QualifiedAgent> agents)
                    throws DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(agents, "agents");

        Map<QualifiedAgent, RichAgent> ret = new LinkedHashMap<>(agents.size());
        for (QualifiedAgent agent : agents) {
            try {
                // A later duplicate agent overwrites the entry of an earlier one with a freshly
                // loaded RichAgent.
                ret.put(agent, getRichAgent(session, agent));
            } catch (OrgModelException ome) {
                String msg = "Cannot retrieve RichAgent for QualifiedAgent '%s'. Ignoring.";
                logger.log(Level.FINE, String.format(msg, agent), ome);
            }
        }
        return ret;
    }

    /**
     * Case-insensitive membership test; an empty mandatory list yields false. The loop always
     * visits every entry, but once a match is found the comparison is no longer evaluated.
     */
    protected boolean isMandatoryAttr(String attrName, String[] mandAttrs) {
        boolean ret = false;
        for (String mandAttr : mandAttrs) {
            ret = ret || attrName.equalsIgnoreCase(mandAttr);
        }
        return ret;
    }

    /**
     * Returns attribute names in metadata order. A null entType throws NullArgumentException only
     * after sessionActive, so the finally block still balances it with sessionFinished.
     */
    @Override
    public String[] getAttributeNames(SessionToken session, EntityType entType) throws DataSourceException {
        sessionActive(session);
        try {
            if (entType == null) {
                throw new NullArgumentException("The parameter 'entType' must not be null!");
            }

            List<String> attrNames = new ArrayList<String>();
            for (AttributeMetaData.MetaDataElement attrMeta : getAttributeMetaData(session, entType)) {
                attrNames.add(attrMeta.getName());
            }

            return attrNames.toArray(new String[attrNames.size()]);
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * True if any metadata attribute name equals attrName ignoring case, e.g. "USERNAME" matches
     * "userName".
     */
    @Override
    public boolean hasAttribute(SessionToken session, EntityType entType, String attrName)
                    throws DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        ArgChecks.notNull(attrName, "attrName");
        sessionActive(session);
        try {
            for (AttributeMetaData.MetaDataElement attrMeta : getAttributeMetaData(session, entType)) {
                if (attrMeta.getName().equalsIgnoreCase(attrName)) {
                    return true;
                }
            }
            return false;
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Returns the type of the first metadata attribute that matches ignoring case; if none
     * matches, an OrgModelException names the entity type and attribute.
     */
    @Override
    public DataType getAttributeDataType(SessionToken session, EntityType entType, String attrName)
                    throws OrgModelException, DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        ArgChecks.notNull(attrName, "attrName");
        sessionActive(session);
        try {
            for (AttributeMetaData.MetaDataElement attrMeta : getAttributeMetaData(session, entType)) {
                if (attrMeta.getName().equalsIgnoreCase(attrName)) {
                    return attrMeta.getDataType();
                }
            }

            throw new OrgModelException("entityType (" + entType + ") doesn't have attribute " + attrName);
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * With caching on, the first request for a type reads the database and stores the result.
     * Later requests reuse it until invalidateCachedEntityAttributes removes it. The lookup and
     * the put are separate steps, so concurrent first requests may each read the database; the
     * later put replaces the earlier value.
     */
    @Override
    public AttributeMetaData getAttributeMetaData(SessionToken session, EntityType entType)
                    throws DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        sessionActive(session);
        try {
            AttributeMetaData attributeMetaData;
            if (isCaching()) {
                attributeMetaData = attributeCache.get(entType);
                if (attributeMetaData == null) {
                    attributeMetaData = getAttributeMetaDataFromDB(session, entType);
                    attributeCache.put(entType, attributeMetaData);
                }
            }
            else {
                attributeMetaData = getAttributeMetaDataFromDB(session, entType);
            }
            return attributeMetaData;
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Retrieves an {@link AttributeMetaData}-instance for the given
     * {@linkplain EntityType} from the database.
     *
     * @throws DataSourceException in case of technical problems with the
     *                             connection
     */
    AttributeMetaData getAttributeMetaDataFromDB(SessionToken session, EntityType entType)
                    throws DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");
        sessionActive(session);
        try {

            // Prepare variables
            ExtendedConnection con = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            /* Return values */
            AttributeMetaData data;

            try {
                // The transaction is committed through finishTransaction below and always released
                // by closeTransaction in the finally block.
                con = getTxManager().startTransaction(session, true);
                String entityTypeTableName = SQLTableNames.getTableNameFor(entType);
                // get configuration for the attributes of the entity type from the database
                String query = String.format("SELECT * FROM %sMeta", entityTypeTableName);
                ArrayList<AttributeMetaData.MetaDataElement> cachedAttributesTempList = new ArrayList<AttributeMetaData.MetaDataElement>();

                pstmt = con.prepareStatement(query);
                rs = pstmt.executeQuery();

                while (rs.next()) {

                    String attrName = rs.getString("attrName");
                    String attrDataTypeString = rs.getString("dataType");
                    // getInt yields 0 for an SQL NULL size hint.
                    int attrSizeHint = rs.getInt("sizeHint");
                    String attrOmExt = rs.getString("omExtension");
                    // SQL NULL in omExtension and mappedTo becomes a Java null.
                    if (rs.wasNull()) attrOmExt = null;
                    String attrMappedTo = rs.getString("mappedTo");
                    if (rs.wasNull()) attrMappedTo = null;
                    // getBoolean yields false for SQL NULL, so a missing flag counts as not
                    // imported and not read-only.
                    boolean attrImported = rs.getBoolean("imported");
                    boolean attrReadOnly = rs.getBoolean("readOnly");

                    // An attribute is read-only if the table says so or if the entity type itself
                    // lists it as read-only; the type's list can only add the flag, never clear
                    // it.
                    if (!attrReadOnly) attrReadOnly = entType.hasReadOnlyAttribute(attrName);

                    DataType attrDataType;
                    try {
                        // valueOf needs the exact constant name, so a value such as "string" in
                        // lower case is not recognised. It is logged as severe and treated as
                        // STRING so the remaining attributes still load.
                        attrDataType = DataType.valueOf(attrDataTypeString);
                    } catch (IllegalArgumentException e) {
                        logger.severe("Encountered the unrecognised '" + attrDataTypeString
                                                      + "' as attribute type in the metadata table of " + entType + "!");
                        attrDataType = DataType.STRING;
                    }

                    AttributeMetaData.MetaDataElement cachedAttr = new AttributeMetaData.MetaDataElement(entType,
                                    attrName, attrDataType, attrSizeHint, attrOmExt, attrMappedTo, attrImported,
                                    attrReadOnly);
                    cachedAttributesTempList.add(cachedAttr);
                }

                // close resources
                rs = getTxManager().close(rs);
                pstmt = getTxManager().close(pstmt);
                getTxManager().finishTransaction(session);

                /* Create the meta data-object */
                data = new AttributeMetaData(cachedAttributesTempList
                                                     .toArray(new AttributeMetaData.MetaDataElement[cachedAttributesTempList
                                                                                                            .size()]));
            } catch (SQLException e) {
                // SQL failures reach callers only as DataSourceException.
                throw new DataSourceException(e);
            } finally {
                // make sure that all transactional resources are freed
                getTxManager().closeTransaction(rs, pstmt, session);
            }

            return data;
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Drops the cached metadata for one type so that the next getAttributeMetaData call reads it
     * from the database; other types stay cached.
     */
    void invalidateCachedEntityAttributes(EntityType entType) {
        ArgChecks.notNull(entType, "entType");
        attributeCache.remove(entType);
    }

    /**
     * Looks up agents by "userName", including disabled ones, ignoring case unless case-sensitive
     * user names are configured.
     */
    @Override
    public Entity getAgentForUserName(SessionToken session, String agentUserName)
                    throws OrgModelException, DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(agentUserName, "agentUserName");

        // The comparison operator follows the caseSensitiveUserName setting read at construction.
        CmpOperator cmpOperator = caseSensitiveUserName ? CmpOperator.EQUAL : CmpOperator.EQUAL_IGNORECASE;
        List<Entity> agents = getEntities(session, EntityType.AGENT, "userName", cmpOperator, agentUserName, false);

        // No match raises OrgModelException naming the user name.
        if (agents.size() == 0) {
            String msg = "An agent with the user name '%s' does not exist in the Org Model!";
            msg = String.format(msg, agentUserName);
            throw new OrgModelException(msg);
        }
        // With several matches the first is returned; the filter query ends with ORDER BY id, so
        // this is the agent with the lowest id.
        return agents.get(0);
    }

    /**
     * Returns (exists, enabled) for one entity id with a single indexed lookup; enabled is false
     * whenever the row does not exist.
     */
    @Override
    public SerialisablePair<Boolean, Boolean> entityExistsEnabled(SessionToken session, EntityType entType, long id)
                    throws DataSourceException {

        ArgChecks.notNull(entType, "entType");

        sessionActive(session);

        ExtendedConnection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            try {
                con = getTxManager().startTransaction(session, true);
                String entityTypeTableName = SQLTableNames.getTableNameFor(entType);

                String query = String.format("SELECT id, enabled FROM %s WHERE id = ?", entityTypeTableName);
                pstmt = con.prepareStatement(query);
                pstmt.setLong(1, id);
                rs = pstmt.executeQuery();

                // Existence is decided by whether the query returns any row.
                boolean exists = rs.next();
                boolean enabled = false;
                // Column 2 is "enabled"; any non-zero value counts as enabled, and SQL NULL reads
                // as 0, so it counts as disabled.
                if (exists) enabled = (0 != rs.getInt(2));

                // close resources
                rs = getTxManager().close(rs);
                pstmt = getTxManager().close(pstmt);
                getTxManager().finishTransaction(session);

                // The pair is built after the resources are closed and the transaction finished,
                // so the finally block only cleans up on failure paths.
                return new SerialisablePair<Boolean, Boolean>(exists, enabled);
            } catch (SQLException e) {
                throw new DataSourceException(e);
            } finally {
                // make sure that all transactional resources are freed
                getTxManager().closeTransaction(rs, pstmt, session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Loads one entity by id. The optional attribute names limit which attributes are read; none
     * means all. A missing row throws OrgModelException rather than returning null.
     */
    @Override
    public Entity getEntity(SessionToken session, EntityType entType, long id, String... attributes)
                    throws OrgModelException, DataSourceException {

        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");

        sessionActive(session);

        // Prepare variables
        ExtendedConnection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            try {
                con = getTxManager().startTransaction(session, true);
                String entityTypeTableName = SQLTableNames.getTableNameFor(entType);

                String query = String.format("SELECT * FROM %s WHERE id = ?", entityTypeTableName);
                // Metadata is fetched inside the open transaction; this nested call balances its
                // own sessionActive/sessionFinished.
                AttributeMetaData attrMetas = getAttributeMetaData(session, entType);

                pstmt = con.prepareStatement(query);
                pstmt.setLong(1, id);
                rs = pstmt.executeQuery();

                // The id column is the key, so only the first row is read.
                if (!rs.next()) {
                    String msg = "The entity %s(id = %d) does not exist!";
                    msg = String.format(msg, entType, id);
                    throw new OrgModelException(msg);
                }

                // Column names actually present in the result; rowToEntity uses them to see
                // whether an extension UID column can be read.
                Collection<String> colNames = MetaDataTools.readColNamesContainedIn(rs, false);

                /* Create the entity */
                Entity ent = rowToEntity(entType, rs, attrMetas, attributes, colNames);

                // close resources
                rs = getTxManager().close(rs);
                pstmt = getTxManager().close(pstmt);
                getTxManager().finishTransaction(session);
                return ent;
            } catch (SQLException e) {
                throw new DataSourceException(e);
            } finally {
                // make sure that all transactional resources are freed
                getTxManager().closeTransaction(rs, pstmt, session);
            }
        } finally {
            sessionFinished(session);
        }

    }

    /**
     * Passes a null filter, so the filter-less branch of getEntitiesQuery applies, including the
     * restriction to non-negative ids for sessions without a system or supervisor role. No filter
     * means no attribute checks, so an OrgModelException is not expected and is rethrown as
     * IllegalStateException.
     */
    @Override
    public List<Entity> getEntities(SessionToken session, EntityType entType, boolean excludeDisabled, String... attributes)
                    throws DataSourceException {
        sessionActive(session);
        try {
            return getEntities(session, entType, null, excludeDisabled, attributes);
        } catch (OrgModelException ex) {
            // should never happen
            String msg = "Encountered unexpected OrgModelException!";
            throw new IllegalStateException(msg, ex);
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Iterator form of the filter-less query; the same null-filter rules and exception conversion
     * apply.
     */
    @Override
    public RemoteIterator<List<Entity>> getEntitiesIterator(SessionToken session, EntityType entType, boolean excludeDisabled, String... attributes)
                    throws DataSourceException {
        ArgChecks.notNull(entType, "entType");
        sessionActive(session);
        try {
            return getEntitiesIterator(session, entType, null, excludeDisabled, attributes);
        } catch (OrgModelException ex) {
            // should never happen
            String msg = "Encountered unexpected OrgModelException!";
            throw new IllegalStateException(msg, ex);
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Resolves an org policy to an SQL query, which may already run its own transactions and
     * prepare recursion tables, then executes it in a new transaction and builds one Entity per
     * row of the resolved type.
     */
    @Override
    public List<Entity> getEntities(SessionToken session, String orgPolicy, boolean excludeDisabled, String... attributes)
                    throws OrgModelException, DataSourceException {

        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(orgPolicy, "orgPolicy");

        sessionActive(session);

        try {
            Triple<String, AttributeMetaData, EntityType> triple = getEntitiesQuery(session, orgPolicy, excludeDisabled);
            // Prepare variables
            ExtendedConnection con = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            List<Entity> ret = new ArrayList<Entity>();

            try {
                // This overload of startTransaction takes a third flag, unlike the other queries
                // here.
                con = getTxManager().startTransaction(session, true, false);

                pstmt = con.prepareStatement(triple.getFirst());
                rs = pstmt.executeQuery();

                Collection<String> colNames = MetaDataTools.readColNamesContainedIn(rs, false);

                while (rs.next()) {
                    /* Create the entity */
                    ret.add(rowToEntity(triple.getThird(), rs, triple.getSecond(), attributes, colNames));
                }
                // This overload closes the result set and statement and finishes the transaction
                // in one call; closeTransaction in the finally block still runs afterwards.
                getTxManager().finishTransaction(rs, pstmt, session);

                return ret;

            } catch (SQLException ex) {
                throw new DataSourceException(ex);
            } finally {
                getTxManager().closeTransaction(rs, pstmt, session);
            }
        }
        finally {
            sessionFinished(session);
        }
    }

    /**
     * Iterator form of the org-policy query. The open ManagedResultSet and statement are handed to
     * the EntityResSetIterator.
     */
    @Override
    public RemoteIterator<List<Entity>> getEntitiesIterator(SessionToken session, String orgPolicy,
                    boolean excludeDisabled, String... attributes)
                    throws OrgModelException, DataSourceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(orgPolicy, "orgPolicy");

        sessionActive(session);

        try {
            Triple<String, AttributeMetaData, EntityType> triple = getEntitiesQuery(session, orgPolicy, excludeDisabled);


            // Prepare variables
            ManagedExtendedConnection con = null;
            ManagedPreparedStatement pstmt = null;
            ManagedResultSet rs = null;
            EntityResSetIterator iterator;
            try {
                // Iterator transactions use startIteratorTransaction and closeIteratorTransaction
                // instead of the plain transaction calls.
                con = getTxManager().startIteratorTransaction(session);

                pstmt = con.prepareStatement(triple.getFirst());
                rs = pstmt.executeQuery();

                // The iterator receives this explorer, the resolved type and its metadata, plus
                // the requested attribute names, so it can build entities later from the same
                // result set.
                iterator = new EntityResSetIterator(rs, ITERATOR_ALIVE_TIME, this, triple.getThird(), triple.getSecond(),
                                attributes);
                // There is no need to close the iterator here, because if everything runs smoothly,
                // the rs and pstmt is closed within the EntityResSetIterator

            } catch (SQLException ex) {
                throw new DataSourceException(ex);
            } finally {
                // Runs on every path, including success after the iterator has taken over rs and
                // pstmt.
                getTxManager().closeIteratorTransaction(rs, pstmt, session);
            }
            return iterator;
        }
        finally {
            sessionFinished(session);
        }
    }

    /**
     * Parses the policy and checks that all atomic parts end at one entity type. It then builds
     * the SQL with OrgPolicyQueryBuilder and prepares any recursion tables the SQL needs. It
     * returns SQL, metadata and entity type as a Triple, in that order.
     */
    protected Triple<String, AttributeMetaData, EntityType> getEntitiesQuery(SessionToken session, String orgPolicy,
                    boolean excludeDisabled)
                                    throws DataSourceException, OrgModelException {

        // parse and simplify org policy
        OrgPolicyReport report = new OrgPolicyReport();
        EntityExpression parsedEntExp = parser.parse(orgPolicy, report, false, true, true, null);
        // Only an overall ERROR result is rejected; a report with a lesser result still lets the
        // query be built.
        if (report.getOverallResult() == OrgPolicyReport.ResultType.ERROR) {
            throw new OrgModelException("The OrgPolicy is not resolvable: " + orgPolicy);
        }

        // Check if all parts of the complex entity expressions realizes the same entity type
        EntityType entityType = null;
        // Depth-first walk over the expression tree with an explicit stack. If two atomic parts
        // end at different entity types, an OrgModelException is thrown, whatever their position
        // in the tree.
        Stack<EntityExpression> stack = new Stack<EntityExpression>();
        stack.push(parsedEntExp);
        while (!stack.isEmpty()) {
            EntityExpression stackItem = stack.pop();
            if (stackItem instanceof AtomicEntityExpression) {
                AtomicEntityExpression atomic = (AtomicEntityExpression) stackItem;

                if (entityType == null) {
                    // The first atomic part found sets the expected type; later parts are compared
                    // with it by identity, which works because EntityType constants are compared.
                    entityType = atomic.getEndOfChainEntityType();
                } else if (entityType != atomic.getEndOfChainEntityType()) {
                    throw new OrgModelException("All parts of a complex entity expressions must resolve to the same entity type.");
                }
            } else {
                ComplexEntityExpression complex = (ComplexEntityExpression) stackItem;
                for (int i = 0; i < complex.getSubExpressionCount(); i++) {
                    stack.push(complex.getSubExpressionAt(i));
                }
            }
        }

        String query;
        try {
            // Prepare a query according to selection...
            RecTableRef[] recTables;
            // A short read transaction only for the query builder, which needs the connection; it
            // is finished and then closed in the inner finally block.
            ExtendedConnection con = getTxManager().startTransaction(session, true);
            try {
                OrgPolicyQueryBuilder builder = new OrgPolicyQueryBuilder(con, service);
                query = builder.buildSqlForOrgPolicy(parsedEntExp, excludeDisabled);
                // Recursion tables named by the builder for the generated SQL; an empty array
                // skips the preparation step below.
                recTables = builder.getRequiredRecursionTables();
                getTxManager().finishTransaction(session);
            } finally {
                getTxManager().closeTransaction(session);
            }
            // ...which might involve recursion tables; these are prepared in advance
            // in order to prevent multiple recalculations of relation-recursions
            // within the selection query
            if (recTables.length > 0) {
                // Preparation runs in its own transaction before the main query executes, so each
                // relation recursion is computed once up front rather than repeatedly inside the
                // selection query.
                getTxManager().startTransaction(session, false);
                try {
                    for (RecTableRef rec : recTables)
                        service.getPolicyResolution().prepareRecTable(session, rec.relType, rec.leftToRight);
                    getTxManager().finishTransaction(session);
                } finally {
                    getTxManager().closeTransaction(session);
                }
            }

        } catch (SQLException ex) {
            // SQL errors from either transaction are reported as DataSourceException; parser and
            // type-check failures have already raised OrgModelException.
            throw new DataSourceException(ex);
        }

        // Metadata of the single resolved entity type; it describes the columns of every row the
        // SQL returns.
        AttributeMetaData attributeMetaData = getAttributeMetaData(session, entityType);
        return new Triple<String, AttributeMetaData, EntityType>(query, attributeMetaData, entityType);

    }

    /**
     * Convenience form: wraps one attribute comparison into a new Filter and delegates to the
     * filter query.
     */
    @Override
    public List<Entity> getEntities(SessionToken session, EntityType entType,
                                    String attrName, CmpOperator cmpOperator, Serializable value, boolean excludeDisabled, String... attributes)
                    throws OrgModelException, DataSourceException {

        Filter filter = new Filter();
        filter.addSelection(attrName, cmpOperator, value);
        return getEntities(session, entType, filter, excludeDisabled, attributes);
    }

    /**
     * Iterator form of the single-comparison query, built the same way.
     */
    @Override
    public RemoteIterator<List<Entity>> getEntitiesIterator(SessionToken session,
                    EntityType entType, String attrName, CmpOperator cmpOperator,
                    Serializable value, boolean excludeDisabled, String... attributes)
                    throws OrgModelException, DataSourceException {

        Filter filter = new Filter();
        filter.addSelection(attrName, cmpOperator, value);
        return getEntitiesIterator(session, entType, filter, excludeDisabled, attributes);
    }

    /**
     * Runs the filter query in one transaction. The query is built after the transaction starts
     * because formatting the filter conditions uses the live connection.
     */
    @Override
    public List<Entity> getEntities(SessionToken session, EntityType entType, Filter filter, boolean excludeDisabled, String... attributes)
                    throws OrgModelException, DataSourceException {
        ArgChecks.notNull(entType, "entType");
        sessionActive(session);

        try {
            // Prepare variables
            ExtendedConnection con = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            List<Entity> ret = new ArrayList<Entity>();

            try {
                con = getTxManager().startTransaction(session, true);

                // Filter checks inside getEntitiesQuery can throw OrgModelException before any
                // statement is prepared; closeTransaction still releases the transaction.
                Pair<String, AttributeMetaData> pair = getEntitiesQuery(session, entType, filter, excludeDisabled, con);
                pstmt = con.prepareStatement(pair.getFirst());
                rs = pstmt.executeQuery();

                Collection<String> colNames = MetaDataTools.readColNamesContainedIn(rs, false);

                // Rows arrive ordered by id, so the list is in ascending id order.
                while (rs.next()) {
                    /* Create the entity */
                    ret.add(rowToEntity(entType, rs, pair.getSecond(), attributes, colNames));
                }
                getTxManager().finishTransaction(rs, pstmt, session);

                return ret;

            } catch (SQLException e) {
                throw new DataSourceException(e);
            } finally {
                getTxManager().closeTransaction(rs, pstmt, session);
            }
        } finally {
            sessionFinished(session);
        }

    }

    /**
     * Iterator form of the filter query. Unlike the list form, the session bracket and variables
     * sit outside the inner try.
     */
    @Override
    public RemoteIterator<List<Entity>> getEntitiesIterator(SessionToken session,
                    EntityType entType, Filter filter, boolean excludeDisabled, String... attributes)
                    throws OrgModelException, DataSourceException {
        ArgChecks.notNull(entType, "entType");

        sessionActive(session);
        // Prepare variables
        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;

        try {
            try {
                con = getTxManager().startIteratorTransaction(session);

                Pair<String, AttributeMetaData> pair = getEntitiesQuery(session, entType, filter, excludeDisabled, con);
                pstmt = con.prepareStatement(pair.getFirst());
                rs = pstmt.executeQuery();

                // There is no need to close the iterator here, because if everything runs smoothly,
                // the rs and pstmt is closed within the EntityResSetIterator
                return new EntityResSetIterator(rs, ITERATOR_ALIVE_TIME, this, entType, pair.getSecond(), attributes);

            } catch (SQLException e) {
                throw new DataSourceException(e);
            } finally {
                getTxManager().closeIteratorTransaction(rs, pstmt, session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Builds "SELECT * FROM <table> [WHERE ...] ORDER BY id". With a filter, its conditions and
     * the enabled check are joined with AND. Example: two selections with a conjunction and
     * excludeDisabled give "WHERE ((c1 AND c2)) AND enabled = 1 ORDER BY id".
     */
    protected Pair<String, AttributeMetaData> getEntitiesQuery(SessionToken session, EntityType entType,
                    Filter filter, boolean excludeDisabled, ExtendedConnection con)
                                    throws DataSourceException, OrgModelException {

        StringBuilder query = new StringBuilder();
        /* Verify validity of attribute selections */
        if (filter != null) {
            // Every selection is checked for attribute existence and type compatibility before any
            // SQL is built.
            getEntities_verifyAttributes(session, filter, entType);
        }
        String entityTypeTableName = SQLTableNames.getTableNameFor(entType);
        query.append("SELECT * FROM ").append(entityTypeTableName);
        // With a non-null filter, no id restriction is added, whatever the session's capabilities.
        if (filter != null) {
            String filterString = getEntities_getSQLWherePartFromFilter(con, filter);
            // WHERE is emitted only if there is a condition or an enabled check; an empty filter
            // with excludeDisabled false gives a plain SELECT with ORDER BY.
            if (filterString.length() > 0 || excludeDisabled) {
                query.append(" WHERE ");
            }
            // The filter text already carries its own parentheses, so this outer pair yields
            // double parentheses, which keeps OR filters grouped before the AND.
            if (0 < filterString.length()) {
                query.append('(').append(filterString).append(')');
                if (excludeDisabled) query.append(" AND ");
            }
            if (excludeDisabled) {
                query.append("enabled").append(" = 1");
            }
        } else {
            // Without a filter, sessions that have none of the three roles are limited to id >= 0.
            // Example without a role and with excludeDisabled: "WHERE id >= 0 AND enabled = 1
            // ORDER BY id".
            if (!service.sessionHasOneCapability(session, "LocalSystemRole", "SystemRole", "SupervisorRole")) {
                /* Entities with negative ids may only be accessed with higher privileges. */
                query.append(" WHERE ").append("id").append(" >= 0");
                if (excludeDisabled) query.append(" AND ");
            } else {
                if (excludeDisabled) query.append(" WHERE ");
            }
            if (excludeDisabled) {
                query.append("enabled").append(" = 1");
            }
        }
        // All result orders here are by id, which the iterators and getAgentForUserName's first
        // match rely on for a stable order.
        query.append(" ORDER BY id");

        // Metadata is returned with the SQL so callers build entities without a separate lookup.
        AttributeMetaData attrMeta = getAttributeMetaData(session, entType);
        return new Pair<String, AttributeMetaData>(query.toString(), attrMeta);
    }

    /**
     * Creates the SQL condition corresponding to the selections of the given
     * filter.
     */
    private String getEntities_getSQLWherePartFromFilter(ExtendedConnection con, Filter filter) {
        StringBuilder sqlSelection = new StringBuilder();
        boolean first = true;
        for (Filter.Selection sel : filter.getSelections()) {

            if (first) {
                first = false;
                sqlSelection.append("(");
            } else {
                if (filter.isConjunction()) {
                    sqlSelection.append(" AND ");
                } else {
                    sqlSelection.append(" OR ");
                }
            }

            // The attribute name is passed as given; formatAsSqlCondition builds the comparison
            // text for the operator and value.
            String qualifiedAttributeName = sel.getAttributeName();
            sqlSelection.append(
                            OmmDefImplTools.formatAsSqlCondition(con, qualifiedAttributeName, sel.getOperator(), sel.getValue()));
        }

        if (!first) {
            sqlSelection.append(")");
        }

        return sqlSelection.toString();
    }

    /**
     * Checks every selection in turn and stops at the first failure. An unknown attribute or an
     * incompatible operator throws OrgModelException. A value type with no DataType throws
     * IllegalStateException instead.
     */
    private void getEntities_verifyAttributes(SessionToken session, Filter filter, EntityType entityType)
                    throws OrgModelException, DataSourceException {
        for (Filter.Selection sel : filter.getSelections()) {
            if (!hasAttribute(session, entityType, sel.getAttributeName())) {
                throw new OrgModelException(
                                "Entity type " + entityType + " doesn't have an attribute " + sel.getAttributeName());
            }

            // The Java type of the compared value is mapped to a DataType for the operator check
            // below.
            DataType odt = DataType.getDataTypeForObject(sel.getValue());
            if (odt == null)
                throw new IllegalStateException("Object type of value could not be mapped to one of the defined DataTypes!");

            DataType adt = getAttributeDataType(session, entityType, sel.getAttributeName());

            // The operator decides whether the attribute type and the value type can be compared,
            // e.g. whether a STRING attribute accepts an INTEGER value.
            if (!sel.getOperator().canCompare(adt, odt)) {
                throw new OrgModelException("The given object value type " + odt
                                                    + " is not comparable to the attribute value type " + adt + "!");
            }
        }
    }

    /**
     * Builds an Entity from the current row. It reads the row id, collects extension UIDs present
     * in the row and reads each requested attribute by its metadata type. Attributes mapped to an
     * extension and not imported are then replaced by the extension's value.
     */
    Entity rowToEntity(EntityType entType, ResultSet rs, AttributeMetaData attributeMetas,
                    String[] attributes, Collection<String> rsColNames)
                    throws SQLException, OrgModelException {

        // The id decides below whether extension values may be loaded; negative ids never get
        // them.
        long id = rs.getLong("id");

        /*
         * Process the attribute name array
         */
        List<String> attrList;
        // No requested attributes means all metadata attributes are loaded. Requested names are
        // lower-cased with Locale.ENGLISH so matching, e.g. "FirstName" against "firstName", does
        // not depend on the default locale.
        if (attributes.length == 0) {
            attrList = null;
        } else {
            attrList = new ArrayList<>(attributes.length);
            for (String attr : attributes) attrList.add(attr.toLowerCase(Locale.ENGLISH));
        }
        String omName;
        // Initial capacity follows the number of result columns.
        Entity entity = new Entity(entType, rsColNames.size());

        // Initialize the UIDs of the columns of external org models if columns in the ResultSet contain retrieved values
        Map<String, OrgModelExtension> omExts = service.getOrgModelExtsMap();
        Map<String, String> uids = new HashMap<String, String>(omExts.size());
        for (OrgModelExtension omExt : omExts.values()) {
            String colName;
            if (null != (colName = service.getUidColNameFor(omExt.getId()))
                            && rsColNames.contains(colName.toLowerCase(Locale.ENGLISH))) {
                try {
                    String uid = rs.getString(colName);
                    if (!rs.wasNull() && uid != null) {
                        uids.put(omExt.getId(), uid);
                    }
                } catch (SQLException sqle) {
                    if (logger.isLoggable(Level.INFO)) {
                        String msg = "The unique ID of entities for org model extension '%s' provided in the attribute '%s' cannot be retrieved. Ignoring it.";
                        msg = String.format(msg, omExt.getId(), colName);
                        logger.log(Level.INFO, msg, sqle);
                    }
                }
            }
        }

        // Iterate through the attribute meta data and get their values
        for (AttributeMetaData.MetaDataElement attrMeta : attributeMetas) {
            omName = attrMeta.getName();
            // Attributes outside the requested list are skipped entirely, including any extension
            // lookup.
            if (attrList != null && !attrList.contains(omName.toLowerCase(Locale.ENGLISH))) continue;

            DataType dataType = attrMeta.getDataType();
            switch (dataType) {

                case TIMESTAMP:
                    // Timestamps are read with a UTC calendar, so stored values are interpreted as
                    // UTC regardless of the JVM time zone.
                    Date value = rs.getTimestamp(omName, JDBCTools.createUTCCalendar());
                    if (rs.wasNull()) {
                        entity.setNull(omName);
                    } else {
                        entity.setDate(omName, value);
                    }
                    break;

                case INTEGER:
                    // getLong returns 0 for SQL NULL, so wasNull is needed to tell a stored 0 from
                    // a null; the same holds for the float branch.
                    long v = rs.getLong(omName);
                    if (rs.wasNull()) {
                        entity.setNull(omName);
                    } else {
                        entity.setInteger(omName, v);
                    }
                    break;

                case FLOAT:
                    double vd = rs.getDouble(omName);
                    if (rs.wasNull()) {
                        entity.setNull(omName);
                    } else {
                        entity.setFloat(omName, vd);
                    }
                    break;

                case STRING:

                    String vs = rs.getString(omName);
                    if (rs.wasNull()) {
                        entity.setNull(omName);
                    } else {
                        entity.setString(omName, vs);
                    }
                    break;

                // Any DataType other than the four handled here stops entity construction with
                // IllegalStateException.
                default:
                    String msg = "Unknown DataType encountered: " + dataType;
                    throw new IllegalStateException(msg);
            }

            // Load value from an external org model extension, if defined and
            // value has not been imported up to the ORG model database
            String extId, mappedTo;
            // A mapping is a pair of extension id and the attribute name inside that extension.
            if (attrMeta.getMappedTo() != null) {
                SerialisablePair<String, String> pair = attrMeta.getMappedTo();
                extId = pair.getFirst();
                mappedTo = pair.getSecond();
            } else {
                extId = mappedTo = null;
            }

            // Imported attributes keep their database value; only mapped, non-imported ones are
            // fetched live.
            if (extId != null && !attrMeta.isImported()) {

                // Without a UID for this row the database value is kept and a warning is logged.
                // The message says whether the extension is registered but the UID is missing, or
                // the extension itself is missing.
                if (!uids.containsKey(extId)) {
                    String msg;
                    if (omExts.containsKey(extId)) {
                        msg = "The attribute '%s' is mapped to attribute '%s' of extension '%s' and not imported. However the identifer of the external model is not defined ('%s'). The external attribute cannot be retrieved.";
                        msg = String.format(msg, attrMeta.getName(), mappedTo, extId, service.getUidColNameFor(extId));
                    } else {
                        msg = "The attribute '%s' is mapped to attribute '%s' of extension '%s' and not imported. However the corresponding extension is missing. The external attribute cannot be retrieved.";
                        msg = String.format(msg, attrMeta.getName(), mappedTo, extId);
                    }
                    logger.warning(msg);
                } else if (omExts.containsKey(extId)) {

                    // Load external parameter
                    if (id < 0) {
                        // entities with negative ids cannot have external attributes
                        entity.setNull(omName);
                    } else {
                        // now, we can load it
                        final OrgModelExtension omExt = omExts.get(extId);
                        // Wraps the extension lookup. replaceThrowable supplies an
                        // InternalServiceException with the given message for
                        // ExceptionConvertingCallable to use in place of the original throwable.
                        ThrowableCreatingCallable<Map<String, String>, RuntimeException> tcc;
                        tcc = new ThrowableCreatingCallable<Map<String, String>, RuntimeException>() {
                            @Override
                            public Map<String, String> call() {
                                // extId and mappedTo are assigned exactly once above, so the
                                // anonymous class can capture them as effectively final variables.
                                return omExt.getEntityAttributes(uids.get(extId), mappedTo);
                            }

                            @Override
                            public Pair<RuntimeException, Level> replaceThrowable(String msg, Throwable thrown) {
                                return new Pair<>((RuntimeException) new InternalServiceException(msg), null);
                            }
                        };
                        Map<String, String> attrValues = new ExceptionConvertingCallable<>(tcc, logger).call();

                        // overwrite imported entity attribute value by external one
                        String value = attrValues.get(mappedTo);
                        // A value missing from the extension's answer sets the attribute to null,
                        // replacing any database value.
                        if (value == null) {
                            entity.setNull(omName);
                        } else {
                            // Only INTEGER and STRING can take extension values. "42" becomes 42L,
                            // a non-numeric string throws NumberFormatException, and TIMESTAMP or
                            // FLOAT throw an OrgModelException without a message.
                            switch (dataType) {
                                case INTEGER:
                                    entity.setInteger(omName, Long.parseLong(value));
                                    break;
                                case STRING:
                                    entity.setString(omName, value);
                                    break;
                                default:
                                    throw new OrgModelException();
                            }
                        }
                    }
                }
            }
        }
        return entity;
    }

    /**
     * Counts rows of the entity table, optionally only enabled ones; unlike the filter-less
     * getEntities, rows with negative ids are counted too.
     */
    @Override
    public int getEntityCount(SessionToken session, EntityType entType, boolean excludeDisabled)
    throws DataSourceException {
        /* Parameter checks */
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(entType, "entType");

        sessionActive(session);
        ExtendedConnection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            try {
                con = getTxManager().startTransaction(session, true);
                // Example: with excludeDisabled the query is "SELECT count(*) FROM <table> WHERE
                // enabled = 1"; otherwise the suffix is empty.
                String query = "SELECT count(*) FROM %s%s";
                String enabled;
                if (excludeDisabled) {
                    enabled = " WHERE enabled = 1";
                } else {
                    enabled = "";
                }
                query = String.format(query, SQLTableNames.getTableNameFor(entType), enabled);
                pstmt = con.prepareStatement(query);
                rs = pstmt.executeQuery();


                // Stays 0 if the count query returns no row.
                int count = 0;
                if (rs.next()) {
                    count = rs.getInt(1);
                }

                // close resources
                rs = getTxManager().close(rs);
                pstmt = getTxManager().close(pstmt);
                getTxManager().finishTransaction(session);
                return count;
            } catch (SQLException ex) {
                throw new DataSourceException(ex);
            } finally {
                // make sure that all transactional resources are freed
                getTxManager().closeTransaction(rs, pstmt, session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Checks whether two ids are related. Both entities must exist, and with excludeDisabled must
     * be enabled, or an OrgModelException is thrown before any relation query runs.
     */
    @Override
    public boolean relationExists(SessionToken session, RelationType relType, long id1, long id2, boolean excludeDisabled)
                    throws OrgModelException, DataSourceException {
        sessionActive(session);
        try {
            // Ensure that both entities exist
            ensureEntityExists(session, relType.leftHandEntityType(), id1, excludeDisabled);
            ensureEntityExists(session, relType.rightHandEntityType(), id2, excludeDisabled);

            // Prepare variables
            ExtendedConnection con = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;

            try {
                con = getTxManager().startTransaction(session, true);
                // N:M relations are stored in a link table with one id column per side; 1:M
                // relations store the left id in a reference column of the right entity's table.
                if (relType.isNMRelation()) {
                    String relTable = SQLTableNames.getTableNameFor(relType);
                    String leftIdCol = OmmDefImplTools.getColumnNameInNMRelation(relType.leftHandEntityType());
                    String rightIdCol = OmmDefImplTools.getColumnNameInNMRelation(relType.rightHandEntityType());
                    String leftEntTable = SQLTableNames.getTableNameFor(relType.leftHandEntityType());
                    String rightEntTable = SQLTableNames.getTableNameFor(relType.rightHandEntityType());

                    String query;
                    // Joining both entity tables makes the enabled check part of the relation
                    // query itself, in addition to the checks already made by ensureEntityExists.
                    if (excludeDisabled) {
                        query = String.format(
                                        "SELECT * FROM %1$s R JOIN %2$s E1 ON R.%4$s = E1.id JOIN %3$s E2 ON R.%5$s = E2.id WHERE R.%4$s = ? AND R.%5$s = ? AND E1.enabled = 1 AND E2.enabled = 1",
                                        relTable, leftEntTable, rightEntTable, leftIdCol, rightIdCol);
                    } else {
                        query = String.format("SELECT * FROM %s WHERE %s = ? AND %s = ?", relTable, leftIdCol, rightIdCol);
                    }

                    pstmt = con.prepareStatement(query);
                    // N:M parameters follow the column order: id1 for the left column, id2 for the
                    // right one.
                    pstmt.setLong(1, id1);
                    pstmt.setLong(2, id2);
                } else {
                    String rightEntTable = SQLTableNames.getTableNameFor(relType.rightHandEntityType());

                    String query;
                    if (excludeDisabled) {
                        String leftEntTable = SQLTableNames.getTableNameFor(relType.leftHandEntityType());
                        // Here alias E is the right-hand table and R the left-hand table, not the
                        // relation table as in the N:M query.
                        query = String.format(
                                        "SELECT E.id FROM %s E JOIN %s R ON E.%s = R.id WHERE E.id = ? AND R.id = ? AND E.enabled = 1 AND R.enabled = 1",
                                        rightEntTable, leftEntTable, relType.oneToMReferenceAttribute());
                    } else {
                        query = String.format("SELECT id FROM %s WHERE id = ? AND %s = ?", rightEntTable,
                                        relType.oneToMReferenceAttribute());
                    }
                    pstmt = con.prepareStatement(query);
                    // The 1:M query looks up the right entity, so id2 goes first and id1 is
                    // compared with the reference column. Example: ids 5 and 9 give "WHERE id = 9
                    // AND <ref> = 5".
                    pstmt.setLong(1, id2);
                    pstmt.setLong(2, id1);
                }

                rs = pstmt.executeQuery();

                // Any returned row means the relation exists; the row content is not read.
                boolean exists = rs.next();

                // close resources
                rs = getTxManager().close(rs);
                pstmt = getTxManager().close(pstmt);
                getTxManager().finishTransaction(session);

                return exists;
            } catch (SQLException e) {
                // SQL failures are logged at SEVERE before being wrapped, unlike the other queries
                // in this class.
                logger.log(Level.SEVERE, "There's a problem with the data source.", e);
                throw new DataSourceException(e);
            } finally {
                // make sure that all transactional resources are freed
                getTxManager().closeTransaction(rs, pstmt, session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Lists the entities on the other side of a relation from one entity. Existence and direction
     * checks happen in getRelatedEntitiesQuery, before any transaction is opened here.
     */
    @Override
    public List<Entity> getRelatedEntities(
                    SessionToken session, EntityType entType, long id, RelationType relType, boolean leftToRight, boolean excludeDisabled, String... attributes)
                                    throws OrgModelException, DataSourceException {
        sessionActive(session);
        try {
            Triple<String, AttributeMetaData, EntityType> triple
                    = getRelatedEntitiesQuery(session, entType, id, relType, leftToRight, excludeDisabled);
            // Prepare variables
            ExtendedConnection con = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            List<Entity> ret = new ArrayList<Entity>();

            try {
                con = getTxManager().startTransaction(session, true);

                // prepare, execute and close query.
                stmt = con.prepareStatement(triple.getFirst());
                rs = stmt.executeQuery();

                Collection<String> colNames = MetaDataTools.readColNamesContainedIn(rs, false);

                // Generate entities
                while (rs.next()) {
                    /* Create the entity */
                    ret.add(rowToEntity(triple.getThird(), rs, triple.getSecond(), attributes, colNames));
                }
                getTxManager().finishTransaction(rs, stmt, session);

                // return the received entities
                return ret;

            } catch (SQLException e) {
                logger.log(Level.SEVERE, "There's a problem with the data source.", e);
                throw new DataSourceException(e);
            } finally {
                getTxManager().closeTransaction(rs, stmt, session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Uses the navigation function's relation type and direction.
     */
    @Override
    public List<Entity> getRelatedEntities(
                    SessionToken session, EntityType entType, long id, NavFunction navFunction, boolean excludeDisabled, String... attributes)
                                    throws OrgModelException, DataSourceException {
        return getRelatedEntities(session, entType, id,
                        navFunction.relationType(), navFunction.isLeftToRight(), excludeDisabled, attributes);
    }

    /**
     * Iterator form, delegating with the navigation function's relation type and direction.
     */
    @Override
    public RemoteIterator<List<Entity>> getRelatedEntitiesIterator(
                    SessionToken session, EntityType entType, long id, NavFunction navFunction, boolean excludeDisabled, String... attributes)
                                    throws OrgModelException, DataSourceException {
        return getRelatedEntitiesIterator(session, entType, id,
                        navFunction.relationType(), navFunction.isLeftToRight(), excludeDisabled, attributes);
    }

    /**
     * Iterator form of getRelatedEntities; the open result set and statement pass to
     * EntityResSetIterator, and closeIteratorTransaction runs in the finally block on every path.
     */
    @Override
    public RemoteIterator<List<Entity>> getRelatedEntitiesIterator(
                    SessionToken session, EntityType entType, long id, RelationType relType, boolean leftToRight, boolean excludeDisabled, String... attributes)
                                    throws OrgModelException, DataSourceException {
        sessionActive(session);
        try {
            Triple<String, AttributeMetaData, EntityType> triple
                    = getRelatedEntitiesQuery(session, entType, id, relType, leftToRight, excludeDisabled);
            // Prepare variables
            ManagedExtendedConnection con = null;
            ManagedPreparedStatement stmt = null;
            ManagedResultSet rs = null;
            try {
                con = getTxManager().startIteratorTransaction(session);

                // prepare, execute and close query.
                stmt = con.prepareStatement(triple.getFirst());
                rs = stmt.executeQuery();

                // There is no need to close the iterator here, because if everything runs smoothly,
                // the rs and pstmt is closed within the EntityResSetIterator
                return new EntityResSetIterator(rs, ITERATOR_ALIVE_TIME, this, triple.getThird(), triple.getSecond(), attributes);

            } catch (SQLException e) {
                logger.log(Level.SEVERE, "There's a problem with the data source.", e);
                throw new DataSourceException(e);
            } finally {
                getTxManager().closeIteratorTransaction(rs, stmt, session);
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Builds the SQL for related entities and returns SQL, target metadata and target type. The
     * start entity's existence is checked first, so an unknown id raises OrgModelException before
     * a wrong direction raises IllegalArgumentException.
     */
    protected Triple<String, AttributeMetaData, EntityType> getRelatedEntitiesQuery(
                    SessionToken session, EntityType entType, long id, RelationType relType, boolean leftToRight, boolean excludeDisabled)
                                    throws DataSourceException, OrgModelException {
        // Ensure that the first entity exists
        ensureEntityExists(session, entType, id, excludeDisabled);

        EntityType targetEntType;
        // Select the correct query and target entity type
        if (leftToRight) {
            // With leftToRight, entType must be the left-hand type and the target is the
            // right-hand type; the reverse holds otherwise.
            if (entType != relType.leftHandEntityType()) {
                throw new IllegalArgumentException(
                                "The parameter 'entType' = " + entType.name()
                                                + " is not the left-hand entity type in 'relType' = " + relType.name());
            }
            targetEntType = relType.rightHandEntityType();
        }
        else {
            if (entType != relType.rightHandEntityType()) {
                throw new IllegalArgumentException(
                                "The parameter 'entType' = " + entType.name()
                                                + " is not the right-hand entity type in 'relType' = " + relType.name());
            }
            targetEntType = relType.leftHandEntityType();
        }

        // prepare entity selection according to excludeDisabled parameter
        String enabled;
        // The enabled condition covers both ends of the relation, not just the returned entities.
        if (excludeDisabled) {
            enabled = " AND E1.enabled = 1 AND E2.enabled = 1";
        } else {
            enabled = "";
        }

        String query;
        String relTable;
        String leftIdCol;
        String rightIdCol;
        String leftEntTable;
        String rightEntTable;
        // E1 always aliases the left-hand table and E2 the right-hand one; the direction only
        // decides which side is filtered by id and which side is selected.
        if (relType.isNMRelation()) {
            relTable = SQLTableNames.getTableNameFor(relType);
            leftIdCol = OmmDefImplTools.getColumnNameInNMRelation(relType.leftHandEntityType());
            rightIdCol = OmmDefImplTools.getColumnNameInNMRelation(relType.rightHandEntityType());
            leftEntTable = SQLTableNames.getTableNameFor(relType.leftHandEntityType());
            rightEntTable = SQLTableNames.getTableNameFor(relType.rightHandEntityType());

            if (leftToRight) {
                query = "SELECT E2.* FROM %s E1 JOIN %s R ON E1.id = R.%s JOIN %s E2 ON E2.id = R.%s " +
                        "WHERE E1.id = %d%s ORDER BY E2.id";
            } else {
                query = "SELECT E1.* FROM %s E1 JOIN %s R ON E1.id = R.%s JOIN %s E2 ON E2.id = R.%s " +
                        "WHERE E2.id = %d%s ORDER BY E1.id";
            }
            // The id is formatted with %d, so it is written into the SQL as digits. Example, left
            // to right with id 7: "... WHERE E1.id = 7 ORDER BY E2.id".
            query = String.format(query,
                            leftEntTable, relTable, leftIdCol, rightEntTable, rightIdCol, id, enabled);
        }
        else {
            leftEntTable = SQLTableNames.getTableNameFor(relType.leftHandEntityType());
            rightEntTable = SQLTableNames.getTableNameFor(relType.rightHandEntityType());

            // In 1:M relations the right-hand table's reference column holds the left-hand id, so
            // the join needs no relation table.
            if (leftToRight) {
                query = "SELECT E2.* FROM %s E1 JOIN %s E2 ON E1.id = E2.%s " +
                        "WHERE E1.id = %d%s ORDER BY E2.id";
            } else {
                query = "SELECT E1.* FROM %s E1 JOIN %s E2 ON E1.id = E2.%s " +
                        "WHERE E2.id = %d%s ORDER BY E1.id";
            }
            // Same placeholder order as the N:M case, but with the reference column in place of
            // the link table columns.
            query = String.format(query, leftEntTable, rightEntTable, relType.oneToMReferenceAttribute(), id, enabled);
        }

        // Metadata of the target type, since the SQL selects only the target table's columns.
        AttributeMetaData attrMetas = getAttributeMetaData(session, targetEntType);
        return new Triple<>(query, attrMetas, targetEntType);
    }

    /**
     * Throws if the entity is missing, or if it is disabled while excludeDisabled is set; both
     * cases give the same "does not exist" message.
     */
    private void ensureEntityExists(SessionToken session, EntityType entType, long id, boolean excludeDisabled)
                    throws OrgModelException, DataSourceException {
        SerialisablePair<Boolean, Boolean> existsAndEnabled = entityExistsEnabled(session, entType, id);
        if (!existsAndEnabled.getFirst() || (!existsAndEnabled.getSecond() && excludeDisabled)) {
            throw new OrgModelException(String.format("The entity %s(%d) does not exist!", entType, id));
        }
    }

    /**
     * Fetched from the owning service on each call; no reference is kept in this class.
     */
    private TxManager<SessionToken> getTxManager() {
        return service.getTxManager();
    }
}
