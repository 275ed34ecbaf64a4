/*
 * Brings up the organisational-model service and keeps its database, built-in entities and
 * extensions in a usable state. init authenticates, gets a transaction manager for the JDBC data
 * source and brings the schema to the latest version. Inside that transaction it makes sure the
 * system agent, org positions and roles exist and are linked. It then loads org model extensions,
 * runs initialiser plugins, builds the global security manager and checks the licence. The policy
 * resolution, model explorer, change operations and client administration are helper objects that
 * receive this manager; the last three are created on first request. init must run before start,
 * synchroniseModel or getSecurityManager, because they read the transaction manager, extensions
 * and security manager that init fills in.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationDescriptionTools;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.ClientAdministration;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelInitialiser;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.extension.OrgModelExtension;
import de.bellero.adept2.core.orgmodelmanager.extension.ldap.LdapExtension;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.core.orgmodelmanager.parser.defaultimplementation.DefaultOrgPolicyParser;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.TxDbUpdateManager;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.BelleRoExpressionEngine;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.threading.ExceptionConvertingCallable;
import de.bellero.adept2.util.threading.ThrowableCreatingCallable;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Declares configuration keys with their types and defaults. Keys prefixed "SecurityManager." form
 * the subset that init hands to DefaultGlobalSecurityManager. The ACL.Logon.Application entries
 * hold org policies, where an empty string blocks logon from that application and "Other" and
 * "Null" cover unknown and missing application IDs.
 */
