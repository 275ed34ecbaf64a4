package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;
import java.util.logging.Logger;

/**
 * Base class of the parts a service is composed of. A sub service runs in the context of its
 * service: it uses the URIs, the state and the session handling of the service and declares the
 * services it needs, which the service adds to its own requirements. The service calls
 * {@link #init()}, {@link #start()} and {@link #shutdown(boolean)} of its sub services within its own
 * life cycle; these hooks do nothing unless a sub service overrides them.
 * 
 * @param <S>
 *            the type of the service
 */
public abstract class AbstractSubService<S extends AbstractADEPT2Service>
{
	/** The service this is a part of. */
	protected final S			service;
	/** The logger of the sub service. */
	protected final Logger		logger;

	/**
	 * Both arrays are never null, because the constructor replaces a null argument with an empty
	 * array.
	 */
	private final String[]		startupRequiredServices;
	private final String[]		runtimeRequiredServices;

	/**
	 * Creates a sub service that requires no further services.
	 * 
	 * @param service
	 *            the service this is a part of
	 */
	protected AbstractSubService(S service)
	{
		this(new String[0], new String[0], service);
	}

	/**
	 * @param startupRequiredServices
	 *            the component types of the services that have to be started before the service
	 * @param runtimeRequiredServices
	 *            the component types of the services used while the service runs
	 * @param service
	 *            the service this is a part of
	 */
	protected AbstractSubService(String[] startupRequiredServices, String[] runtimeRequiredServices, S service)
	{
		this.service = service;
		// This dereferences service, so a null service fails here. getClass() is the concrete
		// subclass, so each sub service logs under its own class.
		this.logger = service.getClassSpecificJulLogger(getClass());
		// The clone keeps later changes to the caller's array from altering the declared
		// requirements.
		this.startupRequiredServices = (null != startupRequiredServices) ? startupRequiredServices.clone() : new String[0];
		this.runtimeRequiredServices = (null != runtimeRequiredServices) ? runtimeRequiredServices.clone() : new String[0];
	}

	/**
	 * Initialises the sub service while the service is initialised.
	 * 
	 * @throws AbortServiceException
	 *             if the sub service cannot be initialised
	 */
	public void init() throws AbortServiceException
	{
		// nothing to initialise in the base sub service
	}

	/**
	 * Starts the sub service while the service is started.
	 * 
	 * @throws AbortServiceException
	 *             if the sub service cannot be started
	 */
	public void start() throws AbortServiceException
	{
		// nothing to start in the base sub service
	}

	/**
	 * Shuts the sub service down while the service is shut down.
	 * 
	 * @param emergency
	 *            <code>true</code> for an emergency shutdown
	 */
	public void shutdown(boolean emergency)
	{
		// nothing to stop in the base sub service
	}

	/**
	 * @return the component types of the services that have to be started before the service
	 */
	public String[] getStartupRequiredServices()
	{
		// This returns a copy, so callers cannot change the requirements the service collects.
		return startupRequiredServices.clone();
	}

	/**
	 * @return the component types of the services used while the service runs
	 */
	public String[] getRuntimeRequiredServices()
	{
		return runtimeRequiredServices.clone();
	}

	/**
	 * @return the URIs of the service
	 */
	public URI[] getURIs()
	{
		return service.getURIs();
	}

	/**
	 * @see AbstractADEPT2Service#sessionActive(SessionToken)
	 * @param session
	 *            the session of the request
	 */
	protected void sessionActive(SessionToken session)
	{
		// Session bookkeeping belongs to the service. Each call here must be paired with
		// sessionFinished.
		service.sessionActive(session);
	}

	/**
	 * @see AbstractADEPT2Service#sessionFinished(SessionToken)
	 * @param session
	 *            the session of the request
	 */
	protected void sessionFinished(SessionToken session)
	{
		service.sessionFinished(session);
	}

	/**
	 * @see AbstractADEPT2Service#privilegeSession(SessionToken, SessionToken)
	 * @param parentSession
	 *            the session the new session has been derived from
	 * @param newSession
	 *            the new session
	 */
	protected void privilegeSession(SessionToken parentSession, SessionToken newSession)
	{
		service.privilegeSession(parentSession, newSession);
	}
}
