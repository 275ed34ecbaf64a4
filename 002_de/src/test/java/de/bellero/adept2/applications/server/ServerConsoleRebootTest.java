package de.bellero.adept2.applications.server;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.registry.TestPlatform;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server console's <code>shutdown</code> and <code>reboot</code>: the platform is terminated cleanly, and a
 * fresh one starts on the same data.
 */
class ServerConsoleRebootTest
{
	@TempDir
	static Path dataDir;

	@Test
	void shutdownTerminatesCleanlyAndRebootStartsAFreshPlatform() throws Exception
	{
		// Not try-with-resources, because the closed server is still used below for its port and
		// for restart.
		TestPlatform server = TestPlatform.startServer(dataDir);
		TemplateManager oldTemplateManager;
		SessionToken oldSession;
		UUID templateID;
		try
		{
			SessionToken session = server.getSession();
			// Kept so the old service can be called after shutdown.
			oldSession = session;
			templateID = ConsoleTestTemplates.deployEmptyTemplate(server.getClientService(), session, "RebootTest");
			oldTemplateManager = server.getClientService().getProcessManager().getTemplateManager();
		}
		finally
		{
			server.close();
		}

		// shutdown: the services refuse requests (of threads other than the terminating one), the port is free, a
		// second terminate does nothing
		ExecutionException ee = assertThrows(ExecutionException.class,
				() -> CompletableFuture.supplyAsync(() -> oldTemplateManager.getAllTemplateIDs(oldSession)).get());
		assertInstanceOf(InvalidServiceStateException.class, ee.getCause());
		// Binding the same port on loopback succeeds only if the platform released it.
		try (ServerSocket socket = new ServerSocket(server.getNettyPort(), 1, InetAddress.getLoopbackAddress()))
		{
			assertTrue(socket.isBound());
		}
		// A second close must be a no-op.
		assertDoesNotThrow(server::close);

		// reboot: a fresh platform on the same data
		TestPlatform rebooted = server.restart();
		try
		{
			assertNotSame(server.getPlatform(), rebooted.getPlatform());
			SessionToken session = rebooted.getSession();
			// The template deployed before shutdown must be there again, showing that the fresh
			// platform reads the same data directory.
			assertTrue(rebooted.getClientService().getProcessManager().getTemplateManager().getAllTemplateIDs(session).contains(templateID));
		}
		finally
		{
			rebooted.close();
		}
	}
}
