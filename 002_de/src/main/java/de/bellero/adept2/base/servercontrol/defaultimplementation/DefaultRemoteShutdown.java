package de.bellero.adept2.base.servercontrol.defaultimplementation;

import de.bellero.adept2.base.servercontrol.RemoteShutdown;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Accepts the shutdown requests that present the key the server console has registered and passes
 * them to the console's listener, which shuts the server down. Without a registered key every
 * request is refused.
 */
public class DefaultRemoteShutdown extends AbstractAuthenticatedService implements RemoteShutdown
{
	private String				shutdownKey;
	private ShutdownListener	listener;

	/**
	 * @param configuration
	 *            the configuration of the service
	 * @param registry
	 *            the registry of the service
	 */
	public DefaultRemoteShutdown(Configuration configuration, Registry registry)
	{
		super(configuration, registry, RemoteShutdown.class);
	}

	@Override
	public void setViolationShutdown(SessionToken session, String shutdownKey, ShutdownListener listener)
	{
		// Outside the try: if the request is refused, nothing was counted and sessionFinished must
		// not run.
		sessionActive(session);
		try
		{
			// Checked inside the try, so a rejected argument still ends the counted request.
			ArgChecks.notNull(shutdownKey, "shutdownKey");
			ArgChecks.notNull(listener, "listener");
			// Key and listener are set under one lock, so requestShutdown never sees a key paired
			// with another listener.
			synchronized (this)
			{
				this.shutdownKey = shutdownKey;
				this.listener = listener;
			}
			logger.info("Remote shutdown enabled.");
		}
		finally
		{
			sessionFinished(session);
		}
	}

	@Override
	public boolean requestShutdown(String shutdownKey)
	{
		String key;
		ShutdownListener l;
		// Both fields are read together; since they are only ever set together and non-null, a
		// non-null key implies a non-null listener.
		synchronized (this)
		{
			key = this.shutdownKey;
			l = this.listener;
		}
		// the keys are compared in constant time
		if (null == key || null == shutdownKey
				|| !MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8), shutdownKey.getBytes(StandardCharsets.UTF_8)))
		{
			if (logger.isLoggable(Level.WARNING))
				logger.warning(null == key ? "Remote shutdown refused: remote shutdown is not enabled." : "Remote shutdown refused: wrong key.");
			return false;
		}
		logger.info("Remote shutdown accepted.");
		// Called outside the lock, so the shutdown it performs does not hold the monitor of this
		// service.
		l.shutdownRequested(shutdownKey);
		return true;
	}
}
