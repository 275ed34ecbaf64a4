package de.bellero.adept2.core.globalprovider.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.globalprovider.GlobalEcConfiguration;
import de.bellero.adept2.core.globalprovider.GlobalUserConfiguration;
import de.bellero.adept2.core.globalprovider.defaultimplementation.sql.SQLGlobalConfigurationStorage;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The default implementation of the global configuration.
 */
public class DefaultGlobalConfiguration extends AbstractSubService<DefaultGlobalProvider>
		implements GlobalEcConfiguration, GlobalUserConfiguration {

	/**
	 * The configuration name for the time in milliseconds to keep iterators of the global configuration alive,
	 * that is, the iterator holds an open connection to the corresponding result set.
	 */
	protected static final String CONF_ITERATOR_ALIVE_TIME = "IteratorAliveTime";

	/**
	 * The configuration name for the SAR specifying the users that may change the configurations of
	 * executable components.
	 */
	protected static final String CONF_EC_CONF_CHANGE_SAR = "EcConfChangeSar";

	/**
	 * The configuration name for the SAR specifying the users that may change the global configurations.
	 */
	protected static final String CONF_GLOBAL_CONF_CHANGE_SAR = "GlobalConfChangeSar";

	/**
	 * The configuration name for the SAR specifying the users that may access the user-specific
	 * configurations (besides the user himself).
	 */
	protected static final String CONF_USER_CONF_ACCESS_SAR = "UserConfChangeSar";


	/** The component for accessing the global configuration via a data source. */
	private final SQLGlobalConfigurationStorage storage;

	/** The policy resolution component. */
	protected final PolicyResolution polRes;
	
	/** The SAR specifying the users that may change the configurations of executable components. */
	protected final String ecConfChangeSar;

	/** The SAR specifying the users that may change the global configurations. */
	protected final String globalConfChangeSar;

	/** The SAR specifying the users that may access the user-specific configurations (besides the user himself). */
	protected final String userConfAccessSar;

	/**
	 * Creates a new default global configuration.
	 * 
	 * @param conf
	 *		The configuration.
	 * @param registry
	 *		A reference to the dependency registry.
	 * @param initSession
	 *		A system session for initialization.
	 * @param globalProvider
	 *		A reference to the global provider service using this component.
	 * @throws AbortServiceException
	 *		If a mandatory service that this component depends on is missing or the configuration cannot be
	 *		obtained from the data source.
	 */
	public DefaultGlobalConfiguration(Configuration conf, Registry registry, SessionToken initSession,
			DefaultGlobalProvider globalProvider) throws AbortServiceException {
		// The super call must come first; it sets the owning provider, whose session checks,
		// logger and agent lookups every method here relies on.
		super(globalProvider);

		// init storage
		long iterAliveTime = conf.getLong(CONF_ITERATOR_ALIVE_TIME);
		// The storage gets the iterator alive time in milliseconds, for example the declared
		// default 80000 keeps an iterator's result set open for 80 seconds. conf.getLong fails
		// when the key is absent rather than falling back to a value.
		storage = new SQLGlobalConfigurationStorage(registry, initSession, iterAliveTime, globalProvider);

		// other dependencies
		polRes = registry.getServiceOfType(initSession, "OrgModelManager", OrgModelManager.class).getPolicyResolution();

		// load prefs
		ecConfChangeSar = conf.getString(CONF_EC_CONF_CHANGE_SAR);
		// The three SARs are read once at construction, so a changed policy only takes effect
		// after the component is created anew. If a key is missing, the field is null and is still
		// handed to the policy resolution.
		globalConfChangeSar = conf.getString(CONF_GLOBAL_CONF_CHANGE_SAR);
		userConfAccessSar = conf.getString(CONF_USER_CONF_ACCESS_SAR);
	}

	/**
	 * Every public method brackets its work with sessionActive and sessionFinished. The finally
	 * block ends the session even when the storage call or a rights check throws.
	 */
	@Override
	public Set<String> getNamespaces(SessionToken session) {
		sessionActive(session);
		try {
			return storage.getNamespaces(session);
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * The returned iterator outlives this call, so sessionFinished runs before the caller reads
	 * from it. Its result set stays open only for the configured alive time.
	 */
	@Override
	public RemoteIterator<List<String>> getNamespacesIterator(SessionToken session) {
		sessionActive(session);
		try {
			return storage.getNamespacesIterator(session);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public de.bellero.adept2.model.common.Configuration getConfiguration(SessionToken session, String namespace) {
		sessionActive(session);
		try {
			return storage.getConfiguration(session, namespace);
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * Writing an EC configuration is checked against the EC SAR first, so a refused agent never
	 * reaches the storage. Reading needs no check.
	 */
	@Override
	public void setConfiguration(SessionToken session, String namespace,
			de.bellero.adept2.model.common.Configuration configuration) {
		sessionActive(session);
		try {
			// check rights
			checkSetEcConf(session, namespace);

			// delegate call
			storage.setConfiguration(session, namespace, configuration);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public de.bellero.adept2.model.common.Configuration getTestConfiguration(SessionToken session, String namespace) {
		sessionActive(session);
		try {
			return storage.getTestConfiguration(session, namespace);
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * Test configurations use the same rights check as the productive ones, so the same agents may
	 * change both.
	 */
	@Override
	public void setTestConfiguration(SessionToken session, String namespace,
			de.bellero.adept2.model.common.Configuration configuration) {
		sessionActive(session);
		try {
			// check rights
			checkSetEcConf(session, namespace);

			// delegate call
			storage.setTestConfiguration(session, namespace, configuration);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public de.bellero.adept2.model.common.Configuration getConfiguration(SessionToken session, String namespace,
			String ecName) {
		sessionActive(session);
		try {
			return storage.getConfiguration(session, namespace, ecName);
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * The rights check receives exactly the names that address the configuration. Their count
	 * decides how much of the refusal message is filled in.
	 */
	@Override
	public void setConfiguration(SessionToken session, String namespace, String ecName,
			de.bellero.adept2.model.common.Configuration configuration) {
		sessionActive(session);
		try {
			// check rights
			checkSetEcConf(session, namespace, ecName);

			// delegate call
			storage.setConfiguration(session, namespace, ecName, configuration);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public de.bellero.adept2.model.common.Configuration getTestConfiguration(SessionToken session, String namespace,
			String ecName) {
		sessionActive(session);
		try {
			return storage.getTestConfiguration(session, namespace, ecName);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void setTestConfiguration(SessionToken session, String namespace, String ecName,
			de.bellero.adept2.model.common.Configuration configuration) {
		sessionActive(session);
		try {
			// check rights
			checkSetEcConf(session, namespace, ecName);

			// delegate call
			storage.setTestConfiguration(session, namespace, ecName, configuration);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public de.bellero.adept2.model.common.Configuration getConfiguration(SessionToken session, String namespace,
			String ecName, String operationName) {
		sessionActive(session);
		try {
			return storage.getConfiguration(session, namespace, ecName, operationName);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void setConfiguration(SessionToken session, String namespace, String ecName, String operationName,
			de.bellero.adept2.model.common.Configuration configuration) {
		sessionActive(session);
		try {
			// check rights
			checkSetEcConf(session, namespace, ecName, operationName);

			// delegate call
			storage.setConfiguration(session, namespace, ecName, operationName, configuration);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public de.bellero.adept2.model.common.Configuration getTestConfiguration(SessionToken session, String namespace,
			String ecName, String operationName) {
		sessionActive(session);
		try {
			return storage.getTestConfiguration(session, namespace, ecName, operationName);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void setTestConfiguration(SessionToken session, String namespace, String ecName, String operationName,
			de.bellero.adept2.model.common.Configuration configuration) {
		sessionActive(session);
		try {
			// check rights
			checkSetEcConf(session, namespace, ecName, operationName);

			// delegate call
			storage.setTestConfiguration(session, namespace, ecName, operationName, configuration);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public de.bellero.adept2.model.common.Configuration getConfiguration(SessionToken session, String namespace,
			String ecName, String operationName, String activityName) {
		sessionActive(session);
		try {
			return storage.getConfiguration(session, namespace, ecName, operationName, activityName);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void setConfiguration(SessionToken session, String namespace, String ecName, String operationName,
			String activityName, de.bellero.adept2.model.common.Configuration configuration) {
		sessionActive(session);
		try {
			// check rights
			checkSetEcConf(session, namespace, ecName, operationName, activityName);

			// delegate call
			storage.setConfiguration(session, namespace, ecName, operationName, activityName, configuration);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public de.bellero.adept2.model.common.Configuration getTestConfiguration(SessionToken session, String namespace,
			String ecName, String operationName, String activityName) {
		sessionActive(session);
		try {
			return storage.getTestConfiguration(session, namespace, ecName, operationName, activityName);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void setTestConfiguration(SessionToken session, String namespace, String ecName, String operationName,
			String activityName, de.bellero.adept2.model.common.Configuration configuration) {
		sessionActive(session);
		try {
			// check rights
			checkSetEcConf(session, namespace, ecName, operationName, activityName);

			// delegate call
			storage.setTestConfiguration(session, namespace, ecName, operationName, activityName, configuration);
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * Checks whether the set of an EC configuration is allowed or not. If not allowed, then an
	 * exception is thrown.
	 * 
	 * @param session
	 *		The session of the current agent.
	 * @param name
	 *		The name(s) of the namespace, EC, operation, and activity to set the configuration for.
	 * @throws ServiceAccessControlException
	 *		If the configuration must not be changed by the given agent.
	 */
	protected void checkSetEcConf(SessionToken session, String ... name) {
		// define this here to have it threadsafe
		String msg = null;

		// get the current user
		final QualifiedAgent qa = service.getTopLevelAgent(session);

		// is the agent a supervisor?
		if (!(service.sessionHasOneCapability(session, "SupervisorRole")
				|| service.sessionHasAllTopLevelCapabilities(session, "SupervisorRole"))) {

			// check the configured SAR in order to require a valid user
			boolean valid = false;
			// If resolution fails, valid stays false, so an exception during policy resolution
			// refuses the change instead of allowing it.
			try {
				valid = polRes.isMember(session, qa.getOrgPositionID(), qa.getAgentUserName(), ecConfChangeSar);
			} catch (final PolicyResolutionException | DataSourceException e) {
				// The message is kept in a local variable rather than a field, so concurrent calls
				// cannot mix their texts. It is logged at INFO and appended to the access
				// exception.
				msg = "Cannot resolve policy '%s' due to an exception. Refusing to set the EC configuration.";
				msg = String.format(msg, ecConfChangeSar);
				logger.log(Level.INFO, msg, e);
			}
			if (!valid) {
				// throw exception if not valid
				final StringBuilder sb = new StringBuilder("Only a valid agent or a supervisor may set the configuration");
				// Names are listed positionally: the first is the namespace, then EC, operation
				// and activity. With no names the parenthesised part is left out. For example
				// ("ns","ec") gives "(namespace 'ns', EC 'ec')".
				if (0 < name.length) {
					sb.append("(namespace '").append(name[0]).append('\'');
					if (1 < name.length) {
						sb.append(", EC '").append(name[1]).append('\'');
						if (2 < name.length) {
							sb.append(", operation '").append(name[2]).append('\'');
							if (3 < name.length) {
								sb.append(", activity '").append(name[3]).append('\'');
							}
						}
					}
					sb.append(')');
				}
				sb.append('.');
				if (null != msg) {
					sb.append('\n').append(msg);
				}
				throw new ServiceAccessControlException(sb.toString());
			}
		}
	}

	/**
	 * A null owner pair selects the global configurations, not those of any agent.
	 */
	@Override
	public Set<String> getGlobalNamespaces(SessionToken session) {
		sessionActive(session);
		try {
			return storage.getNamespaces(session, null);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<String>> getGlobalNamespacesIterator(SessionToken session) {
		sessionActive(session);
		try {
			return storage.getNamespacesIterator(session, null);
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * The agent is identified by agent ID and org position together. The same agent at a different
	 * org position counts as a different owner.
	 */
	@Override
	public Set<String> getNamespaces(SessionToken session, long agentId, long orgPosId) {
		sessionActive(session);
		try {
			// A null namespace makes the refusal message leave out the namespace, since all
			// namespaces of the agent are listed.
			checkUserConfAccess(session, null, agentId, orgPosId);
			return storage.getNamespaces(session, new Pair<>(agentId, orgPosId));
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public RemoteIterator<List<String>> getNamespacesIterator(SessionToken session, long agentId, long orgPosId) {
		sessionActive(session);
		try {
			checkUserConfAccess(session, null, agentId, orgPosId);
			return storage.getNamespacesIterator(session, new Pair<>(agentId, orgPosId));
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public de.bellero.adept2.model.common.Configuration getGlobalConfiguration(SessionToken session,
			String namespace) {
		sessionActive(session);
		try {
			// The cast to Pair picks the owner-based storage overload. Without it, a bare null
			// would be ambiguous among the String-typed overloads. An empty or null namespace is
			// rejected before storage is reached.
			return storage.getConfiguration(session, ArgChecks.notEmpty(namespace, "namespace"), (Pair<Long, Long>) null);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void setGlobalConfiguration(SessionToken session, String namespace,
			de.bellero.adept2.model.common.Configuration conf) {
		sessionActive(session);
		try {
			// check rights
			checkSetGlobalConf(session, ArgChecks.notEmpty(namespace, "namespace"));

			// delegate call
			storage.setConfiguration(session, namespace, (Pair<Long, Long>) null, conf);
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public de.bellero.adept2.model.common.Configuration getConfiguration(SessionToken session, String namespace,
			long agentId, long orgPosId) {
		sessionActive(session);
		// Reading a user configuration is access-controlled as well, unlike EC and global
		// configurations.
		try {
			// check access rights
			checkUserConfAccess(session, namespace, agentId, orgPosId);

			// return the configuration
			return storage.getConfiguration(session,
					ArgChecks.notEmpty(namespace, "namespace"),
					new Pair<>(agentId, orgPosId));
		} finally {
			sessionFinished(session);
		}
	}

	@Override
	public void setConfiguration(SessionToken session, String namespace, long agentId, long orgPosId,
			de.bellero.adept2.model.common.Configuration conf) {
		sessionActive(session);
		try {
			// check access rights
			checkUserConfAccess(session, namespace, agentId, orgPosId);

			// set the configuration
			storage.setConfiguration(session,
					ArgChecks.notEmpty(namespace, "namespace"),
					new Pair<>(agentId, orgPosId),
					conf);
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * Checks whether the change of a global configuration is allowed or not. If not allowed, then an
	 * exception is thrown.
	 * 
	 * @param session
	 *		The session of the current agent.
	 * @param namespace
	 *		The name of the namespace to set the configuration for.
	 * @throws ServiceAccessControlException
	 *		If the global configuration must not be changed by the given agent.
	 */
	protected void checkSetGlobalConf(SessionToken session, String namespace) {
		// define this here to have it threadsafe
		String excpMsg = null;

		// get the current user
		final QualifiedAgent qa = service.getTopLevelAgent(session);

		// is the agent a supervisor?
		if (!(service.sessionHasOneCapability(session, "SupervisorRole")
				|| service.sessionHasAllTopLevelCapabilities(session, "SupervisorRole"))) {

			// check the configured SAR in order to require a valid user
			boolean valid = false;
			try {
				// This is the same supervisor short-cut and SAR check as for EC configurations,
				// but against the global-configuration SAR.
				valid = polRes.isMember(session, qa.getOrgPositionID(), qa.getAgentUserName(), globalConfChangeSar);
			} catch (final PolicyResolutionException | DataSourceException e) {
				excpMsg = "Cannot resolve policy '%s' due to an exception. Refusing to set the global configuration.";
				excpMsg = String.format(excpMsg, globalConfChangeSar);
				logger.log(Level.INFO, excpMsg, e);
			}
			if (!valid) {
				// throw exception if not valid
				String msg = "Only a valid agent or a supervisor may set the global configuration (namespace: '%s').";
				msg = String.format(msg, namespace);
				if (null != excpMsg) {
					final StringBuilder sb = new StringBuilder(msg);
					sb.append('\n').append(excpMsg);
					msg = sb.toString();
				}
				throw new ServiceAccessControlException(msg);
			}
		}
	}

	/**
	 * Checks access rights for a user configuration. If not allowed to access the configuration, then an
	 * exception is thrown.
	 * 
	 * @param session
	 *		The session of the current agent.
	 * @param namespace
	 *		The name of the namespace to access the configuration of. May be {@code null} for all namespaces.
	 * @param agentId
	 *		The ID of the agent that should be accessed.
	 * @param orgPosId
	 *		The ID of the org position of the agent that should be accessed.
	 * @throws ServiceAccessControlException
	 *		If the user-specific configuration must not be accessed by the given agent.
	 */
	protected void checkUserConfAccess(SessionToken session, String namespace, long agentId, long orgPosId) {
		// define this here to have it threadsafe
		String msg = null;

		// get the current user
		final QualifiedAgent currQa = service.getAgent(session);

		// valid agent?
		if (agentId == currQa.getAgentID() && orgPosId == currQa.getOrgPositionID()) {
			// Access to one's own configuration is granted without consulting any policy. Both IDs
			// must match the session agent.
			return;
		}

		// top-level agent?
		final QualifiedAgent tlQa = service.getTopLevelAgent(session);
		// A session acting on behalf of another agent may also reach the top-level agent's
		// configuration.
		if (agentId == tlQa.getAgentID() && orgPosId == tlQa.getOrgPositionID()) {
			return;
		}

		// supervisor?
		if (service.sessionHasOneCapability(session, "SupervisorRole")
				|| service.sessionHasAllTopLevelCapabilities(session, "SupervisorRole")) {
			return;
		}

		// otherwise check the configured SAR in order to require a valid user
		boolean valid = false;
		try {
			// Membership is resolved for the top-level agent, not the possibly delegated session
			// agent.
			valid = polRes.isMember(session, tlQa.getOrgPositionID(), tlQa.getAgentUserName(), userConfAccessSar);
		} catch (final PolicyResolutionException | DataSourceException e) {
			// The same text is used for reads, even though it speaks of setting.
			msg = "Cannot resolve policy '%s' due to an exception. Refusing to set the user-specific configuration.";
			msg = String.format(msg, userConfAccessSar);
			logger.log(Level.INFO, msg, e);
		}
		if (!valid) {
			// throw exception if not valid
			final StringBuilder sb = new StringBuilder("Only the agent (ID: ");
			sb.append(agentId).append(", OrgPos-ID: ").append(orgPosId).append(
				") or a supervisor may access the agent's configuration");
			if (null != namespace) {
				sb.append(" (namespace: '").append(namespace).append("')");
			}
			sb.append('.');
			if (null != msg) {
				sb.append('\n').append(msg);
			}
			throw new ServiceAccessControlException(sb.toString());
		}
	}
}