@ConfigurationDescription(properties = {
        @Property(name = DefaultOrgModelManager.CFG_CACHING, type = Property.Type.BOOLEAN,
                defaultValue = "true", description = "Determines whether the ModelExplorer should try to cache "
                        + "information. More specifically it will cache meta data about the attributes which "
                        + "are usually needed rather frequently."),
        @Property(name = DefaultOrgModelManager.CFG_MAX_RECURSION_DEPTH, type = Property.Type.INT,
                defaultValue = "20", description = "Determines the maximum recursion depth in the PolicyResolution "
                        + "when resolving transitive functions. This configuration field is only supposed to protect "
                        + "against infinite loops. The OrgModelManager is responsible for preventing them, but they "
                        + "could still exist.",
                restrictions = "range: 1 to x"),
        @Property(name = DefaultOrgModelManager.CONF_ITERATOR_ALIVE_TIME,
                type = Property.Type.LONG, defaultValue = "80000",
                description = "The time in milliseconds to keep iterators of the org model manager alive, "
                        + "that is, the iterator holds an open connection to the corresponding result set."),
        @Property(name = DefaultOrgModelManager.CONF_CASE_SENSITIVE_USERNAME, type = Property.Type.BOOLEAN,
                defaultValue = "false", description = "Determines whether user names are treated case sensitively in "
                        + "certain methods, e.g. in the authentication."),
        @Property(name = DefaultOrgModelManager.CONF_ORG_POLICY_SCRIPT_SERVICE_INACTIVE, type = Property.Type.INT,
                defaultValue = "300", description = "The time in seconds how long an org policy script service "
                        + "may be inactive/unreachable before it gets automatically removed."),
        @Property(name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.activityrepositoryeditor", defaultValue = "Agent()",
                description = "The org policy for the agents that qualify to log on from the activity repository editor "
                        + "application. Set this to the empty string to prevent any logon from the application."),
        @Property(name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.client", defaultValue = "Agent()",
                description = "The org policy for the agents that qualify to log on from the client "
                        + "application. Set this to the empty string to prevent any logon from the application."),
        @Property(name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.editorclient", defaultValue = "Agent()",
                description = "The org policy for the agents that qualify to log on from the editor client "
                        + "application. Set this to the empty string to prevent any logon from the application."),
        @Property(name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.flexclient", defaultValue = "Agent()",
                description = "The org policy for the agents that qualify to log on from the flex client "
                        + "application. Set this to the empty string to prevent any logon from the application."),
        @Property(name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.monitor", defaultValue = "Agent()",
                description = "The org policy for the agents that qualify to log on from the monitor "
                        + "application. Set this to the empty string to prevent any logon from the application."),
        @Property(name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.orgmodeleditor", defaultValue = "Agent()",
                description = "The org policy for the agents that qualify to log on from the editor "
                        + "application for the organisational model. Set this to the empty string to prevent "
                        + "any logon from the application."),
        @Property(name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.processtemplateeditor", defaultValue = "Agent()",
                description = "The org policy for the agents that qualify to log on from the process template editor "
                        + "application. Set this to the empty string to prevent any logon from the application."),
        @Property(name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.testclient", defaultValue = "Agent()",
                description = "The org policy for the agents that qualify to log on from the test client "
                        + "application. Set this to the empty string to prevent any logon from the application."),
        @Property(name = "SecurityManager.ACL.Logon.Application.Other", defaultNull = true,
                description = "The org policy for the agents that qualify to log on from other "
                        + "applications, that are applications with names this security manager "
                        + "does not know. Set this to \"Agent()\" to allow acccess for everyone from the application."),
        @Property(name = "SecurityManager.ACL.Logon.Application.Null", defaultValue = "Agent()",
                description = "The org policy for the agents that qualify to log on without an "
                        + "application ID. Set this to the empty string to prevent any logon without application ID."),
        @Property(name = "SecurityManager.UseJAAS", type = Property.Type.BOOLEAN, defaultValue = "false",
                description = "Whether to use JAAS for authentication. This is done locally and "
                        + "the subject is afterwards sent to the global security manager. This allows "
                        + "for Single Sign-On. Note that the JAAS configuration has to be set "
                        + "appropriately in the local JVMs. The application name for the JAAS "
                        + "configuration is the complete name of the global securitymanager class "
                        + "(de.bellero.adept2.base.security.GlobalSecurityManager)."),
        @Property(name = "SecurityManager.DelayBadAuthentication", type = Property.Type.BOOLEAN,
                defaultValue = "false", description = "Whether to to apply a delay when an "
                        + "authentication failed. This prevents brute force attacks. If a "
                        + "delay applies, further configuration entries apply."),
        @Property(name = "SecurityManager.UndelayedTries", type = Property.Type.INT, defaultValue = "2",
                description = "The number of authentication tries that do not lead to a delay. "
                        + "Setting this to a high number increases the risk of brute force "
                        + "attacks. This will only apply if the delay is activated."),
        @Property(name = "SecurityManager.ThreadBasedDelay", type = Property.Type.BOOLEAN,
                defaultValue = "false", description = "Whether the delay for wrong authentication "
                        + "tries is based on threads, that is the authentication thread will be delayed. "
                        + "Note that this is more secure but it works locally and only if the very same thread "
                        + "is used for each related authentication try. Otherwise the delay will be "
                        + "based on the agent name. But this only works in case an agent name is provided."),
        @Property(name = "SecurityManager.SSAcceptedPrincipal", defaultNull = true,
                description = "A subject will be authenticated if its principals fulfill specific "
                        + "needs, that is the principals have specific names. This is similar to "
                        + "\"Principal-based policy files\". One configuration value is a list "
                        + "(comma-separated values) of strings, whereas each string in the list "
                        + "contains the principal class name and the name this principal must have, "
                        + "separated by #. There may be several of these class name-name tuples "
                        + "meaning that a provided subject has to have principals for each of these "
                        + "tuples (conjunction). If one tuple is missing in the subject, it will "
                        + "not be authenticated.\n"
                        + "To allow for disjunction of principal constraints, there may be several "
                        + "lists with this configuration key. However, in this case this "
                        + "configuration key must only be a prefix and each configuration key for "
                        + "principal constraints must differ. Append a <code>.</code> and order them "
                        + "by assigning a number. Lesser numbers have higher priority, e.g. "
                        + "SSAcceptedPrincipal.1, SSAcceptedPrincipal.2, etc. "
                        + "A subject will be accepted if it fulfills one of these principal "
                        + "constraints but all elements in one list need to be satisfied."),
        @Property(name = "SecurityManager.SSIdentPrincipal", defaultNull = true,
                description = "When using a subject no ID is required since this may be "
                        + "determined from the principals. Which principal is used is defined with "
                        + "this configuration key. Provide a simple string with the fully "
                        + "qualified class name of the principal of which the name corresponds "
                        + "to the ID.\n"
                        + "Just like the principal constraints, there may be different identifying "
                        + "principals when accepting different principal constraints. Append the "
                        + "same number as for the corresponding principal constraint. If no "
                        + "identifying principal is present, the agent ID provided in an method "
                        + "of Authentication will be used."),
        @Property(name = "SecurityManager.NetTrustedIP", defaultNull = true,
                description = "A list (comma-separated values) of strings, representing all trusted IP-addresses "
                        + "(IP addresses, not host names!)."),
        @Property(name = "SecurityManager.NetTrustedMAC", defaultNull = true,
                description = "A list comma-separated values) of strings, representing "
                        + "all trusted MAC-addresses (in the usual form: 01-50-3C-CA-DC-C2, case of"
                        + "characters is not considered)."),
        @Property(name = "SecurityManager.TrustedSharedUtf8Keys", defaultNull = true,
                description = "A list (comma-separated values) of UTF-8 encoded strings that are used as "
                        + "pre-shared keys. If such a key is provided as authentication data, "
                        + "authentication will succeed without any further checks. "
                        + "Each configuration value should be encrypted according to the "
                        + "configuration encryption, that is, similar to passwords within the "
                        + "configuration."),
        @Property(name = "SecurityManager.OAuth2ServerURL", defaultNull = true,
                description = "The URL of an OAuth2 server that is used to verify OAuth tokens "
                        + "provided as authentication data."),
        @Property(name = "SecurityManager.Protocol",
                description = "The name of the protocol for implicit network authentication, "
                        + "that is either IP_ROUTE if a trusted IP address on the route "
                        + "suffices or IP_PEER if the direct peer needs to have a trusted IP address."),
        @Property(name = "SecurityManager.GSMKeyModulus",
                description = "The modulus of the public key of the global security manager.",
                defaultNull = true),
        @Property(name = "SecurityManager.GSMKeyPublicExponent",
                description = "The exponent of the public key of the global security manager.",
                defaultNull = true),
        @Property(name = "SecurityManager.GSMKeyPrivateExponent",
                description = "The exponent of the private key of the global security manager.",
                defaultNull = true),
        @Property(name = "SecurityManager.LSMKeyModulus",
                description = "The modulus of the public key of the local security manager.",
                defaultValue = "${arflow:confVar.LSMKeyModulus}"),
        @Property(name = "SecurityManager.LSMKeyPublicExponent",
                description = "The exponent of the public key of the local security manager.",
                defaultValue = "${arflow:confVar.LSMKeyPublicExponent}")})
