package de.bellero.adept2.core.orgmodelmanager.extension.ldap;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationValidator;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.defaultimplementation.DefaultOrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.extension.AbstractOrgModelExtension;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.net.OvertrustfulSSLSocketFactory;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;

import org.apache.commons.configuration2.Configuration;

/**
 * An implementation of the <code>OrgModelManagerExtension</code>
 * for LDAP.
 */
@ConfigurationDescription(properties =
{
	@Property(name = LdapExtension.CONF_PROVIDER_URL, isRequired = true, description = "The URL of the LDAP server, usually ldap://host:port or ldaps://host:port."),
	@Property(name = LdapExtension.CONF_AUTO_ACCEPT_SSL_CERT, description = "Whether to accept an untrusted SSL certificate.", defaultValue = "false", type = Property.Type.BOOLEAN),
	@Property(name = LdapExtension.CONF_TIMEOUT, type = Property.Type.LONG, defaultValue = "60000", description = "The timeout in milliseconds used to connect to and read from the LDAP server."),
	@Property(name = LdapExtension.CONF_AUTH_MECH, description = "The optional authentication mechanism used by the LDAP server. http://java.sun.com/products/jndi/tutorial/ldap/security/sasl.html"),
	@Property(name = LdapExtension.CONF_BASE_DN, isRequired = true, description = "The base DN applying to all DNs within the LDAP extension. Escape ',' by using '\\,'."),
	@Property(name = LdapExtension.CONF_USER_DN, defaultNull = true, description = "The (absolute) DN identifying the user with which to access the LDAP server. This user needs at least read rights. If transparent changes should be allowed, write access will be required. If no user is provided, anonymous access will apply. Escape ',' by using '\\,'."),
	@Property(name = LdapExtension.CONF_PASSWORD, defaultNull = true, description = "The (encrypted) password for the user with which  to access the LDAP server (if anonymous access should not be used)."),
	@Property(name = LdapExtension.CONF_REL_RES_MEMBER_ATTR_DN, defaultNull = true, description = "The name of the attribute at org units (or the corresponding objects) that refers to the members as DN. They are either specified as DN or UID. If no configuration is provided, the relation will not be resolved."),
	@Property(name = LdapExtension.CONF_REL_RES_MEMBER_ATTR_UID, defaultNull = true, description = "The name of the attribute at org units (or the corresponding objects) that refers to the members as UID. They are either specified as DN or UID. If no configuration is provided, the relation will not be resolved."),
	@Property(name = LdapExtension.CONF_INITIAL_SYNC_DELAY, type = Property.Type.LONG, defaultValue = "10", description = "The initial delay before the first synchronisation run in seconds. Use 0 to run without delay."),
	@Property(name = LdapExtension.CONF_SYNC_PERIOD, type = Property.Type.INT, defaultValue = "1800", description = "The time between two synchronisation runs in  minutes. Use 0 to synchronise once. The first synchronisation runs with a short delay at startup. Use negative value to disable automatic synchronisation."),
	@Property(name = LdapExtension.CONF_AUTOGEN_ORGPOS_FOR_AGENTS, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether to automatically create (dummy) org positions. This is required if the LDAP relates org units and agents directly. It will create an org position corresponding to the agent."),
	@Property(name = LdapExtension.CONF_DISABLE_DELETED_ENTITIES, type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether entities no longer present in LDAP should be disabled instead of deleted in the org model."),
	@Property(name = LdapExtension.CONF_PAGE_SIZE, type = Property.Type.INT, defaultValue = "50", description = "The amount of results retrieved from LDAP at once when searching for objects. Using 0 or a negative value will disable paging and retrieve all results at once."),

	@Property(documentationOnly = true,
		name = "<EntityType>-" + LdapMapping.CONF_CONTEXT_RDN_SUFFIX,
		defaultNull = true,
		description = "The relative DN for searching in LDAP when synchronising the designated entity type. That is, this relative DN together with the base DN will be the basis for the search, e. g. 'ou=People'."),
	@Property(documentationOnly = true,
		name = "<EntityType>-" + LdapMapping.CONF_CONTEXT_FILTER_SUFFIX,
		defaultNull = true,
		description = "The context filter for searching in LDAP when synchronising the designated entity type. That is, this filter will be applied to the configured base DN and relative DN, e. g. '(objectclass=person)'."),
	@Property(documentationOnly = true,
		name = "<EntityType>-" + LdapMapping.CONF_CONTEXT_SEARCH_SCOPE_SUFFIX,
		defaultValue = "object",
		restrictions = "oneof: object, onelevel, subtree",
		description = "The optional scope for searching when synchronising the designated entity type. That is, this scope will be applied to the configured search (base DN, relative DN and search context)."),
	@Property(documentationOnly = true,
			name = "<EntityType>-" + LdapMapping.CONF_UID_ATTRIBUTE_NAME,
			defaultNull = true,
			description = "The optional name of the attribute which identifies objects (synchronised with the designated entity type) within LDAP. This will not be required if this attribute is synchronised and therefore part of the org model.")

},
	validator = LdapExtension.ConfValidator.class)
public class LdapExtension extends AbstractOrgModelExtension
{
	// configuration properties
	protected static final String CONF_PROVIDER_URL = "ProviderURL";
	protected static final String CONF_AUTO_ACCEPT_SSL_CERT = "AutoAcceptSSLCert";
	protected static final String CONF_TIMEOUT = "Timeout";
	protected static final String CONF_AUTH_MECH = "AuthMech";
	protected static final String CONF_BASE_DN = "BaseDN";
	protected static final String CONF_USER_DN = "UserDN";
	protected static final String CONF_PASSWORD = "Password";
	protected static final String CONF_INITIAL_SYNC_DELAY = "InitialSyncDelay";
	protected static final String CONF_SYNC_PERIOD = "SyncInterval";
	protected static final String CONF_AUTOGEN_ORGPOS_FOR_AGENTS = "AutoGenOrgPosForAgents";
	protected static final String CONF_DISABLE_DELETED_ENTITIES = "DisableDeletedEntities";
	protected static final String CONF_PAGE_SIZE = "PageSize";
	protected static final String CONF_REL_RES_MEMBER_ATTR_DN = "RelationResolver.MemberAttributeDN";
	protected static final String CONF_REL_RES_MEMBER_ATTR_UID = "RelationResolver.MemberAttributeUID";

	/**
	 * The whole config.
	 */
	protected Configuration configuration;

	/**
	 * The URL of the ldap server.
	 */
	protected final String providerUrl;

	/**
	 * Whether to automatically accept SSL certificates.
	 */
	protected final boolean autoAcceptSslCert;

	/**
	 * The timeout in milliseconds
	 */
	protected final long timeout;

	/**
	 * The authentication mechanism to use for the ldap server.
	 */
	protected final String authMech;

	/**
	 * This is the DN which all DNs are relative to.
	 */
	protected final String baseDn;

	/**
	 * The DN required to authenticate to the ldap server.
	 */
	protected final String userDn;

	/**
	 * The password required to authenticate to the ldap server.
	 */
	protected final String password;

	//----------------------------------------------------------------------

	/**
	 * The mappings between entity types and LDAP search trees.
	 */
	protected final Map<EntityType, LdapMapping> mappings;

	/**
	 * This environment can be used with {@link InitialContext}s for LDAP
	 * interaction.
	 */
	protected final Hashtable<?, ?> environment;

	/**
	 * The org model manager providing the data.
	 */
	protected final DefaultOrgModelManager omm;

	//----------------------------------------------------------------------	

	/**
	 * We need this to resolve agents by DN.
	 * Allow null
	 */
	protected final String ATTR_DN_NAME;
	
	//----------------------------------------------------------------------

	/**
	 * Responsible for synchronising the org model. It will also
	 * resolve some relations if configured.
	 */
	protected final LdapSyncService syncService;

	//----------------------------------------------------------------------

	/**
	 * Creates a new instance of the LDAP OrgMM extension based on the given parameters.
	 *
	 * @param conf The configuration the primary config (org model manager) for this extension.
	 * @param omm The primary org model manager implementation.
	 * @param registry All services registered at the microkernel at the time of initialisation of the core system.
	 * @exception ConfigurationException Will be thrown if a mandatory configuration property is missing or if a configuration property does not hold a valid value.
	 */
	@SuppressWarnings( "unchecked" )
	public LdapExtension(Configuration conf, DefaultOrgModelManager omm, Registry registry) throws ConfigurationException
	{
		// The superclass must be set up first because getId(), used below for the DN column,
		// depends on it.
		super("LDAP", conf, omm, registry);

		// This may later be replaced by setConfiguration, but only if it is empty at that point.
		this.configuration = conf;
		this.omm = omm;
		// These fields must be assigned before createEnvironment runs, because it reads
		// providerUrl, authMech, autoAcceptSslCert and timeout. Called earlier, it would see null,
		// false and 0, and so would set no timeout.
		this.providerUrl = conf.getString(CONF_PROVIDER_URL);
		this.autoAcceptSslCert = conf.getBoolean(CONF_AUTO_ACCEPT_SSL_CERT);
		this.timeout = conf.getLong(CONF_TIMEOUT);
		this.authMech = conf.getString(CONF_AUTH_MECH);
		this.baseDn = conf.getString(CONF_BASE_DN);
		this.userDn = conf.getString(CONF_USER_DN);
		this.password= ConfigurationTools.parsePasswordTolerant(conf, CONF_PASSWORD);
		// parseMappings needs baseDn to be assigned already, because every configured RDN is
		// suffixed with it.
		this.mappings = parseMappings(conf, this.baseDn);
		// Bind credentials from the configuration; with no user DN or password the service
		// environment binds anonymously.
		this.environment = createEnvironment(this.userDn, this.password);

		Pair<String, Boolean> orgPosAffSync = null;
		// Stays null when neither member attribute is configured, and the sync service then leaves
		// the member relation unresolved.
		if(conf.getString(CONF_REL_RES_MEMBER_ATTR_DN) != null ||
			conf.getString(CONF_REL_RES_MEMBER_ATTR_UID) != null)
		{
			String attr = conf.getString(CONF_REL_RES_MEMBER_ATTR_UID);
			// A UID attribute with a value takes precedence over the DN attribute; the validator
			// rejects configurations that set both.
			boolean isUid = StringTools.hasValue(attr);
			if(!isUid)
			{
				attr = conf.getString(CONF_REL_RES_MEMBER_ATTR_DN);
			}

			// The flag tells the sync service whether member values are UIDs (true) or DNs
			// (false).
			orgPosAffSync = new Pair<String, Boolean>(attr, isUid);
		}

		// The agent column that holds the LDAP DN; authenticate_ reads it to find the DN to bind
		// with.
		this.ATTR_DN_NAME  = omm.getUidColNameFor(getId());
		// The delay is configured in seconds, so the default 10 becomes 10000 ms, and 0 means no
		// delay.
		long initSyncDelay = conf.getLong(CONF_INITIAL_SYNC_DELAY)*1000L;
		// The period is configured in minutes and widened to long before multiplying. The default
		// 1800 gives 108,000,000 ms, 0 stays 0 and negative values stay negative. A large value
		// such as 36000 would exceed the int range without the widening.
		long syncPeriod = conf.getInt(CONF_SYNC_PERIOD)*60L*1000L;

		boolean autoGenOrgPos = conf.getBoolean(CONF_AUTOGEN_ORGPOS_FOR_AGENTS);
		boolean disableDeleted = conf.getBoolean(CONF_DISABLE_DELETED_ENTITIES);
		int pageSize = conf.getInt(CONF_PAGE_SIZE);
		// A page size of zero or less becomes Integer.MAX_VALUE, so all results come back as a
		// single page.
		if(pageSize <= 0)
			pageSize = Integer.MAX_VALUE;

		this.syncService = new LdapSyncService(
			omm, this, initSyncDelay, syncPeriod, autoGenOrgPos, disableDeleted, orgPosAffSync, mappings, pageSize);
	}

	/**
	 * Allows subclasses to override the parse mappings, e.g., allowing for multiple search trees per entity type.
	 *
	 * @param conf The configuration providing the necessary information.
	 * @param baseDn The base DN to prepend.
	 * @return The mappings that were configured.
	 */
	protected Map<EntityType, LdapMapping> parseMappings(Configuration conf, String baseDn)
	{
		// Entity types without a configured RDN get no entry, so callers must expect missing keys.
		Map<EntityType, LdapMapping> ret = new HashMap<EntityType, LdapMapping>();

		for(EntityType entityType: EntityType.values())
		{
			LdapMapping lm = LdapMapping.create(conf, entityType, baseDn);
			if(lm != null)
			{
				ret.put(entityType, lm);
			}
		}

		// The result is read-only in both branches; an empty result is the shared empty map.
		if(ret.size() > 0)
			ret = Collections.unmodifiableMap(ret);
		else
			ret = Collections.emptyMap();

		return ret;
	}

	public void setConfiguration(Configuration ommConf)
	{
		// An empty own configuration is replaced by the org model manager's one. A non-empty one
		// is kept, and only a warning is logged.
		if( configuration.isEmpty() )
		{
			configuration = ommConf;
		}
		else
		{
			String msg = "The org model manager still has an LDAP configuration. However, the LDAP org model extension plugin has its own configuration."
				+ " The latter will be used now. You should reconcile both configurations and remove the LDAP configuration via the org model manager afterwards.";
			logger.warning( msg );
		}
	}

	@Override
	public void start() throws AbortServiceException
	{
		// The sync service is initialised before it is started.
		syncService.init();
		syncService.start();
	}

	@Override
	public void shutdown()
	{
		syncService.shutdown(false);
	}

	@Override
	protected boolean authenticate_(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler) throws AuthenticationException
	{
		ArgChecks.notEmpty(agentName, "agentName");
		ArgChecks.notEmpty(method, "method");
		ArgChecks.notEmpty(authenticationData, "authenticationData");
		boolean ret = false;
		// The authentication data is taken as the UTF-8 bytes of the plain password.
		String pwd = new String(authenticationData, GlobalProperties.getUtf8Charset());
		String agentDn;
		try
		{
			SessionToken session = omm.createSession();
			Entity agent = omm.getModelExplorer().getAgentForUserName(session, agentName);
			agentDn = agent.getString(ATTR_DN_NAME);
		}
		catch( OrgModelException ome )
		{
			String excMsg = ome.getMessage();
			String agentNotExistingMsg = "An agent with the user name '%s' does not exist in the Org Model!";
			agentNotExistingMsg = String.format( agentNotExistingMsg, agentName );
			// Only an exception whose message exactly matches the "does not exist" text counts as
			// a plain failed login. Any other org model error is rethrown, so a reworded message
			// there changes this outcome.
			if( null != excMsg && agentNotExistingMsg.equals( excMsg ) )
			{
				return ret;	// not authenticated
			}
			else
			{
				throw new AuthenticationException(ome.getClass().getName() + ": " +ome.getMessage(), true);
			}
		}
		catch( DataSourceException dse )
		{
			throw new AuthenticationException(dse.getClass().getName() + ": " +dse.getMessage(), true);
		}

		// Agents with no stored DN did not come from LDAP and are rejected without contacting the
		// server.
		if(!StringTools.hasValue(agentDn))
		{
			if(logger.isLoggable(Level.INFO))
				logger.info(String.format("User '%s' not in ldap, not authenticated.", agentName));

			// user not in ldap, e. g. datasource of authentication token
			return false;
		}

		// try binding to ldap with the provided credentials
		Hashtable<?, ?> env = createEnvironment(agentDn, pwd);

		Context authCtxt = null;
		try
		{
			// Creating the context performs the bind, so success means the credentials were
			// accepted.
			authCtxt = new InitialContext(env);

			// binding (a. k. a. auth) was successful, otherwise an exception would have been thrown
			ret = true;
		}
		catch(NamingException ne)
		{
			// auth went wrong
			ret = false;
		}
		finally
		{
			// The context serves only the bind check and is closed right away.
			closeQuietly(authCtxt);
		}

		return ret;
	}

	// Each call opens and closes its own context. On a NamingException the method returns null
	// rather than an empty map or an exception.
	@Override
	public Map<String, String> getEntityAttributes(String nodeDn, String... attrNames)
	{
		ArgChecks.notNull(nodeDn, "nodeDn");
		ArgChecks.noNulls(attrNames, "attrNames");

		Map<String, String> ret = new HashMap<String, String>(attrNames.length);

		DirContext ctx = null;
		try
		{
			ctx = getLdapContext();
			Attributes attrs = ctx.getAttributes(nodeDn);

			// With no names given, every attribute is returned under the ID the server reports.
			if(attrNames.length == 0)
			{
				// all attributes
				for (NamingEnumeration<? extends Attribute> all = attrs.getAll(); all.hasMore();)
				{
					Attribute attr = all.next();
					// Attribute.get() yields a single value, so only one value of a multi-valued
					// attribute appears in the map.
					if(attr.get() == null)
						ret.put(attr.getID(), null);
					else
						ret.put(attr.getID(), attr.get().toString());
				}
			}
			else
			{
				for (String attrName : attrNames)
				{
					Attribute attr = attrs.get(attrName);
					// Requested attributes that the node lacks are left out of the map rather than
					// mapped to null.
					if(attr != null)
					{
						if(attr.get() == null)
							ret.put(attrName, null);
						else
							ret.put(attrName, attr.get().toString());
					}
				}
			}
		}
		catch(NamingException ne)
		{
			String msg = "A naming exception occurred when retrieving the attributes '%s' for DN '%s'";
			msg = String.format(msg, Arrays.toString(attrNames), nodeDn);
			logger.log(Level.WARNING, msg, ne);
			ret = null;
		}
		finally
		{
			closeQuietly(ctx);
		}

		return ret;
	}

	// All changes go to the server in one modifyAttributes call on a fresh context. A
	// NamingException is logged and rethrown as an OrgModelException.
	@Override
	public void setEntityAttributes(String nodeDn, Map<String, String> attributes) throws OrgModelException
	{
		ArgChecks.notNull(nodeDn, "nodeDn");
		ArgChecks.noNullKey(attributes, "attributes");

		DirContext ctx = null;
		try
		{
			ctx = getLdapContext();
			List<ModificationItem> mods = new ArrayList<ModificationItem>(attributes.size());
			for (Map.Entry<String, String> attrEntry : attributes.entrySet())
			{
				// A non-null value replaces all existing values with that single value; a null
				// value removes the attribute entirely.
				if(null != attrEntry.getValue())
				{
					mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attrEntry.getKey(), attrEntry.getValue())));
				}
				else
				{
					mods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(attrEntry.getKey())));
				}
			}

			ctx.modifyAttributes(nodeDn, mods.toArray(new ModificationItem[mods.size()]));
		}
		catch(NamingException ne)
		{
			logger.log(Level.SEVERE, "A NamingException occurred when setting attributes", ne);
			throw new OrgModelException(ne.getMessage());
		}
		finally
		{
			closeQuietly(ctx);
		}
	}

	@Override
	public Future<Boolean> startSynchronisation(SessionToken session)
	{
		return syncService.startSync(session, true);
	}

	//----------------------------------------------------------------------

	protected String getLdapUrl()
	{
		return providerUrl;
	}

	/**
	 * Looks up the ldap context for this extension.
	 *
	 * @return The initialised ldap context.
	 * @exception NamingException In case of a naming problem.
	 *
	 * @see InitialContext#InitialContext(Hashtable)
	 * @see #createEnvironment(String, String)
	 */
	protected LdapContext getLdapContext() throws NamingException
	{
		return new InitialLdapContext(environment, null);
	}

	/**
	 * Creates the environment for the InitialContext.
	 * In addition, the two parameters will be used if not null or empty.
	 * Otherwise, they are ignored, thereby allowing anonymous access.
	 *
	 * @param user The optional user.
	 * @param pwd The optional password for the user.
	 * @return The environment
	 */
	protected Hashtable<?, ?> createEnvironment(String user, String pwd)
	{
		Hashtable<Object, Object> ret = new Hashtable<Object, Object> ();
		// Selects the JNDI LDAP provider from the JDK.
		ret.put (Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		ret.put (Context.PROVIDER_URL, providerUrl);

		// A user or password without a value is left out of the environment, and the server then
		// sees an anonymous bind.
		if (StringTools.hasValue (user))
		{
			ret.put (Context.SECURITY_PRINCIPAL, user);
		}

		if (StringTools.hasValue (pwd))
		{
			ret.put (Context.SECURITY_CREDENTIALS, pwd);
		}

		if (StringTools.hasValue (authMech))
		{
			ret.put (Context.SECURITY_AUTHENTICATION, authMech);
		}

		// The custom socket factory is used only when the flag is set and the URL uses the ldaps:
		// scheme; plain ldap: URLs ignore the flag.
		if ((autoAcceptSslCert) && (providerUrl.startsWith ("ldaps:")))
		{
			ret.put ("java.naming.ldap.factory.socket", OvertrustfulSSLSocketFactory.class.getName ());
		}

		// The same value serves as both connect and read timeout. Zero or less adds neither entry,
		// leaving the JNDI defaults.
		if (timeout > 0)
		{
			ret.put ("com.sun.jndi.ldap.connect.timeout", Long.toString (timeout));
			ret.put ("com.sun.jndi.ldap.read.timeout", Long.toString (timeout));
		}

		return ret;
	}

	//----------------------------------------------------------------------	

	/**
	 * Looks up the LDAP node for the given DN if existent.
	 *
	 * @param mapping The mapping in use.
	 * @param ldapAttr The name of the LDAP attribute for which we should get the DN.
	 * @param value The value of the LDAP attribute for which we should get the DN.
	 * @return The DN or null.
	 * @exception NamingException If something unexpected happens.
	 */
	protected String getDnFromLdap(LdapMapping mapping, String ldapAttr, String value) throws NamingException
	{
		String ret = null;

		// For example, attribute "uid" and value "abc" give "uid=abc"; with a mapping filter, the
		// two parts are joined by an AND.
		String attrFilter = String.format("%s=%s", ldapAttr, value);

		String filter;
		if(mapping.getFilter() != null)
			filter = String.format("(&(%s)(%s))", mapping.getFilter(), attrFilter);
		else
			filter = attrFilter;

		// only the DN is needed, so no attributes are returned
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(mapping.getSearchScope());
		// An empty attribute list makes the server return only names, which is all that
		// getNameInNamespace needs.
		constraints.setReturningAttributes(new String[0]);

		for (String rdn : mapping.getRdn())
		{
			LdapContext ctx = null;
			NamingEnumeration<SearchResult> nodes;

			try
			{
				ctx = getLdapContext();
				try
				{
					// Results are requested in pages of two, since only the first hit and whether
					// a second one exists are read below. If the control cannot be created, the
					// search runs without paging.
					Control c = new PagedResultsControl(2, false);
					ctx.setRequestControls(new Control[] { c });
				}
				catch (IOException ioe)
				{
					if(logger.isLoggable(Level.INFO))
					{
						String msg = "Cannot create control for batched LDAP search results. Fetching all results at once.";
						logger.log(Level.INFO, msg, ioe);
					}
				}

				nodes = ctx.search(rdn, filter, constraints);

			}
			finally
			{
				closeQuietly(ctx);
			}

			if(nodes.hasMore())
			{
				SearchResult sr = nodes.next();

				ret = sr.getNameInNamespace();

				if(nodes.hasMore())
				{
					String msg = "More than one node found for filter '%s' and rdn '%s'.";
					msg = String.format(msg, filter, rdn);
					throw new NamingException(msg);
				}
			}
		}

		return ret;
	}

	// Accepts null and swallows close errors, so it can be called from finally blocks without
	// replacing the original exception.
	protected final static void closeQuietly(Context ctxt)
	{
		if(ctxt != null)
		{
			try
			{
				ctxt.close();
			}
			catch(NamingException ex)
			{
				// ignored
			}
		}
	}

	//----------------------------------------------------------------------

	/**
	 * A validator that ensures that either neither or only one of the relation properties for resolving org units are set.
	 */
	public static class ConfValidator extends ConfigurationValidator
	{
		/**
		 * Runs on the raw configuration, before any mapping is parsed.
		 */
		@Override
		protected void validate(Configuration conf) throws ConfigurationException
		{
			// ensure that only one relation resolve setting exists
			if(conf.getProperty(LdapExtension.CONF_REL_RES_MEMBER_ATTR_DN) != null &&
				conf.getProperty(LdapExtension.CONF_REL_RES_MEMBER_ATTR_UID) != null)
			{
				String msg = "Only one of '%s' and '%s' may be set!";
				msg = String.format(msg, LdapExtension.CONF_REL_RES_MEMBER_ATTR_DN, LdapExtension.CONF_REL_RES_MEMBER_ATTR_UID);
				throw new ConfigurationException(msg);
			}

			// check the mapping settings of each configured entity type
			String key = "%s-%s";
			for (EntityType type : EntityType.values())
			{
				String keyRdn = String.format(key, type.policyToken(), LdapMapping.CONF_CONTEXT_RDN_SUFFIX);

				String contextRDN = conf.getString(keyRdn);
				// Scope, RDN and filter are checked only for entity types that set an RDN key. For
				// such types, a missing scope is rejected here even though LdapMapping.create
				// would fall back to object scope.
				if(contextRDN != null)
				{
					String keyFilter = String.format(key, type.policyToken(), LdapMapping.CONF_CONTEXT_FILTER_SUFFIX);
					String keyScope = String.format(key, type.policyToken(), LdapMapping.CONF_CONTEXT_SEARCH_SCOPE_SUFFIX);

					String contextFilter = StringTools.trimToNull(conf.getString(keyFilter));
					String scope = StringTools.trimToNull(conf.getString(keyScope));
					if(scope == null || !(scope.equalsIgnoreCase("object") || scope.equalsIgnoreCase("onelevel") || scope.equalsIgnoreCase("subtree")))
					{
						String desc = "encountered '%s'; expected one of 'object', 'onelevel'or 'subtree'";
						desc = String.format(desc, scope);
						rebukeIllegalValue(conf, keyScope, desc);
					}

					contextRDN = StringTools.trimToNull(contextRDN);
					if(contextRDN == null)
						rebukeIllegalValue(conf, keyRdn, "must not be blank");

					if(contextFilter == null || contextFilter.trim().length() == 0)
						rebukeIllegalValue(conf, keyFilter, "must not be null or blank");

				}
			}
		}
	}
}
