/*
 * Integration test that starts a platform whose event sources watch a folder, a POP3 and an IMAP
 * mailbox on an in-process GreenMail server, and a table of an in-memory Derby database, and
 * checks that each event starts an instance of the matching template or finishes an activity
 * waiting for a file. Setup runs in two phases: a first platform on dataDir deploys the templates
 * and is closed, then a second platform starts on the same directory with a configuration overlay
 * that names the sources and their handlers. Deployment fills the static templates, dataElements
 * and waitNode fields that the tests read later. awaitInstances polls until the expected number of
 * instances has finished, and value reads their stored data back through the data manager.
 */
package de.bellero.adept2.core.eventmanager.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.executionmanager.InstanceTestTemplates;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The event manager of the shipped configuration starts instances of the configured templates on events (a file
 * dropped into a watched folder, a mail in a POP3 or IMAP mailbox of GreenMail on loopback, a row in a table of a
 * shared Derby database) and finishes the activities waiting for an event.
 */
class EventJobsTest
{
	/**
	 * A named in-memory database, so the test's own connection and the DBSource, which gets this
	 * URL without create=true, work on the same ORDERS table.
	 */
	static final String	SHARED_DB	= "jdbc:derby:memory:sharedEvents";

	/**
	 * Static and shared by every test; the deploying platform and the event-enabled server both
	 * use it, so the server finds the templates deployed in the first phase.
	 */
	@TempDir
	static Path			dataDir;
	/**
	 * Parent of the three event folders; it is also the search directory of FileActivitySource,
	 * which WaitInServiceFolder relies on.
	 */
	@TempDir
	static Path			folders;
	/**
	 * Watched by FileSource; only names matching its filter start FileOrder instances.
	 */
	static Path			inbox;
	/**
	 * Target of moved files; the File data element of a FileOrder instance points here.
	 */
	static Path			done;
	/**
	 * The folder of the WaitForFile activity's own configuration.
	 */
	static Path			waiting;
	static GreenMail	mailServer;
	static GreenMailUser	popUser;
	static GreenMailUser	imapUser;
	static Connection	sharedDb;
	static TestPlatform	server;
	/**
	 * Template IDs by process type, filled by deploy and deployWaitingActivity; a second
	 * deployment of the same type would replace the entry.
	 */
	static Map<String, UUID>	templates	= new LinkedHashMap<String, UUID>();
	/** The IDs of the data elements by "processType.name". */
	static Map<String, Integer>	dataElements	= new LinkedHashMap<String, Integer>();
	/** The node of the activity waiting for a file. */
	static int					waitNode;

