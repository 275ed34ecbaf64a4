/*
 * Integration test built around one server and a clerk agent created in setup: an org position
 * named Clerk, an agent occupying it, and that agent's session logged on at the runtime service
 * and at the worklist manager with a pull client worklist. Each test deploys a template whose
 * activities name the Clerk position, starts instances as admin, waits for their items with
 * awaitItem and works them as the clerk's client does, through start and the runtime environment's
 * applicationClosed or applicationSuspended calls. items refreshes the client worklist from the
 * worklist manager's updates on every call and keeps only the items of one instance, since all
 * tests share the server, sessions and worklist. History, data and node states are then checked
 * through the admin session.
 */
package de.bellero.adept2.core.executionmanager;

import static de.bellero.adept2.core.executionmanager.InstanceTestTemplates.in;
import static de.bellero.adept2.core.executionmanager.InstanceTestTemplates.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.adept2.core.orgmodelmanager.ModelChangeOperations;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The instance jobs through the services of a platform started behind the licence check: an instance is created and
 * started, its activities go to the worklist of the clerk jdoe (the only agent at the org position the staff assignment
 * names), who works them through the runtime service (an external client: it reads the input data, writes the output
 * data and closes the application), until the instance finishes; history and data can be read back afterwards.
 */
class InstanceJobsTest
{
	/**
	 * The staff assignment rule; it selects the org position whose name setup sets to Clerk.
	 */
	static final String				CLERK	= "OrgPosition(name='Clerk')";

	@TempDir
	static Path						dataDir;
	static TestPlatform				server;
	static AdministrationService	service;
	static SessionToken				admin;
	static ClientSessionFactory		jdoe;
	/** the session of the clerk's client (an execution session at the runtime service belongs to the session that started it) */
	static SessionToken				clerk;
	/**
	 * The agent's ID and the ID of the Clerk position; both are used by the completed-steps query.
	 */
	static long						jdoeID, clerkID;
	static RuntimeService			runtimeService;
	static WorklistUpdateManager	updates;
	static ClientWorklist			worklist;

	@BeforeAll
	static void startServerWithAClerk() throws Exception
	{
		server = TestPlatform.startServer(dataDir);
		service = server.getClientService();
		admin = server.getSession();
		ModelChangeOperations chop = service.getOrgModelManager().getModelChangeOperations();
		Entity position = new Entity(EntityType.ORG_POSITION);
		position.setString("name", "Clerk");
		// Returns the entity ID, used for the occupation relation and for authenticating in that
		// position.
		clerkID = chop.createEntity(admin, position);
		jdoeID = chop.createAgent(admin, "jdoe", "s3cret");
		chop.addRelation(admin, RelationType.ORG_POSITION_OCCUPATION, clerkID, jdoeID);

		// the client of the clerk: logged on at the worklist manager and the runtime service
		jdoe = service.getAuthentication().authenticate("jdoe", clerkID, "s3cret");
		clerk = jdoe.getSessionToken();
		runtimeService = server.getService("RuntimeService", RuntimeService.class);
		// Logged on with the token and its factory; execution sessions at the runtime service then
		// belong to this session.
		runtimeService.logon(clerk, jdoe);
		WorklistManager wlm = server.getService("WorklistManager", WorklistManager.class);
		// Returns the ID of the worklist the client worklist below is created for.
		UUID worklistID = wlm.logon(clerk);
		updates = wlm.getWorklistUpdateManager();
		// A pull configuration: the client worklist changes only when items applies the fetched
		// updates.
		worklist = updates.createClientWorklist(clerk, worklistID, service.getWorklistModelFactory().createPullWorklistConfiguration(null),
				false);
	}

	@AfterAll
	static void stopServer()
	{
		// Null when setup failed before the server started.
		if (null != server)
			server.close();
	}

