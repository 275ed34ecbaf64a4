/*
 * Tests the server console's commands by making the same service calls the console makes, against
 * one server shared by every test: startServer starts it once in a temporary data directory and
 * stopServer closes it after all tests. State therefore builds up across tests, so each test
 * deploys its own template under a name no other test uses and checks only that template's IDs.
 * The tests cover the licence, reading piped commands, listing templates and instances,
 * instantiating, archiving, locating services by URI and the remote shutdown key.
 */
package de.bellero.adept2.applications.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.base.servercontrol.RemoteShutdown;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server console's commands, made as the console makes them, on a server started behind the licence check.
 */
class ServerConsoleJobsTest
{
	@TempDir
	static Path					dataDir;
	/**
	 * Static because the BeforeAll and AfterAll methods are static; tests must not close or
	 * replace it.
	 */
	static TestPlatform			server;
	static AdministrationService	service;

	@BeforeAll
	static void startServer() throws Exception
	{
		// The server keeps its data in dataDir, which JUnit deletes after the class.
		server = TestPlatform.startServer(dataDir);
		service = server.getClientService();
	}

	@AfterAll
	static void stopServer()
	{
		// If startServer threw, server is still null, yet AfterAll methods run anyway.
		if (null != server)
			server.close();
	}

	@Test
	void startShowsTheLicence() throws Exception
	{
		LicenceInformation licence = service.getLicenceManager().getLicenceInformation();
		// The expected licensee and cluster name must match what TestPlatform.startServer sets up.
		assertEquals("Test licensee", licence.getLicensee());
		assertEquals("BelleRo", server.getPlatform().getRegistry().getClusterName());
	}

	@Test
	void commandsPastedTogetherAreReadOneByOne() throws Exception
	{
		// Kept so the finally block can restore the real standard input for later tests.
		InputStream stdin = System.in;
		String nl = System.lineSeparator();
		// Both commands sit in the stream at once, as if pasted together.
		System.setIn(new ByteArrayInputStream(("state" + nl + "exit" + nl).getBytes(Charset.defaultCharset())));
		try
		{
			AtomicBoolean stop = new AtomicBoolean();
			assertEquals("state", ConsoleTools.nonBlockingReadLine(stop));
			// If the first read had swallowed both lines, this call would block; the preemptive
			// timeout fails the test after 5 seconds instead of hanging it.
			assertEquals("exit", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> ConsoleTools.nonBlockingReadLine(stop)));
		}
		finally
		{
			System.setIn(stdin);
		}
	}

	@Test
	void stateListsTheDeployedTemplatesAndTheirInstances() throws Exception
	{
		SessionToken session = server.getSession();
		UUID templateID = ConsoleTestTemplates.deployEmptyTemplate(service, session, "StateTest");
		// The empty template has no input parameters, hence no input data.
		UUID instanceID = service.getExecutionManager().getInstanceControl().createAndStartInstance(session, templateID, null);

		TemplateManager templateManager = service.getProcessManager().getTemplateManager();
		InstanceManager instanceManager = service.getProcessManager().getInstanceManager();
		assertTrue(templateManager.getAllTemplateIDs(session).contains(templateID));
		assertEquals("StateTest", templateManager.getTemplate(session, templateID).getName());
		Set<UUID> instances = instanceManager.getAllInstanceIDsOf(session, templateID, true);
		// The template is new to this test, so exactly this one instance may be listed.
		assertEquals(Set.of(instanceID), instances);
		assertNotNull(instanceManager.getInstance(session, instanceID).getName());
	}

	@Test
	void instantiateCreatesAndStartsAnInstance() throws Exception
	{
		SessionToken session = server.getSession();
		UUID templateID = ConsoleTestTemplates.deployEmptyTemplate(service, session, "InstantiateTest");

		UUID instanceID = service.getExecutionManager().getInstanceControl().createAndStartInstance(session, templateID, null);

		assertNotNull(instanceID);
		assertTrue(service.getProcessManager().getInstanceManager().getAllInstanceIDsOf(session, templateID, true).contains(instanceID));
	}

	@Test
	void instantiateRefusesAnUnknownTemplate()
	{
		SessionToken session = server.getSession();
		// A random UUID names no deployed template, so creation must fail.
		assertThrows(RuntimeException.class,
				() -> service.getExecutionManager().getInstanceControl().createAndStartInstance(session, UUID.randomUUID(), null));
	}

	@Test
	void archiveArchivesATemplate() throws Exception
	{
		SessionToken session = server.getSession();
		UUID templateID = ConsoleTestTemplates.deployEmptyTemplate(service, session, "ArchiveTest");
		// Archiving needs a template that is outdated and no longer instantiable in both scopes;
		// archiveRefusesAnInstantiableTemplate shows the refusal otherwise.
		ConsoleTestTemplates.outdate(service, session, templateID);

		service.getExecutionManager().archiveTemplate(session, templateID);

		assertFalse(service.getProcessManager().getTemplateManager().getAllTemplateIDs(session).contains(templateID));
	}

	@Test
	void archiveRefusesAnInstantiableTemplate()
	{
		SessionToken session = server.getSession();
		UUID templateID = ConsoleTestTemplates.deployEmptyTemplate(service, session, "ArchiveRefusedTest");

		assertThrows(InvalidTemplateStateException.class, () -> service.getExecutionManager().archiveTemplate(session, templateID));
		// A refused archive must leave the template deployed.
		assertTrue(service.getProcessManager().getTemplateManager().getAllTemplateIDs(session).contains(templateID));
	}

	@Test
	void locateUriFindsAService() throws Exception
	{
		SessionToken session = server.getSession();
		ADEPT2Service processManager = service.getProcessManager();
		URI uri = processManager.getURIs()[0];

		// Lookup goes by URI alone, as the console's locate command does.
		ADEPT2Service found = ((ServiceAccess) service).getService(session, new URI[] { uri }, ADEPT2Service.class);

		// Compared by service instance name, not by reference.
		assertEquals(processManager.getServiceInstanceName(), found.getServiceInstanceName());
	}

	@Test
	void locateUriRefusesAnUnknownService()
	{
		SessionToken session = server.getSession();
		// The local scheme with a type and instance that nothing registers.
		URI uri = URI.create("local:/NoSuchType/NoSuchInstance");
		assertThrows(ServiceNotKnownException.class, () -> ((ServiceAccess) service).getService(session, new URI[] { uri }, ADEPT2Service.class));
	}

	@Test
	void remoteShutdownNeedsTheKey() throws Exception
	{
		SessionToken session = server.getSession();
		RemoteShutdown rs = ((ServiceAccess) service).getServiceOfType(session, "RemoteShutdown", RemoteShutdown.class);
		// Before any key is registered, every request is refused.
		assertFalse(rs.requestShutdown("secret"), "no key registered yet");

		AtomicReference<String> requested = new AtomicReference<String>();
		// The callback records the key of each accepted request, so requested stays null while
		// only wrong keys arrive.
		rs.setViolationShutdown(session, "secret", requested::set);

		assertFalse(rs.requestShutdown("wrong"));
		assertEquals(null, requested.get());
		assertTrue(rs.requestShutdown("secret"));
		assertEquals("secret", requested.get());
	}
}
