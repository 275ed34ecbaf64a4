package de.bellero.adept2.applications.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.servercontrol.RemoteShutdown;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.core.registry.TestPlatform;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server console's remote shutdown (<code>arflow.servercontrol.shutdownkey</code>): the console registers the key at
 * the server's RemoteShutdown service, and a caller in another platform (here an automatic client, which finds the
 * published service at the server's global registry) requests the shutdown with the key.
 */
class RemoteShutdownTest
{
	/**
	 * Server and client get separate directories so the two platforms do not share their data.
	 */
	@TempDir
	static Path	serverDir;
	@TempDir
	static Path	clientDir;

	@Test
	void aRemoteCallerShutsTheConsoleDownWithTheKey() throws Exception
	{
		try (TestPlatform server = TestPlatform.startServer(serverDir))
		{
			// the console's side
			AtomicReference<String> requested = new AtomicReference<String>();
			RemoteShutdown local = ((ServiceAccess) server.getClientService()).getServiceOfType(server.getSession(), "RemoteShutdown",
					RemoteShutdown.class);
			// The key is registered at the console's own service. The callback records the key it
			// is called with, so the asserts can tell whether a shutdown was triggered.
			local.setViolationShutdown(server.getSession(), "secret", requested::set);

			// the remote caller's side
			try (TestPlatform caller = TestPlatform.startAutomaticClient(clientDir, server,
					Map.of("Components.RemoteShutdown", RemoteShutdown.class.getName())))
			{
				RemoteShutdown remote = caller.getService("RemoteShutdown", RemoteShutdown.class);

				// A wrong key is refused and must not run the callback.
				assertFalse(remote.requestShutdown("wrong"));
				assertNull(requested.get());
				assertTrue(remote.requestShutdown("secret"));
				assertEquals("secret", requested.get());
			}
		}
	}
}
