/*
 * Tests start one platform for the class with EscalationHandling as a worklist manager plug-in
 * type, and with three escalation measures configured by their implementation classes. Each test
 * builds a one-activity template with InstanceTestTemplates, deploys it and starts an instance. It
 * then polls with InstanceTestTemplates.await until the expected state appears. The first two
 * tests attach EscalationData to the node and wait for it to fail through AbortProcessStepMeasure,
 * either directly or as the last level of MultiLevelEscalationHandling. The last two set an
 * individual escalation on the worklist item and wait until the worklist shows the raised priority
 * or due date.
 */
package de.bellero.adept2.core.worklistmanager.escalationmeasures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.InstanceTestTemplates;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory.StateChange;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.core.worklistmanager.escalationmeasures.multilevelescalation.MultiLevelEscalationHandling;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A work item whose escalation date passes (plug-in data <code>EscalationData</code> of its node: due half a second
 * after the activation) is escalated with the measure the worklist manager is configured with: the
 * {@link AbortProcessStepMeasure} aborts the activity, which fails.
 */
class EscalationJobTest
{
	@TempDir
	static Path						dataDir;
	static TestPlatform				server;
	static AdministrationService	service;
	static SessionToken				admin;

	@BeforeAll
	static void startServerWithAnEscalationMeasure() throws Exception
	{
		// The measure names in Instances.EscalationHandling are the IDs that plug-in data selects
		// with EscalationHandlingProcedureID, and each name is mapped to its class by a
		// .Implementation key.
		server = TestPlatform.startServer(dataDir,
				Map.of("Components.EscalationHandling", "de.bellero.adept2.core.worklistmanager.EscalationHandling", "WorklistManager.PluginTypes",
						"DistributionHandling, EscalationHandling", "Instances.EscalationHandling", "AbortProcessStepMeasure, MultiLevelEscalationHandling, PriorityIncreaseMeasure",
						"AbortProcessStepMeasure.Implementation", AbortProcessStepMeasure.class.getName(), "MultiLevelEscalationHandling.Implementation",
						MultiLevelEscalationHandling.class.getName(), "PriorityIncreaseMeasure.Implementation", PriorityIncreaseMeasure.class.getName()));
		service = server.getClientService();
		admin = server.getSession();
	}

	@AfterAll
	static void stopServer()
	{
		// The check guards against startServerWithAnEscalationMeasure failing before server was
		// assigned.
		if (null != server)
			server.close();
	}

	@Test
	void anOverdueWorkItemIsAbortedByTheConfiguredMeasure() throws Exception
	{
		// EscalationHandlingProcedureID selects the configured AbortProcessStepMeasure instance by
		// its name.
		DefaultPluginData escalation = new DefaultPluginData("EscalationData",
				Map.of("EscalationDate", "-500", "EscalationHandlingProcedureID", "AbortProcessStepMeasure"));
		InstanceTestTemplates overdue = InstanceTestTemplates.template(service, admin, "Overdue");
		overdue.activity("Late", "Agent(userName='supervisor')", overdue.nullActivity("Late"), Map.of("EscalationData", escalation));
		UUID templateID = overdue.deploy();
		// The ID of the one activity is the node whose state the test polls.
		int late = overdue.activityIDs().get(0);

		UUID instanceID = service.getExecutionManager().getInstanceControl().createAndStartInstance(admin, templateID, null);

		// await returns the first non-null value from the supplier, here the instance once its
		// node Late has failed.
		Instance instance = InstanceTestTemplates.await(() -> {
			Instance i = service.getProcessManager().getInstanceManager().getInstance(admin, instanceID);
			return NodeState.NS_FAILED == i.getNodeState(late) ? i : null;
		});
		// The history is read in the root locale, and the test takes the first entry recording a
		// node failure.
		ExecutionHistoryEntry failed = service.getExecutionHistory().readInstanceHistory(admin, instance.getLogID(), 0, true, 100, true, Locale.ROOT)
				.stream().filter(e -> StateChange.NODE_FAILED == e.getStateChange()).findFirst().orElseThrow();
		assertEquals(1400000L, failed.getErrorCode());
	}