	@Test
	void theClerkWorksTheItemsOfAnInstanceWithInputDataToItsEnd() throws Exception
	{
		// Approve reads Amount and writes Decision; Archive reads Decision, so the second item
		// sees the first item's output.
		InstanceTestTemplates order = InstanceTestTemplates.template(service, admin, "Order")
				.form("Approve", CLERK, in("Amount", AdeptDataType.INTEGER), out("Decision", AdeptDataType.STRING))
				.form("Archive", CLERK, in("Decision", AdeptDataType.STRING)).data("start", "Amount", AdeptDataType.INTEGER, AccessType.WRITE);
		UUID templateID = order.deploy();
		InstanceDataContainer input = instanceControl().createInstanceDataContainer(admin, templateID);
		input.setInteger("Amount", 4711);
		// The execution context carries the input container, which fills the mandatory Amount
		// written by the start node.
		UUID instanceID = instanceControl().createAndStartInstance(admin, templateID,
				service.getExecutionFactory().getExecutionContext(null, input, null, null, null), null, null);

		EBPInstanceReference approveItem = awaitItem(instanceID, "Approve");
		SimpleSessionContext approve = start(approveItem);
		assertEquals(4711, approve.getDataContext().retrieveIntegerParameterValue("Amount"));
		approve.getDataContext().storeStringParameterValue("Decision", "approved");
		// Closing with the data context stores Decision and finishes the Approve node.
		runtimeService.getRuntimeEnvironment().applicationClosed(clerk, approve.getSessionID(), approve.getDataContext());

		SimpleSessionContext archive = start(awaitItem(instanceID, "Archive"));
		// Awaiting Archive means Approve is finished, so only the Archive item is left for this
		// instance.
		assertEquals(List.of("Archive"), titles(instanceID), "the finished item has left the worklist");
		assertEquals("approved", archive.getDataContext().retrieveStringParameterValue("Decision"));
		runtimeService.getRuntimeEnvironment().applicationClosed(clerk, archive.getSessionID(), archive.getDataContext());

		InstanceTestTemplates.awaitStatus(service, admin, instanceID, InstanceExecutionStatus.IE_FINISHED);
		assertEquals(List.of(), titles(instanceID));
		// the data manager keeps the data, the history the steps
		assertEquals("approved", server.getService("DataManager", DataManager.class).getProcessUnawareAccess().retrieveLatestStringValue(admin, instanceID,
				order.dataElementID("Decision")));
		// The instance's log ID is what the execution history is read by.
		UUID logID = service.getProcessManager().getInstanceManager().getInstance(admin, instanceID).getLogID();
		List<ExecutionHistoryEntry> history = service.getExecutionHistory().readInstanceHistory(admin, logID, 0, true, 100, true, Locale.ROOT);
		// only the start and the finish of a node carry its name
		List<StateChange> approveSteps = history.stream().filter(e -> Integer.valueOf(approveItem.getNodeID()).equals(e.getNodeID()))
				.map(ExecutionHistoryEntry::getStateChange)
				.collect(Collectors.toList());
		// Exactly these three state changes for the Approve node, in this order.
		assertEquals(List.of(StateChange.NODE_ACTIVATED, StateChange.NODE_STARTED, StateChange.NODE_FINISHED), approveSteps);
		assertEquals(StateChange.INSTANCE_STARTED, history.get(0).getStateChange());
		assertEquals(StateChange.INSTANCE_FINISHED, history.get(history.size() - 1).getStateChange());
		// At least one node finish records the clerk agent's ID.
		assertTrue(history.stream().anyMatch(e -> StateChange.NODE_FINISHED == e.getStateChange() && Long.valueOf(jdoeID).equals(e.getAgentID())));
	}

	@Test
	void startsAreRefusedAsTheCodeRefusesThem() throws Exception
	{
		UUID withInput = InstanceTestTemplates.template(service, admin, "NeedsInput").form("Task", CLERK, in("Amount", AdeptDataType.INTEGER))
				.data("start", "Amount", AdeptDataType.INTEGER, AccessType.WRITE).deploy();
		// The template has a mandatory input and no container is given.
		assertThrows(InvalidDataContainerException.class, () -> instanceControl().createAndStartInstance(admin, withInput, null));

		// Deployed with TemplateUsage.NO_SUBPROCESS, which makes the start fail with
		// InvalidTemplateStateException.
		UUID notInstantiable = InstanceTestTemplates.template(service, admin, "NotInstantiable").activity("Task", CLERK).deploy(false,
				TemplateUsage.NO_SUBPROCESS);
		assertThrows(InvalidTemplateStateException.class, () -> instanceControl().createAndStartInstance(admin, notInstantiable, null));

		// the starter rule of the template names the system agent only
		UUID simple = InstanceTestTemplates.template(service, admin, "StarterRule").activity("Task", CLERK).deploy();
		// The clerk session may not start instances, while admin starts the same template in other
		// tests.
		assertThrows(ServiceAccessControlException.class, () -> instanceControl().createAndStartInstance(clerk, simple, null));
	}