	@BeforeAll
	static void start() throws Exception
	{
		inbox = Files.createDirectories(folders.resolve("inbox"));
		done = Files.createDirectories(folders.resolve("done"));
		waiting = Files.createDirectories(folders.resolve("wait"));
		// The sources get their ports from the started servers through getPop3 and getImap, not
		// from these setups.
		mailServer = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
		mailServer.start();
		// The logins pop and imap and the shared password must match the UserName and Password
		// keys that mailSource writes for each source.
		popUser = mailServer.setUser("pop@localhost", "pop", "secret");
		imapUser = mailServer.setUser("imap@localhost", "imap", "secret");
		// create=true creates the database; the table exists before the server starts, so the
		// DBSource can query it from its first poll.
		sharedDb = DriverManager.getConnection(SHARED_DB + ";create=true");
		try (Statement stmt = sharedDb.createStatement())
		{
			// STATE is both the filter of the DBSource statement ('NEW') and the column the
			// handler rewrites; CUSTOMER feeds the DBOrder input parameter.
			stmt.execute("CREATE TABLE ORDERS (ID INT PRIMARY KEY, CUSTOMER VARCHAR(40), STATE VARCHAR(10))");
		}

		// the handlers take the latest template of their process type when their source starts: deploy first
		TestPlatform deployer = TestPlatform.startServer(dataDir);
		try
		{
			// Arguments after the process type alternate name and type; File is a URI, which is
			// why value reads it differently from the string elements.
			deploy(deployer, "FileOrder", "Filename", AdeptDataType.STRING, "File", AdeptDataType.URI);
			deploy(deployer, "MailOrder", "Subject", AdeptDataType.STRING, "Body", AdeptDataType.STRING);
			// The element name CUSTOMER is the parameter that the ColumnName key of the overlay
			// maps the column of the same name onto.
			deploy(deployer, "DBOrder", "CUSTOMER", AdeptDataType.STRING);
			// Null leaves SearchDirectoryPath out of the activity configuration, so the activity
			// waits in the folder of FileActivitySource.
			deployWaitingActivity(deployer, "WaitInServiceFolder", null);
			// Deployed last, so waitNode ends up holding the node of this template's Wait
			// activity.
			deployWaitingActivity(deployer, "WaitForFile", waiting);
		}
		finally
		{
			// Closed before the event-enabled platform is started on the same dataDir.
			deployer.close();
		}

		Map<String, Object> overlay = new LinkedHashMap<String, Object>();
		// Each entry has three slash-separated parts; the middle part is the prefix of the
		// per-source keys set below.
		overlay.put("EventManager.Sources", "FileEvent/FileSource/inbox, MailEvent/MailSource/pop, MailEvent/ImapSource/imap, DBEvent/DBSource/orders");
		overlay.put("FileSource.SearchDirectoryPath", inbox.toString());
		// A regular expression: order-7.txt matches, notes.md does not and stays in the inbox, as
		// the first file test asserts.
		overlay.put("FileSource.FilenameFilter", ".*[.]txt");
		overlay.put("FileSource.PollTime", "300");
		overlay.put("FileInstanceStart.ProcessType", "FileOrder");
		// With MoveFile set, a handled file goes to TargetFolder, and the instance's File element
		// holds its URI there rather than in the inbox.
		overlay.put("FileInstanceStart.MoveFile", "true");
		overlay.put("FileInstanceStart.TargetFolder", done.toString());
		mailSource(overlay, "MailSource", "pop3", mailServer.getPop3().getPort(), "pop");
		// Only the directory is set for this activity source; filter and poll time come from each
		// waiting activity's own configuration.
		overlay.put("FileActivitySource.SearchDirectoryPath", folders.toString());
		// Lists the two activity sources besides the four instance-starting ones; only
		// FileActivitySource gets further keys in this overlay.
		overlay.put("Instances.EventSource", "FileSource, MailSource, ImapSource, DBSource, FileActivitySource, MailActivitySource");
		// ImapSource is only a name of this configuration, so its implementation class is set
		// explicitly; MailSource gets no such key here.
		overlay.put("ImapSource.Implementation", "de.bellero.adept2.core.eventmanager.mailevents.MailEventSource");
		mailSource(overlay, "ImapSource", "imap", mailServer.getImap().getPort(), "imap");
		overlay.put("MailInstanceStart.ProcessType", "MailOrder");
		// The DBSource URL has no create=true; the database already exists from the connection
		// opened above.
		overlay.put("DBSource.JdbcConnectionURL", SHARED_DB);
		overlay.put("DBSource.Statement", "SELECT * FROM ORDERS WHERE STATE = 'NEW'");
		overlay.put("DBSource.PollTime", "300");
		overlay.put("DBInstanceStart.ProcessType", "DBOrder");
		// With input parameters not ignored, a row whose CUSTOMER is NULL leaves the mandatory
		// parameter empty and starts no instance, which the database test relies on.
		overlay.put("DBInstanceStart.IgnoreInputParameter", "false");
		overlay.put("DBInstanceStart.DBOrder.InputParameter.CUSTOMER.ColumnName", "CUSTOMER");
		// Handled rows are updated to STATE = 'DONE', so the statement above no longer selects
		// them and a row starts one instance.
		overlay.put("DBInstanceStart.MarkHandledRows", "Update");
		overlay.put("DBInstanceStart.UpdateRow.STATE", "DONE");
		// The second platform, started with the overlay; the tests use only this one.
		server = TestPlatform.startServer(dataDir, overlay);
	}