	@Test
	void levelsDueAtTheSameTimeAllRunUpToTheLast() throws Exception
	{
		DefaultPluginData escalation = new DefaultPluginData("EscalationData",
				Map.of("EscalationDate", "-500", "EscalationHandlingProcedureID", MultiLevelEscalationHandling.ID));
		// All three levels have the same threshold and so fall due together: two priority
		// increases and then the abort. The node fails only if the handling runs every level up to
		// the last.
		DefaultPluginData levels = new DefaultPluginData(MultiLevelEscalationHandling.ID,
				Map.of("LevelData[0].Threshold", "-500", "LevelData[0].EscalationPluginData", "PriorityIncreaseMeasure", "LevelData[1].Threshold", "-500",
						"LevelData[1].EscalationPluginData", "PriorityIncreaseMeasure", "LevelData[2].Threshold", "-500",
						"LevelData[2].EscalationPluginData", "AbortProcessStepMeasure"));
		InstanceTestTemplates leveled = InstanceTestTemplates.template(service, admin, "Leveled");
		leveled.activity("Late", "Agent(userName='supervisor')", leveled.nullActivity("Late"),
				Map.of("EscalationData", escalation, MultiLevelEscalationHandling.ID, levels));
		UUID templateID = leveled.deploy();
		int late = leveled.activityIDs().get(0);

		UUID instanceID = service.getExecutionManager().getInstanceControl().createAndStartInstance(admin, templateID, null);

		// await needs a non-null value to stop, so success is returned as Boolean.TRUE.
		InstanceTestTemplates.await(() -> NodeState.NS_FAILED == service.getProcessManager().getInstanceManager().getInstance(admin, instanceID)
				.getNodeState(late) ? Boolean.TRUE : null);
	}

	/**
	 * An individual escalation on a worklist without an escalation handling gets the default one: the priority is
	 * raised by 1000 and the due date set to an hour after the escalation date.
	 */
	@Test
	void anIndividualEscalationWithoutHandlingRaisesThePriority() throws Exception
	{
		// The escalation date is a second in the past, so it is due at once. The expected due date
		// is that date plus 3600000 ms, one hour (for example, t - 1000 gives t + 3599000).
		long escalation = System.currentTimeMillis() - 1000;
		ClientWorklistItem escalated = escalateIndividually("Individual", null, escalation, null,
				i -> escalation + 3600000 == i.getDueDate());
		assertEquals(1000, escalated.getPriority());
	}

	/** an individual escalation with a handling hands it the item as its worklist sees it, whose individual priority it raises */
	@Test
	void anIndividualEscalationWithAHandlingRaisesTheIndividualPriority() throws Exception
	{
		// IncreaseBy with value 5 is expected to show as an individual priority of 5 on the item.
		DefaultPluginData increase = new DefaultPluginData("PriorityIncreaseMeasure", Map.of("Type", "IncreaseBy", "Value", "5"));
		escalateIndividually("IndividualHandling", Map.of("PriorityIncreaseMeasure", increase), System.currentTimeMillis() - 1000,
				"PriorityIncreaseMeasure", i -> 5 == i.getIndividualPriority());
	}

	/**
	 * Starts an instance of a single activity of the system agent (whose worklist the session has), gives its item the
	 * individual escalation and waits until the item on the worklist is as expected.
	 */
	static ClientWorklistItem escalateIndividually(String processType, Map<String, PluginData> pluginData, long escalation, String handling,
			Predicate<ClientWorklistItem> escalated) throws Exception
	{
		InstanceTestTemplates individual = InstanceTestTemplates.template(service, admin, processType);
		// pluginData may be null, as in the test without a handling.
		individual.activity("Due", InstanceTestTemplates.SYSTEM_RULE, individual.nullActivity("Due"), pluginData);
		UUID instanceID = service.getExecutionManager().getInstanceControl().createAndStartInstance(admin, individual.deploy(), null);
		WorklistManager wlm = server.getService("WorklistManager", WorklistManager.class);
		WorklistUpdateManager updates = wlm.getWorklistUpdateManager();
		// A pull worklist for the logged-on session is created so that the test can follow its
		// items through updates.
		ClientWorklist worklist = updates.createClientWorklist(admin, wlm.logon(admin), service.getWorklistModelFactory().createPullWorklistConfiguration(null),
				false);
		Supplier<ClientWorklistItem> item = () -> {
			// Each call first brings the worklist up to date from its current revision, then picks
			// the item whose activity reference belongs to this instance, or null while none is
			// there.
			worklist.updateWorklist(updates.getWorklistUpdates(admin, worklist.getID(), worklist.getRevision(), null));
			return worklist.getWorklistItems().stream().filter(i -> i.getActivityReference() instanceof EBPInstanceReference r && instanceID.equals(r.getInstanceID()))
					.findFirst().orElse(null);
		};
		ClientWorklistItem due = InstanceTestTemplates.await(item);
		// The individual settings take effect only once they are sent with
		// updateIndividualSettings.
		due.setIndividualEscalation(escalation, handling);
		updates.updateIndividualSettings(admin, due);
		// The refreshed item is polled until the predicate holds, and the first matching item is
		// returned.
		return InstanceTestTemplates.await(() -> {
			ClientWorklistItem i = item.get();
			return escalated.test(i) ? i : null;
		});
	}
}