	@Test
	void aSuspendedItemIsResumedAndAnAbortedInstanceLeavesTheWorklist() throws Exception
	{
		UUID templateID = InstanceTestTemplates.template(service, admin, "Suspendable").activity("Task", CLERK).deploy();
		UUID instanceID = instanceControl().createAndStartInstance(admin, templateID, null);
		EBPInstanceReference task = awaitItem(instanceID, "Task");

		SimpleSessionContext context = start(task);
		// Suspending leaves the item for resumption rather than finishing it.
		runtimeService.getRuntimeEnvironment().applicationSuspended(clerk, context.getSessionID(), context.getDataContext());
		assertEquals(NodeState.NS_SUSPENDED, nodeState(instanceID, task.getNodeID()));
		// The item is awaited again and opened through getSimpleSessionContext, which resumes the
		// suspended session instead of starting anew.
		context = runtimeService.getRemoteActivityStarting().getSimpleSessionContext(clerk, awaitItem(instanceID, "Task"), ExecutionMode.PRODUCTION);
		assertTrue(context.isResumed());
		assertEquals(NodeState.NS_RUNNING, nodeState(instanceID, task.getNodeID()));
		runtimeService.getRuntimeEnvironment().applicationClosed(clerk, context.getSessionID(), context.getDataContext());
		InstanceTestTemplates.awaitStatus(service, admin, instanceID, InstanceExecutionStatus.IE_FINISHED);

		// an instance aborted while its item waits in the worklist
		UUID aborted = instanceControl().createAndStartInstance(admin, templateID, null);
		awaitItem(aborted, "Task");
		// Aborted while the item still waits in the worklist.
		instanceControl().stopAndAbortInstance(admin, aborted, true, "given up", "test", 1L);
		assertEquals(InstanceExecutionStatus.IE_ABORTED, service.getProcessManager().getInstanceManager().getInstanceStatus(admin, aborted).getExecutionStatus());
		// Polls until the refreshed worklist has no item of the aborted instance.
		InstanceTestTemplates.await(() -> titles(aborted).isEmpty() ? Boolean.TRUE : null);
	}

	@Test
	void aWorkItemIsStartedOnlyFromTheWorklistOnceAndClosedOnlyWithItsOutputData() throws Exception
	{
		UUID templateID = InstanceTestTemplates.template(service, admin, "Rules").form("Decide", CLERK, out("Decision", AdeptDataType.STRING)).deploy();
		UUID instanceID = instanceControl().createAndStartInstance(admin, templateID, null);
		EBPInstanceReference decide = awaitItem(instanceID, "Decide");
		ExecutionManager em = service.getExecutionManager();

		// only a running activity finishes; only an agent whose worklist holds the item starts it
		assertThrows(InvalidActivityStateException.class, () -> em.getActivityTermination().activityFinished(clerk, decide, null));
		ModelChangeOperations chop = service.getOrgModelManager().getModelChangeOperations();
		Entity porter = new Entity(EntityType.ORG_POSITION);
		porter.setString("name", "Porter");
		long porterID = chop.createEntity(admin, porter);
		// A second agent in another position, outside the Clerk rule, so its worklist never holds
		// the item.
		chop.addRelation(admin, RelationType.ORG_POSITION_OCCUPATION, porterID, chop.createAgent(admin, "rsmith", "s3cret"));
		SessionToken rsmith = service.getAuthentication().authenticate("rsmith", porterID, "s3cret").getSessionToken();
		assertThrows(WrongAgentException.class, () -> em.getActivityStarting().startActivity(rsmith, decide, ExecutionMode.PRODUCTION));

		// a running item is not started again; closed without its mandatory output it fails
		SimpleSessionContext context = start(decide);
		// After start the node is running; a second start is refused.
		assertThrows(InvalidActivityStateException.class, () -> em.getActivityStarting().startActivity(clerk, decide, ExecutionMode.PRODUCTION));
		// Decision is an output of the form and was never stored before closing.
		assertThrows(ApplicationFailedException.class,
				() -> runtimeService.getRuntimeEnvironment().applicationClosed(clerk, context.getSessionID(), context.getDataContext()));
		// The failed close moves the node to NS_FAILED, which is awaited since the state may
		// change after the exception.
		InstanceTestTemplates.await(() -> NodeState.NS_FAILED == nodeState(instanceID, decide.getNodeID()) ? Boolean.TRUE : null);
	}

