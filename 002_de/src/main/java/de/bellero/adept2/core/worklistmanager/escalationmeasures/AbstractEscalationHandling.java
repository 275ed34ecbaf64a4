package de.bellero.adept2.core.worklistmanager.escalationmeasures;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;

import java.net.URI;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * Basic implementation of the {@link EscalationHandling} interface
 * for facilitating the development of new escalation measures.
 * <p>
 * Each escalation measure has an ID which is provided as a constructor parameter
 * to this super implementation.
 */
public abstract class AbstractEscalationHandling implements EscalationHandling
{
	/**
	 * This object can be used as one would use a locally created {@code Logger} object.
	 */
	protected final Logger				logger;
	/**
	 * ID of this escalation measure instance.
	 */
	protected final String				id;
	/**
	 * Complete configuration of this escalation measure instance, which is provided to the constructor.
	 */
	protected final Configuration		configuration;
	/**
	 * The currently used session factory of the {@link AbstractWorklistManager}.
	 */
	protected final SessionFactory		sessionFactory;
	/**
	 * The URIs of the {@link AbstractWorklistManager} to access fellow services.
	 */
	private final URI[]					worklistManagerURIs;
	/**
	 * The {@link AbstractWorklistManager} this escalation measure is installed on.
	 */
	protected final AbstractWorklistManager worklistManager;
	/**
	 * Qualified agent to perform operations with high privileges.
	 */
	protected final QualifiedAgent		wlmAgent;


	/**
	 * Constructor for escalation measures using the provided qualified agent.
	 * 
	 * @param configuration the configuration of this escalation measure
	 * @param worklistManager the {@link AbstractWorklistManager} this escalation measure is installed on
	 * @param id the id of this escalation measure
	 * @param wlmAgent the qualified agent this instance is to use for performing sensible operations
	 */
	protected AbstractEscalationHandling(Configuration configuration, AbstractWorklistManager worklistManager, String id, QualifiedAgent wlmAgent)
	{
		// The logger is named after the concrete subclass, since getClass runs on the actual
		// object even during super construction.
		this.logger = worklistManager.getClassSpecificJulLogger(this.getClass());
		this.configuration = configuration;
		this.sessionFactory = worklistManager.getSessionFactory();
		// The URIs are captured once here; createSessionToken always uses this copy of the
		// reference, not a later value from the manager.
		this.worklistManagerURIs = worklistManager.getURIs();
		this.worklistManager = worklistManager;
		this.id = id;
		this.wlmAgent = wlmAgent;
	}

	
	/**
	 * Constructor for escalation measures which determines the qualified agent
	 * from a newly created session token of the work list manager.
	 * 
	 * @param configuration the configuration of this escalation measure
	 * @param worklistManager the {@link AbstractWorklistManager} this escalation measure is installed on
	 * @param id the id of this escalation measure
	 * @throws SecurityTokenIntegrityException exception which is thrown if the provided {@link SessionToken} was tampered with (compromising the trust in its content)
	 */
	protected AbstractEscalationHandling(Configuration configuration, AbstractWorklistManager worklistManager, String id) throws SecurityTokenIntegrityException
	{
		// Every field but wlmAgent is set before the last line, because createSessionToken needs
		// sessionFactory and worklistManagerURIs already assigned.
		this.logger = worklistManager.getClassSpecificJulLogger(this.getClass());
		this.configuration = configuration;
		this.sessionFactory = worklistManager.getSessionFactory();
		this.worklistManagerURIs = worklistManager.getURIs();
		this.worklistManager = worklistManager;
		this.id = id;
		// The agent is taken from a token the work list manager creates for itself, so a tampered
		// or invalid token makes construction fail with SecurityTokenIntegrityException.
		this.wlmAgent = sessionFactory.checkAndGetTopLevelAgent(createSessionToken());
	}

	
	@Override
	public String getID()
	{
		return id;
	}
	

	/**
	 * Create a new session token.
	 * 
	 * @return A SessionToken 
	 */
	protected SessionToken createSessionToken()
	{
		// Each call yields a new token for the work list manager, so callers should not cache one
		// across escalations.
		return sessionFactory.getSessionToken(worklistManagerURIs);
	}

	
	/**
	 * Retrieves an execution manager service using the provided parameters.
	 * 
	 * @param session session for retrieving the service
	 * @param exMgrURIs URIs of the candidate services
	 * @return an execution manager service
	 * @throws ServiceNotKnownException if no matching service was found
	 */
	protected ExecutionManager getExecutionMananger(SessionToken session, URI[] exMgrURIs) throws ServiceNotKnownException
	{
		return worklistManager.getExecutionManager(session, exMgrURIs);
	}
	
	
	/**
	 * Retrieves the runtime service using the provided parameters.
	 * 
	 * @param session session for retrieving the service
	 * @return a runtime service
	 * @throws ServiceNotKnownException if no matching service was found
	 */
	protected RuntimeService getRuntimeService(SessionToken session) throws ServiceNotKnownException
	{
		// Unlike the execution manager, the runtime service is found by type name alone, without
		// candidate URIs.
		return worklistManager.getRegistry().getServiceOfType(session, "RuntimeService", RuntimeService.class);
	}
}