public class DefaultOrgModelManager extends AbstractAuthenticatedService implements OrgModelManager {
    // Config keys
    protected static final String CFG_CACHING = "Caching";
    // Read by the helper objects from the shared configuration, not by this class; the annotation
    // restricts it to values of 1 or more.
    protected static final String CFG_MAX_RECURSION_DEPTH = "MaxRecursionDepth";
    protected static final String CONF_ITERATOR_ALIVE_TIME = "IteratorAliveTime";
    // Read in init and passed as a flag to DefaultGlobalSecurityManager; its declared default is
    // false.
    protected static final String CONF_CASE_SENSITIVE_USERNAME = "CaseSensitiveUserNames";
    protected static final String CONF_ORG_POLICY_SCRIPT_SERVICE_INACTIVE = "OrgPolicyScriptServiceInactive";
    // Config keys for authentication/ authorisation
    protected static final String CONF_ACL_APPNAME_PREFIX = "ACL.Logon.Application";
    // Application identifiers matching the suffixes of the SecurityManager.ACL.Logon.Application.*
    // keys in the annotation; the "Other" and "Null" constants below name the fallback entries for
    // unknown and absent application IDs.
    protected static final String CONF_ACL_APPNAME_ARE = "de.bellero.adept2.app.activityrepositoryeditor";
    protected static final String CONF_ACL_APPNAME_CLIENT = "de.bellero.adept2.app.client";
    protected static final String CONF_ACL_APPNAME_EDITOR_CLIENT = "de.bellero.adept2.app.editorclient";
    protected static final String CONF_ACL_APPNAME_FLEX_CLIENT = "de.bellero.adept2.app.flexclient";
    protected static final String CONF_ACL_APPNAME_MONITOR = "de.bellero.adept2.app.monitor";
    protected static final String CONF_ACL_APPNAME_OME = "de.bellero.adept2.app.orgmodeleditor";
    protected static final String CONF_ACL_APPNAME_PTE = "de.bellero.adept2.app.processtemplateeditor";
    protected static final String CONF_ACL_APPNAME_TEST_CLIENT = "de.bellero.adept2.app.testclient";
    protected static final String CONF_ACL_APPNAME_OTHER = "Other";
    protected static final String CONF_ACL_APPNAME_NULL = "Null";
    // Suffixes of the SecurityManager.DelayBadAuthentication, UndelayedTries and ThreadBasedDelay
    // keys, which live in the subset given to the security manager.
    protected static final String CONF_DELAY_BAD_AUTHENTICATION = "DelayBadAuthentication";
    protected static final String CONF_DELAY_TRIES = "UndelayedTries";
    protected static final String CONF_DELAY_THREAD_BASED = "ThreadBasedDelay";
    // Other stuff
    protected static final String RT_CONF_INIT_TABLES = "InitTables";

    // A single parser instance is shared by the policy resolution and the model explorer, so both
    // interpret org policies the same way.
    protected final OrgPolicyParser parser = new DefaultOrgPolicyParser(this);
    // Stays null until init has brought the database schema up to date; getPolicyResolution
    // returns null before that.
    protected DefaultPolicyResolution policyResolution;
    // The model explorer, change operations and client administration start null and are built by
    // their getters on first use, then reused.
    protected DefaultModelExplorer modelExplorer;
    protected DefaultModelChangeOperations modelChangeOperations;
    protected DefaultClientAdministration clientAdministration;
    // Assigned near the end of init; getSecurityManager uses it instead of the parent's security
    // manager once it is non-null.
    protected DefaultGlobalSecurityManager securityManager;
    // Keyed by each extension's own getId(), not by its plugin name. A second extension with the
    // same id replaces the first. HashMap iteration order is unspecified, so start, shutdown and
    // synchronisation visit extensions in no defined order.
    protected final Map<String, OrgModelExtension> omExtensions = new HashMap<>();

    /**
     * Enum of algorithms for hashing of passwords.
     */
    public enum HashAlg {
        /**
         * The SHA-1 algorithm.
         */
        ALG_SHA1("SHA-1"),
        /**
         * The SHA-512 algorithm.
         */
        ALG_SHA512("SHA-512");

        /**
         * The exact algorithm string, such as "SHA-512", that fromName matches against.
         */
        private final String algName;

        HashAlg(String algName) {
            this.algName = algName;
        }

        /**
         * @return the name of the algorithm.
         */
        public String getAlgName() {
            return algName;
        }

        /**
         * @return the HashAlg corresponding to the name of the algorithm or <code>null</code> if no hash alg with this
         *         name is known.
         */
        public static HashAlg fromName(String algName) {
            // Linear scan with a case-sensitive equals. For example, "SHA-512" yields ALG_SHA512,
            // while "sha-512", an unknown name or null falls through and returns null, so callers
            // must handle null.
            for (HashAlg alg : values()) {
                if (alg.getAlgName().equals(algName)) {
                    return alg;
                }
            }
            return null;
        }
    }

    // Set in init from the GlobalTransactionManager for the registry's JDBCDataSource;
    // getTxManager returns null before init.
    private TxManager<SessionToken> txManager;

    @Override
    public SessionToken createSession() {
        // Delegates to the parent unchanged; init derives its database session from a session
        // created here.
        return super.createSession();
    }

    @Override
    public SessionToken createChildSession(SessionToken parentSession) {
        // Delegates to the parent; extension synchronisation and the licence checks use it to
        // derive sessions from the caller's session.
        return super.createChildSession(parentSession);
    }

    /**
     * Creates a new DefaultOrgModelManager. The following services are needed by the OrgModelManager:
     * <ul>
     * <li>{@link JDBCDataSource}</li>
     * <li>{@link GlobalTransactionManager}</li>
     * <li>{@link LicenceManager}</li>
     * </ul>
     */
    public DefaultOrgModelManager(Configuration configuration, Registry registry) throws ConfigurationException {
        // Adds no extra services of its own; the protected constructor always appends the three
        // services init looks up by name.
        this(configuration, registry, new String[] {}, new String[] {});
    }

