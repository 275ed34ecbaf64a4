package de.bellero.adept2.core.registry;

import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.common.defaultimplementation.DefaultLicenceInformation;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration2.Configuration;

/**
 * The licence manager the tests hand to a platform as object (<code>LicenceManager.Implementation</code>): it gives
 * the licence information a verified licence without limits would give and records the violations the services
 * report instead of judging them. It exists in the test sources only.
 */
public class TestLicenceManager implements LicenceManager
{
	/** The licence information of the tests: no time, user, address or process type limit. */
	public static final LicenceInformation	LICENCE	= new DefaultLicenceInformation(1, "TEST", "TEST", "Test", "Test licensee", null, "test",
			"Test", 0, null, null, null, null, null, null, null, null)
	{
		// Version ID of the serialised form of this anonymous subclass.
		private static final long serialVersionUID = 1L;
	};

	/**
	 * Set during the platform start and read by other threads, so the fields are volatile.
	 */
	private volatile Registry				registry;
	private volatile URI[]					localUris;
	private volatile URI[]					globalUris;
	/**
	 * Services may report violations from several threads at once.
	 */
	private final List<String>				violations	= Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Called by the registry instead of a constructor.
	 * 
	 * @param configuration
	 *            the configuration of the licence manager
	 * @param registry
	 *            the registry of the licence manager
	 */
	public void initPlatform(Configuration configuration, Registry registry)
	{
		this.registry = registry;
	}

	/**
	 * @return the violations reported so far ("type=value")
	 */
	public List<String> getViolations()
	{
		synchronized (violations)
		{
			// Copying iterates the list, which needs its own lock; callers get a snapshot that
			// later reports leave unchanged.
			return new ArrayList<String>(violations);
		}
	}

	@Override
	public LicenceInformation getLicenceInformation()
	{
		return LICENCE;
	}

	@Override
	@Deprecated
	public LicenceInformation getLicenceInformation(SessionToken session)
	{
		return LICENCE;
	}

	@Override
	public boolean logViolation(SessionToken session, String type, long value)
	{
		violations.add(type + "=" + value);
		// Every violation is recorded and answered with false.
		return false;
	}

	@Override
	public void setViolationShutdown(SessionToken session, ADEPT2Service service)
	{
		// the licence of the tests is never violated
	}

	@Override
	public void init(URI[] localUris, URI[] globalUris)
	{
		this.localUris = localUris;
		this.globalUris = globalUris;
	}

	@Override
	public void start()
	{
		// nothing to start
	}

	@Override
	public void preShutdown(boolean emergency)
	{
		// nothing to prepare
	}

	@Override
	public void shutdown(boolean emergency)
	{
		// nothing to shut down
	}

	@Override
	public URI[] getURIs()
	{
		// The global URIs take precedence once set; otherwise the local ones are returned.
		return (null != globalUris) ? globalUris : localUris;
	}

	@Override
	public URI[] getLocalUris()
	{
		return localUris;
	}

	@Override
	public String[] getStartupRequiredServices()
	{
		// No services are required; the result is an empty array, never null.
		return new String[0];
	}

	@Override
	public String[] getRuntimeRequiredServices()
	{
		return new String[0];
	}

	@Override
	public SerialisablePair<String, String> getRelease()
	{
		// Requires initPlatform to have run first; until then registry is null.
		return registry.getRelease();
	}

	@Override
	public SerialisableTriple<String, String, String> getServiceInstanceName()
	{
		return new SerialisableTriple<String, String, String>(registry.getClusterName(), registry.getUniqueNodeName(), registry.getInstanceName());
	}

	@Override
	public long ping()
	{
		return System.currentTimeMillis();
	}
}
