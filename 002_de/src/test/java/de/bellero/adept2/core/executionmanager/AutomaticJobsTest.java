/*
 * Integration test that starts a server and an automatic client beside it, with a GreenMail SMTP
 * server on loopback whose port is handed to the client's mail service. Each test deploys a
 * template through InstanceTestTemplates whose activities use SYSTEM_RULE, starts an instance as
 * admin, with an input container where the start node writes data, waits until it finishes and
 * checks what the client produced: the copied data element, the received mail, or the finished
 * child instance. The static fields are set once before all tests and shared by them.
 */
package de.bellero.adept2.core.executionmanager;

import static de.bellero.adept2.core.executionmanager.InstanceTestTemplates.SYSTEM_RULE;
import static de.bellero.adept2.core.executionmanager.InstanceTestTemplates.in;
import static de.bellero.adept2.core.executionmanager.InstanceTestTemplates.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Activities of the system agent run by an automatic client started beside the server: the client takes them from its
 * worklist and executes them with the components shipped with the code through its runtime manager (activities without
 * data get the <code>NULL</code> component, activities with data the form pass-through, mail activities the
 * <code>SendMail</code> component, which sends through the client's mail service to an SMTP server on loopback), and it
 * starts the sub-process nodes, whose child instance ends the parent's step.
 */
class AutomaticJobsTest
{
	/**
	 * One temporary directory split into server and client subdirectories, so the two platforms
	 * keep separate data.
	 */
	@TempDir
	static Path						dataDir;
	static TestPlatform				server, automaticClient;
	static AdministrationService	service;
	static SessionToken				admin;
	static GreenMail				smtp;

	@BeforeAll
	static void startServerAndAutomaticClient() throws Exception
	{
		// Started first because the automatic client is given the running server.
		server = TestPlatform.startServer(dataDir.resolve("server"));
		service = server.getClientService();
		admin = server.getSession();
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// Started before the client so that the client gets the actual port in its
		// MailService.Port setting.
		smtp.start();
		// MailService.Port is the only setting overridden for the client.
		automaticClient = TestPlatform.startAutomaticClient(dataDir.resolve("client"), server,
				Map.of("MailService.Port", Integer.toString(smtp.getSmtp().getPort())));
	}

	@AfterAll
	static void stop()
	{
		// Each is checked for null because setup may have failed before it was assigned; the
		// client is closed before the server it was started with.
		if (null != automaticClient)
			automaticClient.close();
		if (null != server)
			server.close();
		if (null != smtp)
			smtp.stop();
	}

	@Test
	void theAutomaticClientRunsTheActivitiesOfTheSystemAgent() throws Exception
	{
		// Copy reads the data element In into its parameter Text and writes Text to Out, so the
		// string set below should end up in Out; Nothing has no data.
		InstanceTestTemplates automatic = InstanceTestTemplates.template(service, admin, "Automatic").activity("Nothing", SYSTEM_RULE)
				.form("Copy", SYSTEM_RULE, in("Text", AdeptDataType.STRING, "In"), out("Text", AdeptDataType.STRING, "Out"))
				.data("start", "In", AdeptDataType.STRING, AccessType.WRITE);
		UUID templateID = automatic.deploy();
		// Filled before the start because the start node writes In, which Copy reads.
		InstanceDataContainer input = instanceControl().createInstanceDataContainer(admin, templateID);
		input.setString("In", "passed through");

		UUID instanceID = instanceControl().createAndStartInstance(admin, templateID,
				service.getExecutionFactory().getExecutionContext(null, input, null, null, null), null, null);

		InstanceTestTemplates.awaitStatus(service, admin, instanceID, InstanceExecutionStatus.IE_FINISHED);
		// Read from the server's data manager: the value the client's pass-through wrote.
		assertEquals("passed through", server.getService("DataManager", DataManager.class).getProcessUnawareAccess().retrieveLatestStringValue(admin,
				instanceID, automatic.dataElementID("Out")));
	}

	@Test
	void aMailActivitySendsTheMailItsInputDataDescribe() throws Exception
	{
		InstanceTestTemplates mail = InstanceTestTemplates.template(service, admin, "Mail")
				.sendMail("Notify", SYSTEM_RULE, in("MailTo", AdeptDataType.STRING), in("MailSubject", AdeptDataType.STRING),
						in("MailBody", AdeptDataType.STRING));
		// The start node writes the three elements that the Notify activity reads as its input.
		for (String entry : new String[] { "MailTo", "MailSubject", "MailBody" })
			mail.data("start", entry, AdeptDataType.STRING, AccessType.WRITE);
		UUID templateID = mail.deploy();
		InstanceDataContainer input = instanceControl().createInstanceDataContainer(admin, templateID);
		input.setString("MailTo", "clerk@localhost");
		input.setString("MailSubject", "Order 4711");
		input.setString("MailBody", "is approved.");

		UUID instanceID = instanceControl().createAndStartInstance(admin, templateID,
				service.getExecutionFactory().getExecutionContext(null, input, null, null, null), null, null);

		InstanceTestTemplates.awaitStatus(service, admin, instanceID, InstanceExecutionStatus.IE_FINISHED);
		// Waits up to 10000 ms for one message, so the checks below do not race the delivery.
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		assertEquals("Order 4711", smtp.getReceivedMessages()[0].getSubject());
		assertEquals("clerk@localhost", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
		// Trimmed because the received body can end in a line break.
		assertEquals("is approved.", GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).trim());
	}

	@Test
	void aSubProcessNodeRunsAChildInstanceWhoseEndFinishesTheStep() throws Exception
	{
		// Deployed as a reference template, so the parent can embed it as a sub-process.
		UUID childID = InstanceTestTemplates.template(service, admin, "Child").activity("Inner", SYSTEM_RULE).deploy(false, TemplateUsage.AS_REFERENCE);
		// The Sub activity references the child template; finishing the parent needs the child
		// instance to end.
		UUID parentID = InstanceTestTemplates.template(service, admin, "Parent")
				.activity("Sub", SYSTEM_RULE, service.getProcessModelFactory().createReferencedProcess(childID, false, null, null,
						new ExecutionControlProperties(false, false, false), null, null, null, null))
				.deploy();

		UUID instanceID = instanceControl().createAndStartInstance(admin, parentID, null);

		InstanceTestTemplates.awaitStatus(service, admin, instanceID, InstanceExecutionStatus.IE_FINISHED);
		InstanceManager im = service.getProcessManager().getInstanceManager();
		// Exactly one child instance of the child template, and it has finished too.
		Set<UUID> children = im.getAllInstanceIDsOf(admin, childID, true);
		assertEquals(1, children.size());
		assertEquals(InstanceExecutionStatus.IE_FINISHED, im.getInstanceStatus(admin, children.iterator().next()).getExecutionStatus());
	}

	static InstanceControl instanceControl()
	{
		// Looked up anew on each call from the shared service.
		return service.getExecutionManager().getInstanceControl();
	}
}