	/**
	 * Writes the six connection keys under the prefix name; the password must equal the one given
	 * to setUser for that login.
	 */
	static void mailSource(Map<String, Object> overlay, String name, String protocol, int port, String user)
	{
		overlay.put(name + ".Protocol", protocol);
		overlay.put(name + ".Host", "127.0.0.1");
		overlay.put(name + ".Port", Integer.toString(port));
		overlay.put(name + ".UserName", user);
		overlay.put(name + ".Password", "secret");
		overlay.put(name + ".PollTime", "300");
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Null when setup failed before the server started; the server is closed before the mail
		// server and the connection its sources poll go away.
		if (null != server)
			server.close();
		mailServer.stop();
		sharedDb.close();
	}

	/**
	 * Deploys a template of the process type (start node to end node) whose start node writes the data elements (pairs
	 * of name and type), i.e. with these mandatory input parameters; the event manager's agent may start it.
	 */
	static void deploy(TestPlatform platform, String processType, Object... inputs)
	{
		// inputs must alternate name and type: an odd count ends in ArrayIndexOutOfBoundsException
		// at inputs[i + 1], a misplaced type in ClassCastException.
		InstanceTestTemplates t = InstanceTestTemplates.template(platform.getClientService(), platform.getSession(), processType);
		for (int i = 0; i < inputs.length; i += 2)
			t.data("start", (String) inputs[i], (AdeptDataType) inputs[i + 1], AccessType.WRITE);
		// Stored under the process type for awaitInstances and the tests.
		templates.put(processType, t.deploy(InstanceTestTemplates.SYSTEM_RULE));
		// Keys are processType.name, e.g. DBOrder.CUSTOMER, the form value builds when it looks an
		// element up.
		for (int i = 0; i < inputs.length; i += 2)
			dataElements.put(processType + "." + inputs[i], t.dataElementID((String) inputs[i]));
	}

	/**
	 * Deploys a template of the process type with an activity of the system agent that waits for a file
	 * (<code>*.csv</code> in the folder, without one in that of the source service) and writes its name.
	 */
	static void deployWaitingActivity(TestPlatform platform, String processType, Path folder)
	{
		ProcessModelFactory pmf = platform.getClientService().getProcessModelFactory();
		// Map.of is immutable, so the entries are copied into a HashMap to allow the optional put
		// of the folder below.
		Map<String, String> conf = new HashMap<String, String>(Map.of("EventTypeID", "FileActivityEvent", "SourceTypeID",
				"FileActivitySource", "FilenameFilter", ".*[.]csv", "PollTime", "300"));
		if (null != folder)
			conf.put("SearchDirectoryPath", folder.toString());
		// The parameter the activity writes; the Wait node maps it to the Filename data element.
		ProcessModelParameter filename = pmf.createProcessModelParameter("Filename", null, AdeptDataType.STRING, null,
				ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, false, null, null, null, null);
		// The activity carries conf in its DefaultActivityConfiguration, which ties it to
		// FileActivityEvent and FileActivitySource of the overlay.
		Activity wait = pmf.createActivity(UUID.randomUUID(), "de.bellero.events.FileEvent", null, null, "Wait for a file", null, null, null,
				ClassLoaderUsage.PLATFORM, null, "NullContext", new ExecutionControlProperties(true, false, false), false, false, null, null,
				new DefaultActivityConfiguration(conf, null, null, null, null), null, ParameterChangePolicy.NO_CHANGES, Set.of(),
				Set.of(filename), null, null);
		InstanceTestTemplates t = InstanceTestTemplates.template(platform.getClientService(), platform.getSession(), processType)
				.activity("Wait", InstanceTestTemplates.SYSTEM_RULE, wait).data("Wait", "Filename", AdeptDataType.STRING, AccessType.WRITE);
		templates.put(processType, t.deploy(InstanceTestTemplates.SYSTEM_RULE));
		dataElements.put(processType + ".Filename", t.dataElementID("Filename"));
		// Overwritten by each call, so after start it holds the node of the last template
		// deployed, WaitForFile.
		waitNode = t.activityIDs().get(0);
	}