    /**
     * Creates a new DefaultOrgModelManager with the required services an alternative implementation may require.
     */
    protected DefaultOrgModelManager(Configuration configuration, Registry registry,
            String[] startupRequiredServices, String[] runtimeRequiredServices)
            throws ConfigurationException {
        // The caller's startup service names are joined with JDBCDataSource,
        // GlobalTransactionManager and LicenceManager, so the registry can resolve all three when
        // init runs.
        super(configuration, registry,
                ArrayTools.join(new String[][] {startupRequiredServices,
                        {
                                "JDBCDataSource",
                                "GlobalTransactionManager",
                                "LicenceManager" }}),
                runtimeRequiredServices,
                OrgModelManager.class);
    }

    @Override
    public DefaultPolicyResolution getPolicyResolution() {
        // Null until init has committed the schema updates.
        return policyResolution;
    }

    @Override
    public DefaultModelExplorer getModelExplorer() {
        // Created on the first call and reused afterwards. verifySystemEntity and both licence
        // checks go through this getter, so it may first be built during init.
        if (modelExplorer == null) {
            modelExplorer = new DefaultModelExplorer(this, parser, configuration);
        }
        return modelExplorer;
    }

    @Override
    public DefaultModelChangeOperations getModelChangeOperations() {
        if (modelChangeOperations == null) {
            // Uses SHA-512, the same algorithm init gives the security manager, so the change
            // operations and the security manager share one hashing algorithm for stored agent
            // passwords.
            modelChangeOperations = new DefaultModelChangeOperations(HashAlg.ALG_SHA512, this, configuration);
        }
        return modelChangeOperations;
    }

    @Override
    public ClientAdministration getClientAdministration() {
        if (clientAdministration == null) {
            // Built on first request with this manager as its only argument, then reused.
            clientAdministration = new DefaultClientAdministration(this);
        }
        return clientAdministration;
    }

    @Override
    public GlobalSecurityManager getGlobalSecurityManager() {
        // Null until init has created DefaultGlobalSecurityManager.
        return securityManager;
    }

    @Override
    public void synchroniseModel(final SessionToken session) {
        // Marks the session active for the whole loop; the finally block ends it even when an
        // extension's synchronisation fails.
        sessionActive(session);
        try {
            for (final OrgModelExtension ext : omExtensions.values()) {
                // Each extension synchronises in its own child session of the caller's session.
                // replaceThrowable turns a failure into an InternalServiceException carrying the
                // message it receives.
                ThrowableCreatingCallable<Void, RuntimeException> tcc = new ThrowableCreatingCallable<Void, RuntimeException>() {
                    @Override
                    public Void call() {
                        ext.startSynchronisation(DefaultOrgModelManager.this.createChildSession(session));
                        return null;
                    }

                    @Override
                    public Pair<InternalServiceException, Level> replaceThrowable(String msg, Throwable thrown) {
                        return Pair.pair(new InternalServiceException(msg), null);
                    }
                };
                // The conversion wrapper reports problems through this service's logger.
                new ExceptionConvertingCallable<>(tcc, logger).call();
            }
        } finally {
            sessionFinished(session);
        }
    }

    public TxManager<SessionToken> getTxManager() {
        return txManager;
    }

    protected Map<String, OrgModelExtension> getOrgModelExtsMap() {
        return omExtensions;
    }

    // Appends "_uid" to the given name, so "ldap" becomes "ldap_uid". A null argument makes the
    // StringBuilder constructor throw a NullPointerException.
    public String getUidColNameFor(String ext) {
        return new StringBuilder(ext).append("_uid").toString();
    }

    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
        // The parent's init must run first because authentication, sessions and the registry
        // lookups below depend on it.
        super.init(localExportedUris, globalExportedUris);

        try {
            // The service must authenticate before it can create sessions. On failure, startup
            // aborts with a message naming this service's URIs.
            authenticateService();
        } catch (AuthenticationException ae) {
            String msg = "Failed to authenticate at the local security manager due to wrong data. "
                    + "Check the configuration of the service '%s'";
            msg = String.format(msg, Arrays.toString(getURIs()));
            throw new AbortServiceException(msg, ae);
        }

        // initSession is used for the registry lookups and the final licence check; the database
        // work uses a child session created from it.
        SessionToken initSession = createSession();
        JDBCDataSource dataSource = registry.getServiceOfType(initSession,
                "JDBCDataSource", JDBCDataSource.class);
        GlobalTransactionManager gtm = registry.getServiceOfType(initSession,
                "GlobalTransactionManager", GlobalTransactionManager.class);
        // The same transaction manager stays in the field for later use through getTxManager and
        // for closing the transaction in the finally block.
        txManager = gtm.getTxManager(dataSource);

        SessionToken session = super.createChildSession(initSession);

        ExtendedConnection con;
        try {
            // The transaction covers the schema updates up to the commit and the system-entity
            // creation up to finishTransaction. The finally block closes it in every case.
            con = txManager.startTransaction(session, false);
        } catch (SQLException sqle) {
            String msg = "Could not retrieve (writable) JDBC connection for initialising the OMM database with the " +
                    "required entities and relations. Aborting.";
            throw new AbortServiceException(msg, sqle);
        }

        // Read once from the open connection and passed to DefaultPolicyResolution.
        boolean intersectSupported = con.supportsIntersect();

