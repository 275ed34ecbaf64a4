package de.bellero.adept2.base.communication.communicationservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.executionmanager.InstanceTestTemplates;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.util.locking.ReleaseLockException;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Netty and MINA invocation between two platforms over loopback: a server started behind the licence check publishes
 * its process manager (also via the further Netty and MINA communication services the protocols offer), an automatic
 * client platform finds it at the server's global registry and calls it through stubs.
 */
class RemoteInvocationTest
{
	/** The further communication services of the server and the client, by instance name (= URI scheme). */
	static final Map<String, Class<?>>	VARIANTS	= Map.of("netty", NettyCommunicationService.class, "mina", MinaCommunicationService.class, "minaxs",
			MinaXSCommunicationService.class, "minac", Mina_C_CommunicationService.class, "minacxs", Mina_C_XSCommunicationService.class);

	/**
	 * A single directory, split into "server" and "client" subdirectories below.
	 */
	@TempDir
	static Path							dir;
	static TestPlatform					server, client;
	/**
	 * Holds the server's port per scheme, used by the parameterized test to build its URIs.
	 */
	static Map<String, Integer>			ports		= new LinkedHashMap<String, Integer>();
	static UUID							templateID;

	@BeforeAll
	static void startServerAndClient() throws Exception
	{
		Map<String, Object> serverConf = new LinkedHashMap<String, Object>();
		Map<String, Object> clientConf = new LinkedHashMap<String, Object>();
		// The server offers https as well, but exports the process manager via nettyc, http and
		// the variants only.
		serverConf.put("Instances.CommunicationService", "nettyc, http, https, " + String.join(", ", VARIANTS.keySet()));
		serverConf.put("ProcessManager.ExportVia", "nettyc, http, " + String.join(", ", VARIANTS.keySet()));
		clientConf.put("Instances.CommunicationService", "nettyc, " + String.join(", ", VARIANTS.keySet()));
		for (Map.Entry<String, Class<?>> v : VARIANTS.entrySet())
		{
			// A free port is picked per variant before either platform starts.
			ports.put(v.getKey(), TestPlatform.freePort());
			for (Map<String, Object> conf : List.of(serverConf, clientConf))
			{
				conf.put(v.getKey() + ".Implementation", v.getValue().getName());
				conf.put(v.getKey() + ".Host", "127.0.0.1");
				// The identity check sets Client to true only in the client's configuration.
				conf.put(v.getKey() + ".Client", Boolean.toString(conf == clientConf));
				// no SSL: no keystore password (the default is an encrypted value the MINA services parse anyway)
				conf.put(v.getKey() + ".KeystorePass", "");
			}
			// Only the server's port is recorded, since the parameterized test dials the server.
			serverConf.put(v.getKey() + ".Port", ports.get(v.getKey()).toString());
			// a MINA client also listens (for the calls back)
			clientConf.put(v.getKey() + ".Port", Integer.toString(TestPlatform.freePort()));
		}
		// The template is deployed before the client starts, so every test finds it.
		server = TestPlatform.startServer(dir.resolve("server"), serverConf);
		templateID = InstanceTestTemplates.template(server.getClientService(), server.getSession(), "Remote").activity("Task",
				InstanceTestTemplates.SYSTEM_RULE).deploy();
		client = TestPlatform.startAutomaticClient(dir.resolve("client"), server, clientConf);
	}

	@AfterAll
	static void stop()
	{
		// The client is closed before the server it depends on.
		if (null != client)
			client.close();
		if (null != server)
			server.close();
	}

	@Test
	void theClientCallsThePublishedProcessManagerThroughNettyStubs() throws Exception
	{
		ProcessManager pm = client.getService("ProcessManager", ProcessManager.class);
		// A proxy shows that the call goes through a stub rather than a local object.
		assertTrue(Proxy.isProxyClass(pm.getClass()), "not a stub: " + pm.getClass());
		callsCross(pm, client.getSession());

		// credentials not signed by a security manager of the cluster are refused at the server
		SignedSecurityToken foreign = new SignedSecurityToken(QualifiedAgent.create(-1, "supervisor", -1, "supervisor"), Set.of(),
				KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		// Signed with a freshly generated RSA key, which no security manager of the cluster holds.
		SessionToken forged = SessionToken.createTopLevel(UUID.randomUUID(), foreign, client.getSession().getCallingComponent(), null);
		assertThrows(ServiceAccessControlException.class, () -> pm.getTemplateManager().getAllTemplateIDs(forged));
	}

	/**
	 * The schemes must match the keys of VARIANTS; for any other scheme ports.get yields null, and
	 * the URI gets no usable port.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "netty", "mina", "minaxs", "minac", "minacxs" })
	void theOtherCommunicationServicesCarryTheSameCalls(String scheme) throws Exception
	{
		URI uri = URI.create(String.format("%s://127.0.0.1:%d/ProcessManager/ProcessManager", scheme, ports.get(scheme)));
		ProcessManager pm = ((ServiceAccess) client.getClientService()).getService(client.getSession(), new URI[] { uri }, ProcessManager.class);
		assertTrue(Proxy.isProxyClass(pm.getClass()), "not a stub: " + pm.getClass());
		callsCross(pm, client.getSession());
	}

	/**
	 * Arguments, results (also a service: the template manager) and a declared exception cross the connection.
	 */
	private static void callsCross(ProcessManager pm, SessionToken session) throws Exception
	{
		TemplateManager tm = pm.getTemplateManager();
		// Unlocking a status that is not locked must fail, with the template ID in the message
		// after crossing the connection.
		ReleaseLockException notLocked = assertThrows(ReleaseLockException.class, () -> tm.unlockTemplateStatus(session, templateID));
		assertTrue(notLocked.getMessage().contains(templateID.toString()), notLocked.getMessage());

		assertTrue(tm.getAllTemplateIDs(session).contains(templateID));
		assertEquals("Remote", tm.getTemplateReference(session, templateID).getName());
		assertEquals(templateID, tm.getAndLockTemplateStatus(session, templateID).getTemplateID());
		// Unlocked again, because each run of callsCross expects the first unlock to fail, and
		// every scheme repeats this sequence on the same template.
		tm.unlockTemplateStatus(session, templateID);
	}
}