	/**
	 * Waits until the template has the number of instances, all finished (an instance is listed before its input data is
	 * stored).
	 */
	static Set<UUID> awaitInstances(String processType, int count)
	{
		// Polls until the supplier returns a non-null set: at least count instances, each with
		// status IE_FINISHED, so their input data is stored when the tests read it.
		InstanceManager im = server.getClientService().getProcessManager().getInstanceManager();
		Set<UUID> ret = InstanceTestTemplates.await(() -> {
			Set<UUID> all = im.getAllInstanceIDsOf(server.getSession(), templates.get(processType), true);
			// With count 0 the empty set passes both conditions and is returned at once; for count
			// 1 a second finished instance makes the assertion below fail instead of waiting.
			return all.size() >= count && all.stream().allMatch(i -> InstanceExecutionStatus.IE_FINISHED == im
					.getInstanceStatus(server.getSession(), i).getExecutionStatus()) ? all : null;
		});
		assertEquals(count, ret.size(), processType);
		return ret;
	}

	/**
	 * @return the value of a data element of an instance of the process type
	 */
	static Object value(String processType, UUID instanceID, String dataElement) throws Exception
	{
		// Throws NullPointerException on unboxing when the "processType.name" key was never
		// deployed.
		ProcessUnawareAccess data = server.getService("DataManager", DataManager.class).getProcessUnawareAccess();
		int id = dataElements.get(processType + "." + dataElement);
		// File is the only element stored as a URI; every other element is read as a string.
		if ("File".equals(dataElement))
			return data.retrieveLatestURIValue(server.getSession(), instanceID, id);
		return data.retrieveLatestStringValue(server.getSession(), instanceID, id);
	}

	@Test
	void aFileDroppedIntoTheFolderStartsAnInstanceWithItsData() throws Exception
	{
		Files.writeString(inbox.resolve("order-7.txt"), "Order 7");
		// Does not match the filter; it is the only file the inbox should keep.
		Files.writeString(inbox.resolve("notes.md"), "not an order");

		// Returns only once the instance has finished, so its data can be read right away.
		UUID instance = awaitInstances("FileOrder", 1).iterator().next();
		assertEquals("order-7.txt", value("FileOrder", instance, "Filename"));
		// The URI of the moved file in done, not of its former place in the inbox.
		assertEquals(done.resolve("order-7.txt").toUri(), value("FileOrder", instance, "File"));
		assertEquals("Order 7", Files.readString(done.resolve("order-7.txt")));
		// order-7.txt has left the inbox; notes.md stays since the filter rejects it.
		assertEquals(Set.of("notes.md"), Files.list(inbox).map(p -> p.getFileName().toString()).collect(Collectors.toSet()));
	}

	@Test
	void aFileIsNotMovedOverAFileOfTheSameNameInTheTargetFolder() throws Exception
	{
		// A file of the same name is placed in done before the inbox gets one.
		Files.writeString(done.resolve("order-5.txt"), "Order 5");
		Path again = Files.writeString(inbox.resolve("order-5.txt"), "Order 5 again");
		// Waits over several polls of the file source so a move would have happened.
		Thread.sleep(1500);
		assertEquals("Order 5", Files.readString(done.resolve("order-5.txt")));
		// True only if the file is still in the inbox; deleting it leaves notes.md alone there for
		// the first file test.
		assertTrue(Files.deleteIfExists(again));
	}

	@Test
	void mailsInPop3AndImapMailboxesStartOneInstanceEach() throws Exception
	{
		// One mail per mailbox; each source must start its own MailOrder instance.
		popUser.deliver(GreenMailUtil.newMimeMessage(
				"From: shop@localhost\r\nTo: pop@localhost\r\nSubject: Order 8\r\n\r\nTwo chairs.\r\n"));
		imapUser.deliver(GreenMailUtil.newMimeMessage(
				"From: shop@localhost\r\nTo: imap@localhost\r\nSubject: Order 9\r\n\r\nOne table.\r\n"));

		Set<String> subjects = new HashSet<String>();
		for (UUID instance : awaitInstances("MailOrder", 2))
		{
			subjects.add((String) value("MailOrder", instance, "Subject"));
			String body = (String) value("MailOrder", instance, "Body");
			// Checked with startsWith because the stored body can carry the message's trailing
			// line break.
			assertTrue(body.startsWith("Two chairs.") || body.startsWith("One table."), body);
		}
		assertEquals(Set.of("Order 8", "Order 9"), subjects);
		// the handled mails are deleted from the mailboxes, so later polls start no further instances
		InstanceTestTemplates.await(() -> 0 == mailServer.getReceivedMessages().length ? Boolean.TRUE : null);
		// Called again after the mailboxes are empty; it fails if a third MailOrder instance
		// exists by then.
		awaitInstances("MailOrder", 2);
	}