        try {
            // The database structure has to be created if no agent table exists.
            boolean initTables = !con.tableExists(SQLTableNames.getTableNameFor(EntityType.AGENT)) &&
                    !con.tableExists("Agent");

            // Remember a new installation in the configuration; the initialisers below check it.
            if (initTables) {
                // Because the flag is cleared only at the end of the successful try block, it
                // stays set on this configuration object if a later step throws.
                configuration.setProperty(RT_CONF_INIT_TABLES, Boolean.TRUE);
            }

            // Collects version steps as (from, to) pairs and applies the ones needed for this
            // service's recorded schema version on the given connection.
            TxDbUpdateManager<SessionToken> um = new TxDbUpdateManager<>(OrgModelManager.class, txManager, this);
            // versions up to 13 need no changes
            um.registerUpdate(new DbUpdateManager.Update(1, 13) {
                // This step has an empty body, so moving from 1 to 13 only advances the recorded
                // version.
                @Override
                public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {
                    // nothing to do here
                }
            });
            // from version 13 to 14
            um.registerUpdate(new DbUpdateManager.Update(13, 14) {

                @Override
                public void performUpdate(ExtendedConnection eCon) throws SQLException {
                    // Only Derby and DB2 get the boolean-column conversion. SQL Server only has
                    // lastContact retyped to TIMESTAMP, and other databases only advance the
                    // version.
                    if (DatabaseName.DERBY == eCon.getDatabaseName() || DatabaseName.DB2 == eCon.getDatabaseName()) {
                        // tables and cols are parallel arrays. Index i pairs tables[i] with
                        // cols[i], so each Meta table appears twice, once for "imported" and once
                        // for "readOnly". Both arrays must keep the same length and order.
                        String[] tables = {
                                // Agent
                                "OM_AgentMeta", "OM_AgentMeta",
                                // OrgPositions
                                "OM_OrgPositionMeta", "OM_OrgPositionMeta",
                                // Org units
                                "OM_OrgUnitMeta", "OM_OrgUnitMeta",
                                // Org groups
                                "OM_OrgGroupMeta", "OM_OrgGroupMeta",
                                // Project groups
                                "OM_ProjectGroupMeta", "OM_ProjectGroupMeta",
                                // Abilities
                                "OM_AbilityMeta", "OM_AbilityMeta",
                                // Roles
                                "OM_RoleMeta", "OM_RoleMeta",
                                // Substitutions
                                "OM_SubstitutionRuleMeta", "OM_SubstitutionRuleMeta" };

                        String[] cols = {
                                // Agent
                                "imported", "readOnly",
                                // OrgPositions
                                "imported", "readOnly",
                                // Org units
                                "imported", "readOnly",
                                // Org groups
                                "imported", "readOnly",
                                // Project groups
                                "imported", "readOnly",
                                // Abilities
                                "imported", "readOnly",
                                // Roles
                                "imported", "readOnly",
                                // Substitutions
                                "imported", "readOnly" };


                        // The database-specific type name for a JDBC BOOLEAN column, used for each
                        // temporary column.
                        String type = eCon.getCorrespondingDBType(Types.BOOLEAN);
                        // %1$s is the table and %2$s the column. For i = 0 this gives "UPDATE
                        // OM_AgentMeta SET new_imported = false WHERE imported = 0", and the
                        // second statement sets true for every non-zero value. Rows whose old
                        // value is NULL match neither statement.
                        String updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0";
                        String updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";
                        Statement stmt = null;

                        try {
                            stmt = eCon.createStatement();

                            // Columns that already report BOOLEAN are skipped, so running this
                            // step on an already converted table changes nothing.
                            for (int i = 0; tables.length > i; i++) {
                                // The order matters: the new column must be filled before the old
                                // one is dropped, and only the final rename restores the original
                                // column name.
                                if (Types.BOOLEAN != eCon.getColumnType(cols[i], tables[i])) {
                                    // create temporary column
                                    eCon.addColumn(tables[i], "new_" + cols[i], type);
                                    // copy data to temporary column
                                    stmt.executeUpdate(String.format(updFalse, tables[i], cols[i]));
                                    stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));
                                    // remove old column
                                    eCon.dropColumn(tables[i], cols[i]);
                                    // rename temporary column to desired column name
                                    eCon.renameColumn(tables[i], "new_" + cols[i], cols[i]);
                                }
                            }
                            // The result of close is stored back into stmt, and the finally block
                            // passes that value to closeQuietly. The finally block also covers the
                            // path where an update throws before this line.
                            stmt = txManager.close(stmt);
                        } finally {
                            txManager.closeQuietly(stmt);
                        }
                    } else if (DatabaseName.SQL_SERVER == eCon.getDatabaseName()) {
                        String table = SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE;
                        String type = eCon.getCorrespondingDBType(Types.TIMESTAMP);
                        // Changes the lastContact column of the dynamic policy script service
                        // table to the database's TIMESTAMP type.
                        eCon.updateColumnType(table, "lastContact", type);
                    }
                }
            });
            // in case this service has to init the DB update it in one step
            if (initTables) {
                // The update is registered after the numbered steps, so the latest version already
                // includes them. Math.max keeps the target at 1 or more: if the manager reported
                // 0, a fresh installation would still be recorded as version 1.
                int latestVersion = Math.max(um.getLatestVersion(), 1);
                // Both branches register a step starting at -1. For new tables it leads straight
                // to the latest version by running the create scripts, so the 13-to-14 conversion
                // is never needed. For existing tables it reaches only 13, and the 13-to-14 step
                // follows.
                um.registerUpdate(new DbUpdateManager.Update(-1, latestVersion) {
                    @Override
                    public void performUpdate(ExtendedConnection con) throws SQLException, IOException {
                        getLogger().warning("Creating and initialising database structure for OrgModelManager.");
                        // Scripts are loaded from the classpath relative to this class's package.
                        // The create script runs before the default-attributes script, which is
                        // expected to need the created tables.
                        SQLTools.runSQLScript(con, DefaultOrgModelManager.class.getResourceAsStream("sqlscripts/omm-create.sql"));
                        SQLTools.runSQLScript(con, DefaultOrgModelManager.class.getResourceAsStream("sqlscripts/omm-defaultattributes.sql"));
                    }
                });
            } else {
                // update existing DB step-by-step
                um.registerUpdate(new DbUpdateManager.Update(-1, 13) {
                    @Override
                    public void performUpdate(ExtendedConnection con) throws SQLException, IOException {
                        // nothing to do here
                    }
                });
            }

            // Runs the applicable steps on the connection of the transaction opened above.
            um.performUpdates(session, con);

            // Commits the schema changes before the policy resolution is built and before any
            // system entity is looked up or created.
            txManager.commitTransaction(session);
            // Built only after the schema is current, using the INTERSECT capability read from the
            // connection earlier.
            policyResolution = new DefaultPolicyResolution(this, parser, intersectSupported, configuration);

            // The plugin map is keyed by configured name, but omExtensions is re-keyed by each
            // extension's getId().
            Map<String, OrgModelExtension> confExtPlugins = registry.getConfiguredPlugins(session, this,
                    "OrgModelExtension", OrgModelExtension.class);
            for (OrgModelExtension omep : confExtPlugins.values()) {
                omExtensions.put(omep.getId(), omep);
            }

            boolean asPlugin = false;
            // Holds the manager's own "LDAP"-prefixed keys with the prefix removed. It is empty
            // when no such keys are configured.
            Configuration ldapConf = BelleRoExpressionEngine.setExpressionEngine(configuration.subset("LDAP"));
            for (OrgModelExtension ext : omExtensions.values()) {
                if (ext instanceof LdapExtension) {
                    // An LDAP plugin combined with leftover LDAP keys in this manager's
                    // configuration is rejected. The ConfigurationException is caught by the outer
                    // catch and becomes an AbortServiceException.
                    if (!ldapConf.isEmpty()) {
                        String msg = "The configuration of the org model manager contains configuration of the " +
                                "LDAP connector. The connector has been separated to a plugin. Please reconcile " +
                                "both configurations and remove the LDAP configuration via the org model manager " +
                                "afterwards.\n" +
                                "Also check the runtime configuration of the org model manager. It may contain " +
                                "LDAP configuration. Usually the runtime configuration resides in " +
                                "\"{arflow.datadir}/rtConf\".";
                        throw new ConfigurationException(msg);
                    }
                    asPlugin = true;
                }
            }
            // An LDAP configuration of the org model manager itself instantiates the LDAP connector manually.
            if (!asPlugin && ldapConf.getBoolean("UseLDAP", false)) {
                // Validates the subset against LdapExtension's declared configuration under the
                // name "LdapAdapter" before constructing it.
                ConfigurationDescriptionTools.validateConfiguration(ldapConf, LdapExtension.class, "LdapAdapter");
                OrgModelExtension ldapExt = new LdapExtension(ldapConf, this, registry);
                // Registered under its own id, so it is started, synchronised and shut down like
                // any plugin extension.
                omExtensions.put(ldapExt.getId(), ldapExt);

                String msg = "The configuration of the org model manager should use LDAP. However the LDAP connector " +
                        "has become a plugin. The LDAP plugin will be instantiated manually now. Please configure it " +
                        "appropriately for future use:\n" +
                        "Remove the prefix \"OrgModelManager.LDAP\" from the LDAP configuration in 'ADEPT2.properties',\n" +
                        "remove the prefix \"LDAP\" from the LDAP configuration in 'OrgModelManager.properties'\n" +
                        "and move all of these configuration entries (from 'ADEPT2.properties' and " +
                        "'OrgModelManager.properties') to a configuration file 'LDAP.properties'.\n" +
                        "Also check the runtime configuration of the org model manager. It may contain LDAP " +
                        "configuration. Usually the runtime configuration resides in \"{arflow.datadir}/rtConf\".\n" +
                        "Afterwards activate LDAP by adding the following line to 'ADEPT2.properties':\n" +
                        "Instances.OrgModelExtension = LDAP\n";
                logger.warning(msg);
            }

            // Each verify call returns true only when it had to create the entity. Relations are
            // added only when one of their endpoints was just created. On a first boot every flag
            // is true and both system relations are added; on later boots all are false and
            // nothing is added. The system agent gets a fresh random password, which is stored
            // only when the agent is created.
            boolean systemAgentCreated = verifySystemAgent(session, -2L, "system", createInitialPassword(), "system", "system");
            boolean systemOrgPosCreated = verifySystemOrgPosition(session, -2L, "system");
            boolean systemRoleCreated = verifySystemRole(session, -2L, "System");

            if (systemAgentCreated || systemOrgPosCreated) {
                // The first id is the org position and the second the agent, as in the (-3, -1)
                // and (-4, -1) calls below.
                getModelChangeOperations().addRelation(session, RelationType.ORG_POSITION_OCCUPATION, -2L, -2L);
            }
            if (systemOrgPosCreated || systemRoleCreated) {
                getModelChangeOperations().addRelation(session, RelationType.ORG_POSITION_DESCRIPTION, -2L, -2L);
            }

            // The supervisor agent -1 occupies positions -1, -3 and -4. Each occupation is added
            // when the agent or that position was newly created.
            boolean supervisorAgentCreated = verifySystemAgent(session, -1L, "supervisor", "password",
                    "supervisor", "supervisor");
            boolean supervisorOrgPosCreated = verifySystemOrgPosition(session, -1L, "supervisor");
            boolean globalWorkOrgPosCreated = verifySystemOrgPosition(session, -3L, "Global Worklist");
            boolean globalFallOrgPosCreated = verifySystemOrgPosition(session, -4L,
                    "Global Fallback Worklist");
            boolean supervisorRoleCreated = verifySystemRole(session, -1L, "Supervisor");
            // These two roles get no relations here, so their creation results are ignored.
            verifySystemRole(session, -3L, "Automatic Client");
            verifySystemRole(session, -4L, "Event Manager");

            if (supervisorAgentCreated || supervisorOrgPosCreated) {
                getModelChangeOperations().addRelation(
                        session, RelationType.ORG_POSITION_OCCUPATION, -1L, -1L);
            }
            if (supervisorAgentCreated || globalWorkOrgPosCreated) {
                getModelChangeOperations().addRelation(session, RelationType.ORG_POSITION_OCCUPATION,
                        -3L, -1L);
            }
            if (supervisorAgentCreated || globalFallOrgPosCreated) {
                getModelChangeOperations().addRelation(session, RelationType.ORG_POSITION_OCCUPATION,
                        -4L, -1L);
            }
            if (supervisorOrgPosCreated || supervisorRoleCreated) {
                getModelChangeOperations().addRelation(
                        session, RelationType.ORG_POSITION_DESCRIPTION, -1L, -1L);
            }

            // Ends the transaction holding the system-entity changes; the initialisers below run
            // outside it.
            txManager.finishTransaction(session);
            /*
             * Call the model initialisers; those for the initial boot only are skipped unless the tables are new.
             */
            Map<String, OrgModelInitialiser> initialiserPlugins =
                    registry.getConfiguredPlugins(session, this, "OrgModelInitialiser",
                            OrgModelInitialiser.class);
            String msg = "Calling OrgModelInitialiser with id '%s'";
            // An initialiser marked initialBootOnly is skipped only when the tables already
            // existed and the flag is not set in the configuration. On a fresh install, or after
            // an earlier attempt left the flag set, every initialiser runs. Initialisers without
            // that mark always run.
            for (Map.Entry<String, OrgModelInitialiser> e : initialiserPlugins.entrySet()) {
                OrgModelInitialiser initialiser = e.getValue();
                if (!initTables &&
                        !configuration.getBoolean(RT_CONF_INIT_TABLES, Boolean.FALSE) &&
                        initialiser.initialBootOnly()) {
                    continue;
                }
                logger.log(Level.WARNING, String.format(msg, e.getKey()));
                initialiser.run();
            }
            // Reached only when every step above succeeded, so the next start counts as a normal
            // boot.
            configuration.clearProperty(RT_CONF_INIT_TABLES);
        } catch (Exception ex) {
            // Any failure in the database setup, extension loading or initialisers, including the
            // LDAP ConfigurationException, aborts the service start.
            String msg = "An error occured while trying to verify/create the database structure.";
            throw new AbortServiceException(msg, ex);
        } finally {
            // Always closes the transaction, whether it was finished normally or an exception
            // interrupted it.
            txManager.closeTransaction(session);
        }

        boolean caseSensitive = configuration.getBoolean(CONF_CASE_SENSITIVE_USERNAME);
        Configuration secMgrConf = BelleRoExpressionEngine.setExpressionEngine(configuration.subset("SecurityManager"));
        // Created only after the database is ready and uses the same data source. From here on
        // getSecurityManager returns this instance instead of the parent's.
        securityManager = new DefaultGlobalSecurityManager(secMgrConf, caseSensitive, HashAlg.ALG_SHA512, dataSource, this);

        // Lists the id of each active extension.
        if (logger.isLoggable(Level.FINE)) {
            for (String ext : omExtensions.keySet()) {
                logger.info(String.format("Using org model extension '%s'.", ext));
            }
        }

        // Uses the initial session. A true result from the licence manager's violation logging
        // aborts startup.
        if (checkLicenceViolation(initSession)) {
            throw new AbortServiceException("You have violated against your licence. Aborting start.");
        }
    }

    // Creates a random initial password for a system agent.
    private static String createInitialPassword() {
        // 16 random bytes encoded as URL-safe Base64 without padding give a 22-character password.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // Builds an agent entity with the given id and names and returns true only if
    // verifySystemEntity had to create it. The password is stored only in that case.
    boolean verifySystemAgent(SessionToken session, long id, String userName, String password, String firstName,
            String lastName) throws DataSourceException {
        Entity entity = new Entity(EntityType.AGENT);
        entity.setInteger("id", id);
        entity.setString("userName", userName);
        entity.setString("password", password);
        entity.setString("firstName", firstName);
        entity.setString("lastName", lastName);

        return verifySystemEntity(session, entity);
    }

    /**
     * Checks if a system org position exists and creates a basic org position if it does not exist.
     */
    boolean verifySystemOrgPosition(SessionToken session, long id, String name) throws DataSourceException {
        Entity entity = new Entity(EntityType.ORG_POSITION);
        entity.setInteger("id", id);
        entity.setString("name", name);

        return verifySystemEntity(session, entity);
    }

    /**
     * Checks if a system role exists and creates a basic role if it does not exist.
     */
    boolean verifySystemRole(SessionToken session, long id, String name) throws DataSourceException {
        Entity entity = new Entity(EntityType.ROLE);
        entity.setInteger("id", id);
        entity.setString("name", name);

        return verifySystemEntity(session, entity);
    }

    // Looks the entity up by type and id. Any OrgModelException counts as "not found" and leads to
    // creating it with its fixed id. The return value is true only for a creation, which init uses
    // to decide which relations to add.
    private boolean verifySystemEntity(SessionToken session, Entity entity) throws DataSourceException {
        try {
            getModelExplorer().getEntity(session, entity.getType(), entity.getInteger("id"));
            return false;
        } catch (OrgModelException ex) {
            // entity not found so create it
            getModelChangeOperations().createSystemEntity(session, entity);
            return true;
        }
    }

    // Counts only agents with an id of 1 or more, so the system entities with negative ids do not
    // count. A limit of 0 or less means no limit and returns false. With a limit of 10 and 10 such
    // agents the result is true. If a service or the data cannot be reached, a warning is logged
    // and false is returned.
    protected boolean knownUserLimitReached(SessionToken session) {
        boolean ret = false;

        try {
            SessionToken subSession = createChildSession(session);
            LicenceManager licMgr = registry.getServiceOfType(subSession, "LicenceManager", LicenceManager.class);
            LicenceInformation licInf;
            // If the no-argument call fails with an UndeclaredThrowableException, the
            // session-taking overload is tried with the caller's session.
            try {
                licInf = licMgr.getLicenceInformation();
            } catch (UndeclaredThrowableException ute) {
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "Your licence manager uses the old licence model. " +
                            "Please update the server and the licence.";
                    logger.log(Level.INFO, msg);
                }
                licInf = licMgr.getLicenceInformation(session);
            }

            int userLimit = licInf.getKnownUserLimit();

            if (userLimit > 0) {
                List<Entity> knownUsers = getModelExplorer().getEntities(subSession, EntityType.AGENT,
                        "id", CmpOperator.GREATER_THAN_OR_EQUAL, Long.valueOf(1L), true);

                ret = userLimit <= knownUsers.size();
            }
        } catch (ServiceNotKnownException snke) {
            String msg = "Could not retrieve a service for checking the known user limit. "
                    + "Ignoring it for now.";
            logger.log(Level.WARNING, msg, snke);
        } catch (DataSourceException dse) {
            String msg = "Could not retrieve the necessary information for checking "
                    + "the known user limit. Ignoring it for now.";
            logger.log(Level.WARNING, msg, dse);
        }

        return ret;
    }

    // Uses the same agent count as knownUserLimitReached but reports a violation start only when
    // the count exceeds the limit. With a limit of 10, 11 agents logs a "Start" event and 10 logs
    // an "End" event. The boolean from logViolation is returned, and init aborts when it is true.
    protected boolean checkLicenceViolation(SessionToken session) {
        boolean ret = false;

        try {
            SessionToken subSession = createChildSession(session);
            LicenceManager licMgr =
                    registry.getServiceOfType(subSession, "LicenceManager",
                            LicenceManager.class);

            LicenceInformation licInf;

            try {
                licInf = licMgr.getLicenceInformation();
            } catch (UndeclaredThrowableException ute) {
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "Your licence manager uses the old licence model. " +
                            "Please update the server and the licence.";
                    logger.log(Level.INFO, msg);
                }
                licInf = licMgr.getLicenceInformation(session);
            }

            int userLimit = licInf.getKnownUserLimit();

            if (userLimit > 0) {
                List<Entity> knownUsers = getModelExplorer().getEntities(subSession, EntityType.AGENT,
                        "id", CmpOperator.GREATER_THAN_OR_EQUAL, Long.valueOf(1L), true);

                // This branch must stay strictly greater, while knownUserLimitReached already
                // reports the limit as reached at equality.
                if (userLimit < knownUsers.size()) {
                    ret = licMgr.logViolation(session, "KnownUserLimitViolationStart", knownUsers.size());
                } else {
                    ret = licMgr.logViolation(session, "KnownUserLimitViolationEnd", knownUsers.size());
                }
            }
        } catch (ServiceNotKnownException snke) {
            String msg = "Could not retrieve a service for checking the licence violations. "
                    + "Ignoring it for now.";
            logger.log(Level.WARNING, msg, snke);
        } catch (DataSourceException dse) {
            String msg = "Could not retrieve the necessary information for checking "
                    + "licence violations. Ignoring it for now.";
            logger.log(Level.WARNING, msg, dse);
        }

        return ret;
    }

    // The parent's version runs from start() instead, after super.start(), so the call order is
    // fixed there.
    @Override
    public void globalSecurityManagerAvailable() throws AbortServiceException {
        // intentionally empty; the parent implementation is called in start()
    }

    @Override
    public void start() throws AbortServiceException {
        // The order is parent start, then the parent's security-manager notification, then each
        // extension's start. A failing extension is converted into an AbortServiceException.
        super.start();

        super.globalSecurityManagerAvailable();

        for (final OrgModelExtension ext : omExtensions.values()) {
            ThrowableCreatingCallable<Void, AbortServiceException> tcc =
                    new ThrowableCreatingCallable<Void, AbortServiceException>() {
                @Override
                public Void call() throws AbortServiceException {
                    ext.start();
                    return null;
                }

                @Override
                public Pair<AbortServiceException, Level> replaceThrowable(String msg, Throwable thrown) {
                    return Pair.pair(new AbortServiceException(msg), null);
                }
            };

            new ExceptionConvertingCallable<>(tcc, logger).call();
        }
    }

    @Override
    public de.bellero.adept2.base.security.SecurityManager getSecurityManager() {
        de.bellero.adept2.base.security.SecurityManager ret;

        // Prefers the global security manager once init has created it and otherwise falls back to
        // the parent's manager.
        if (securityManager != null) {
            // prefer the global security manager once it has been created
            ret = getGlobalSecurityManager();
        } else {
            ret = super.getSecurityManager();
        }

        return ret;
    }

    @Override
    public void shutdown(boolean emergency) {
        // Each extension shuts down before the parent service. A RuntimeException from one
        // extension is logged so the remaining extensions still shut down.
        for (Map.Entry<String, OrgModelExtension> ext : omExtensions.entrySet()) {
            try {
                ext.getValue().shutdown();
            } catch (RuntimeException re) {
                String msg = "A runtime exception occurred when shutting down org model extension '%s'. "
                        + "Ignoring exception.";
                msg = String.format(msg, ext.getKey());

                logger.log(Level.WARNING, msg, re);
            }
        }

        super.shutdown(emergency);
    }

    // Package-private access to the parent's registry for other classes in this package.
    Registry getRegistry() {
        return registry;
    }
}
