package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.licensing.ActivationData;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The licence manager of a server. It loads and verifies the licence (and its activation, if the
 * licence requires one) when it is initialised and refuses to start without a valid licence.
 * Afterwards it watches the licence: violations reported by the services and an expired time limit
 * start a grace period; after the grace period violations are not tolerated anymore and the
 * registry set by {@link #setViolationShutdown(SessionToken, ADEPT2Service)} is shut down. The
 * state of the violations is kept signed in the database.
 */
@ConfigurationDescription(properties = {
		@Property(name = "LicenceBase64", defaultNull = true,
				description = "The licence (Base64-encoded). Without it, the licence is read from the class path."),
		@Property(name = "ActivationDataBase64", defaultNull = true, documentationOnly = true,
				description = "The activation of the licence (Base64-encoded), if the licence requires one.") })
public class DefaultLicenceManager extends AbstractAuthenticatedService implements LicenceManager
{
	/** The time between two checks of the licence. */
	protected static final Duration	CHECK_PERIOD			= Duration.ofHours(1);
	/** The time violations are tolerated after the first one. */
	protected static final Duration	GRACE_PERIOD			= Duration.ofDays(30);

	/** The base of the error codes of the licence. */
	protected static final int		LICENCE_BASE_CODE		= 20000;
	/** The base of the error codes of the activation. */
	protected static final int		ACTIVATION_BASE_CODE	= 30000;
	/** The base of the error codes of the stored violation state. */
	protected static final int		STATE_BASE_CODE			= 40000;

	/** The type of the stored violation state. */
	private static final int		STATE_DATA_TYPE			= 3;
	// readState and storeState both use these element names. Renaming one no longer matches the
	// states already in the database.
	private static final String		STATE_ROOT				= "violationState";
	private static final String		STATE_LAST_CHECK		= "lastCheck";
	private static final String		STATE_GRACE_START		= "gracePeriodStart";

	/** The thread checking the licence periodically; replaced by the thread itself if it is killed. */
	LicenceChecker					licenceChecker;

	// Volatile so getLicenceInformation can read it without the lock. It stays null until init has
	// verified the licence and read the stored state.
	private volatile SignedLicenceInformation	licence;
	private ActivationData			activation;
	private DefaultLicenceStorage	storage;
	private final DefaultActivationHandler	activationHandler;

	/** The time of the last check. */
	private LocalDateTime			lastCheck;
	/** The time the grace period started, <code>null</code> if no violation is pending. */
	private LocalDateTime			gracePeriodStart;
	// Passed to storage.writeData. It is true once a state has been read or written successfully.
	private boolean					stateStored;
	private volatile ADEPT2Service	violationShutdown;

	/**
	 * @param configuration
	 *            the configuration of the licence manager
	 * @param registry
	 *            the registry
	 */
	public DefaultLicenceManager(Configuration configuration, Registry registry)
	{
		// The JDBCDataSource named here is fetched in step (3) of init to store the violation
		// state.
		super(configuration, registry, new String[] { "JDBCDataSource" }, new String[0], LicenceManager.class);
		this.activationHandler = new DefaultActivationHandler(getClassSpecificJulLogger(DefaultActivationHandler.class));
	}

	/**
	 * Loads and verifies the licence and its activation and reads the stored violation state.
	 * 
	 * @throws AbortServiceException
	 *             with an {@link InvalidLicenceException} as cause, if there is no valid licence
	 */
	@Override
	public void init(URI[] localUris, URI[] globalUris) throws AbortServiceException
	{
		super.init(localUris, globalUris);
		SessionToken session = createSession();

		// (1) the licence
		Object provider = ConfigurationTools.propertyValuePresent(configuration, "LicenceBase64") ? new ConfigurationLicenceProvider(configuration) : null;
		SignedLicenceInformation lic;
		try
		{
			lic = LicenceLoader.loadAndVerifyLicence(provider, "configuration of the licence manager", LICENCE_BASE_CODE, logger);
			if (null == lic)
				throw new InvalidLicenceException("No licence has been found.", LICENCE_BASE_CODE);
		}
		catch (InvalidLicenceException ile)
		{
			throw refuse("The licence is invalid.", ile);
		}

		// (2) the activation
		Integer interval = lic.getActivationInterval();
		// A missing, zero or negative interval means no activation is needed, and activation stays
		// null.
		if (null != interval && 0 < interval.intValue())
		{
			try
			{
				// The configuration is tried first; the activation handler is asked only if that
				// yields nothing.
				ActivationData act = (null != provider) ? LicenceLoader.loadAndVerifyActivation(provider, lic, ACTIVATION_BASE_CODE, logger) : null;
				if (null == act)
					act = activationHandler.getActivationData(session, lic);
				if (null == act || !activationHandler.verifyActivation(act, lic))
					throw new InvalidLicenceException("The licence is not activated.", ACTIVATION_BASE_CODE);
				this.activation = act;
			}
			catch (InvalidLicenceException ile)
			{
				throw refuse("The activation of the licence is invalid.", ile);
			}
			catch (IOException ioe)
			{
				// I/O failures are reported as ACTIVATION_BASE_CODE + 2, i.e. 30002.
				throw refuse("The licence could not be activated.", new InvalidLicenceException(ioe.getMessage(), ACTIVATION_BASE_CODE + 2));
			}
		}

		// (3) the stored violation state
		JDBCDataSource dataSource = registry.getServiceOfType(session, "JDBCDataSource", JDBCDataSource.class);
		this.storage = new DefaultLicenceStorage(getClassSpecificJulLogger(DefaultLicenceStorage.class), dataSource);
		// A null stream means nothing is stored yet; readState then leaves lastCheck and
		// gracePeriodStart null.
		InputStream state = storage.initDatabaseAndGetViolations();
		// The state is read and the licence published under the lock, so getLicenceInformation
		// returns a licence only once the stored state is loaded.
		synchronized (this)
		{
			readState(state);
			this.licence = lic;
			LocalDateTime now = LocalDateTime.now();
			// The recorded value is the stored last check in epoch milliseconds. A backward clock
			// starts or continues the grace period.
			if (null != lastCheck && now.isBefore(lastCheck))
			{
				// the clock has been set back since the last check
				recordViolation(now, "TimeInconsistency", lastCheck.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
			}
		}

		if (logger.isLoggable(Level.INFO))
			logger.info(String.format("Licence %d verified for '%s'.", lic.getLicenceID(), lic.getLicensee()));
	}

	@Override
	public void start() throws AbortServiceException
	{
		super.start();
		synchronized (this)
		{
			// Without a stored state the checker starts from the current time.
			LocalDateTime previous = (null != lastCheck) ? lastCheck : LocalDateTime.now();
			licenceChecker = new LicenceChecker(this, previous, CHECK_PERIOD);
			// A daemon thread, so it never keeps the JVM alive on its own.
			licenceChecker.setDaemon(true);
			licenceChecker.start();
		}
	}

	@Override
	public void shutdown(boolean emergency)
	{
		synchronized (this)
		{
			if (null != licenceChecker)
				licenceChecker.terminate();
			// If init failed before the licence or storage was set, nothing is stored.
			if (null != storage && null != licence)
				storeState(LocalDateTime.now());
		}
		super.shutdown(emergency);
	}

	// ============================== LicenceManager

	@Override
	public LicenceInformation getLicenceInformation()
	{
		return licence;
	}

	@Override
	@Deprecated
	public LicenceInformation getLicenceInformation(SessionToken session)
	{
		super.sessionActive(session);
		try
		{
			return licence;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public boolean logViolation(SessionToken session, String type, long value)
	{
		super.sessionActive(session);
		try
		{
			LocalDateTime now = LocalDateTime.now();
			// Every report is logged, even ones that are then ignored or end a violation, and this
			// happens before the lock is taken.
			storage.logViolation(now, type, value);
			synchronized (this)
			{
				// This clears the grace period whatever violation started it.
				if ("KnownUserLimitViolationEnd".equals(type))
				{
					// the limit is kept again
					gracePeriodStart = null;
					storeState(now);
					return false;
				}
				if ("TimeInconsistency".equals(type))
				{
					// the value is the latest time recorded by the caller; only a time in the future is a violation
					if (value <= System.currentTimeMillis())
						return false;
				}
				recordViolation(now, type, value);
				// Passing false means this call never shuts anything down; it only tells the
				// caller to stop.
				return endOfGracePeriod(false);
			}
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	@Override
	public void setViolationShutdown(SessionToken session, ADEPT2Service service)
	{
		super.sessionActive(session);
		try
		{
			this.violationShutdown = service;
		}
		finally
		{
			super.sessionFinished(session);
		}
	}

	// ============================== licence checker

	/**
	 * Checks the licence and advances the stored state: an exceeded time limit is a violation.
	 */
	synchronized void checkAndAdvance()
	{
		LocalDateTime now = LocalDateTime.now();
		if (null != lastCheck && now.isBefore(lastCheck))
			recordViolation(now, "TimeInconsistency", lastCheck.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());

		LicenceInformation lic = this.licence;
		// Each hourly check past the limit records the violation again. The grace period still
		// counts from the first violation.
		if (null != lic && null != lic.getTimeLimitEnd() && now.atZone(ZoneId.systemDefault()).toInstant().isAfter(lic.getTimeLimitEnd().toInstant()))
			recordViolation(now, "TimeLimitExceeded", lic.getTimeLimitEnd().getTime());

		// Advanced only after the checks, so the next check compares the clock with this one.
		lastCheck = now;
		storeState(now);
	}

	/**
	 * Tells whether the grace period of a pending violation has ended.
	 * 
	 * @param shutdown
	 *            whether the service set by {@link #setViolationShutdown(SessionToken, ADEPT2Service)} is shut down
	 *            when the grace period has ended
	 * @return <code>true</code> if the grace period has ended
	 */
	synchronized boolean endOfGracePeriod(boolean shutdown)
	{
		// The end is inclusive: a violation at day 0, 10:00 ends the grace period at day 30, 10:00
		// exactly.
		boolean ret = null != gracePeriodStart && !LocalDateTime.now().isBefore(gracePeriodStart.plus(GRACE_PERIOD));
		if (ret && shutdown)
		{
			logger.severe("The grace period of the licence violations has ended. Shutting down.");
			ADEPT2Service service = this.violationShutdown;
			if (null != service)
			{
				// Runs on its own thread, so the caller does not wait on the shutdown while
				// holding this manager's lock. The shutdown may call shutdown(boolean) here, which
				// takes the lock and terminates the checker.
				Thread shutdownThread = new Thread(() -> service.shutdown(false), "[AF] LicenceViolationShutdown");
				shutdownThread.start();
			}
		}
		return ret;
	}

	// ============================== state

	/**
	 * Records a violation: it starts the grace period if none is pending.
	 */
	private void recordViolation(LocalDateTime now, String type, long value)
	{
		if (logger.isLoggable(Level.WARNING))
			logger.warning(String.format("Licence violation '%s' (%d) detected.", type, value));
		// Later violations neither move nor extend the grace period.
		if (null == gracePeriodStart)
			gracePeriodStart = now;
		// Stored at once, so a restart keeps the start of the grace period.
		storeState(now);
	}

	private void readState(InputStream state) throws AbortServiceException
	{
		if (null == state)
		{
			this.stateStored = false;
			return;
		}
		try
		{
			Document doc = XMLHelperTools.getDocumentFromStream(state, null, null, true);
			this.lastCheck = LicenceTools.getLocaleDateTimeFromViolationXml(doc, STATE_LAST_CHECK, STATE_BASE_CODE + 1);
			this.gracePeriodStart = LicenceTools.getLocaleDateTimeFromViolationXml(doc, STATE_GRACE_START, STATE_BASE_CODE + 2);
			this.stateStored = true;
		}
		catch (XMLFormatException | IOException e)
		{
			// Unreadable XML gives 40003; the two elements use 40001 and 40002.
			throw refuse("The stored state of the licence cannot be read.", new InvalidLicenceException(e.getMessage(), STATE_BASE_CODE + 3));
		}
		catch (InvalidLicenceException ile)
		{
			throw refuse("The stored state of the licence is invalid.", ile);
		}
	}

	private void storeState(LocalDateTime now)
	{
		try
		{
			Document doc = XMLHelperTools.createDocument();
			Element root = doc.createElementNS(LicenceTools.NS_VIOL, STATE_ROOT);
			doc.appendChild(root);
			// Before the first check, now is stored instead, so a restart has a time to compare
			// the clock with.
			root.appendChild(LicenceTools.createViolationDateTimeElement(doc, STATE_LAST_CHECK, null != lastCheck ? lastCheck : now));
			// gracePeriodStart is null here when no violation is pending.
			root.appendChild(LicenceTools.createViolationDateTimeElement(doc, STATE_GRACE_START, gracePeriodStart));
			byte[] data = storage.sign(doc);
			if (storage.writeData(STATE_DATA_TYPE, now, data, stateStored))
				stateStored = true;
			else
				logger.warning("The state of the licence could not be stored.");
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "The state of the licence could not be signed.", e);
		}
	}

	private static AbortServiceException refuse(String message, InvalidLicenceException ile)
	{
		// The message reads, e.g., "The licence is invalid. Refusing to start. (No licence has
		// been found.)".
		return new AbortServiceException(String.format("%s Refusing to start. (%s)", message, ile.getMessage()), ile);
	}
}