	@Test
	void aRowInTheSharedTableStartsAnInstanceAndARowThatCannotWaitsForItsCorrection() throws Exception
	{
		try (Statement stmt = sharedDb.createStatement())
		{
			// no customer: the mandatory input parameter stays empty, the row is not marked
			stmt.executeUpdate("INSERT INTO ORDERS VALUES (1, NULL, 'NEW')");
			// Spans several polls of DBSource, so a start from the row would already be visible.
			Thread.sleep(1500);
			// With count 0 awaitInstances returns the empty set at once, so this asserts that none
			// has started.
			assertEquals(Set.of(), awaitInstances("DBOrder", 0));
			// The row was not marked, so the statement still selects it on later polls.
			assertEquals("NEW", state(stmt, 1));

			// Now the mandatory parameter gets a value and the next poll starts the instance.
			stmt.executeUpdate("UPDATE ORDERS SET CUSTOMER = 'Miller' WHERE ID = 1");
			UUID instance = awaitInstances("DBOrder", 1).iterator().next();
			assertEquals("Miller", value("DBOrder", instance, "CUSTOMER"));
			// Marked handled, so the row starts no further instance.
			assertEquals("DONE", state(stmt, 1));
		}
	}

	static String state(Statement stmt, int id) throws Exception
	{
		// Selects by the integer ID; assertTrue fails the test when no row has it.
		try (ResultSet rs = stmt.executeQuery("SELECT STATE FROM ORDERS WHERE ID = " + id))
		{
			assertTrue(rs.next());
			return rs.getString(1);
		}
	}

	@Test
	void anActivityWaitingForAFileIsFinishedWhenTheFileComes() throws Exception
	{
		SessionToken session = server.getSession();
		AdministrationService service = server.getClientService();
		// No execution context, which the template allows since it has no mandatory input.
		UUID instanceID = service.getExecutionManager().getInstanceControl().createAndStartInstance(session, templates.get("WaitForFile"),
				null);
		// the event manager takes up the activity and waits
		InstanceTestTemplates.await(() -> NodeState.NS_RUNNING == service.getProcessManager().getInstanceManager()
				.getInstance(session, instanceID).getNodeState(waitNode) ? instanceID : null);
		assertEquals(InstanceExecutionStatus.IE_RUNNING,
				service.getProcessManager().getInstanceManager().getInstanceStatus(session, instanceID).getExecutionStatus());

		// A .csv name in the activity's own folder matches its filter; the activity writes the
		// name to Filename.
		Files.writeString(waiting.resolve("delivery.csv"), "4 chairs");
		InstanceTestTemplates.awaitStatus(service, session, instanceID, InstanceExecutionStatus.IE_FINISHED);
		assertEquals("delivery.csv", server.getService("DataManager", DataManager.class).getProcessUnawareAccess()
				.retrieveLatestStringValue(session, instanceID, dataElements.get("WaitForFile.Filename")));
	}

	@Test
	void anActivityWithoutAFolderOfItsOwnWaitsInTheFolderOfTheSourceService() throws Exception
	{
		SessionToken session = server.getSession();
		AdministrationService service = server.getClientService();
		UUID instanceID = service.getExecutionManager().getInstanceControl().createAndStartInstance(session,
				templates.get("WaitInServiceFolder"), null);
		// Written directly into folders, the directory of FileActivitySource, because this
		// activity's configuration names no folder.
		Files.writeString(folders.resolve("invoice.csv"), "2 tables");
		InstanceTestTemplates.awaitStatus(service, session, instanceID, InstanceExecutionStatus.IE_FINISHED);
		// Read through value, under the key WaitInServiceFolder.Filename stored at deployment.
		assertEquals("invoice.csv", value("WaitInServiceFolder", instanceID, "Filename"));
	}
}