	@Test
	void theClerkReadsHisLastCompletedStepsOldestFirst() throws Exception
	{
		UUID templateID = InstanceTestTemplates.template(service, admin, "TwoSteps").activity("First", CLERK).activity("Second", CLERK).deploy();
		UUID instanceID = instanceControl().createAndStartInstance(admin, templateID, null);
		for (String title : List.of("First", "Second"))
		{
			SimpleSessionContext context = start(awaitItem(instanceID, title));
			runtimeService.getRuntimeEnvironment().applicationClosed(clerk, context.getSessionID(), context.getDataContext());
		}
		InstanceTestTemplates.awaitStatus(service, admin, instanceID, InstanceExecutionStatus.IE_FINISHED);
		// Limited to two entries for the clerk agent in the Clerk position; First and Second are
		// the latest because JUnit runs this class's tests one after another, and the expected
		// list is oldest first.
		List<WorkHistoryEntry> last = service.getExecutionHistory().readCompletedSteps(admin, jdoeID, clerkID, Long.MAX_VALUE, false, 2, true, Locale.ROOT);
		assertEquals(List.of("First", "Second"), last.stream().map(WorkHistoryEntry::getNodeName).collect(Collectors.toList()));
	}

	// ============================== the client's steps

	static InstanceControl instanceControl()
	{
		// Looked up anew on each call from the shared service.
		return service.getExecutionManager().getInstanceControl();
	}

	/** Starts the work item at the runtime service, as the clerk's client does. */
	static SimpleSessionContext start(EBPInstanceReference item) throws Exception
	{
		// Started as the clerk session in production mode; the returned context carries the
		// session ID and data context needed to close or suspend.
		return runtimeService.getRemoteActivityStarting().startActivity(clerk, item, ExecutionMode.PRODUCTION);
	}

	/** Brings the client worklist up to date with the updates of the worklist manager. */
	static List<ClientWorklistItem> items(UUID instanceID)
	{
		// Fetches the updates since the worklist's current revision, so each call applies only the
		// changes since the last one.
		worklist.updateWorklist(updates.getWorklistUpdates(clerk, worklist.getID(), worklist.getRevision(), null));
		// Kept to one instance, so items left by other tests on the shared worklist do not
		// interfere.
		return worklist.getWorklistItems().stream().filter(i -> instanceID.equals(((EBPInstanceReference) i.getActivityReference()).getInstanceID()))
				.collect(Collectors.toList());
	}

	static List<String> titles(UUID instanceID)
	{
		// Titles are the activity names given to the template builder, e.g. Approve or Archive.
		return items(instanceID).stream().map(ClientWorklistItem::getTitle).collect(Collectors.toList());
	}

	static EBPInstanceReference awaitItem(UUID instanceID, String title)
	{
		// Returns the first item with the title once the refreshed worklist holds it; await keeps
		// polling while the supplier yields null.
		return InstanceTestTemplates.await(() -> items(instanceID).stream().filter(i -> title.equals(i.getTitle())).map(i -> (EBPInstanceReference) i.getActivityReference())
				.findFirst().orElse(null));
	}

	static NodeState nodeState(UUID instanceID, int nodeID)
	{
		// Reads the node state from the instance as stored by the instance manager.
		return service.getProcessManager().getInstanceManager().getInstance(admin, instanceID).getNodeState(nodeID);
	}
}
