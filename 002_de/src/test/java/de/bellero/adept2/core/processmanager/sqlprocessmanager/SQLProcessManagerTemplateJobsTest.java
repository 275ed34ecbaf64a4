/*
 * Starts one TestPlatform shared by all tests and drives the TemplateManager and InstanceManager
 * of its ProcessManager service. deploy reads a template resource, replaces the fixed ID in its
 * XML with a fresh positive UUID and stores it with a default status, so each test works on a
 * template of its own although all share one database. The tests cover listing, reading and filter
 * search, the check report that keeps a faulty template out, status changes under the status lock,
 * and archiving, refused until the template is no longer instantiable and its instance no longer
 * running.
 */
package de.bellero.adept2.core.processmanager.sqlprocessmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.filter.defaultimplementation.TrueFilter;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.locking.ReleaseLockException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The template jobs of the SQL process manager (Derby) on a server started behind the licence check: deploy from XML
 * with the checks, list, read, find, status and archive.
 */
class SQLProcessManagerTemplateJobsTest
{
	/** The template of the test data (start and end node, process type "Order"). */
	static final String		VALID		= "/de/bellero/adept2/core/processmanager/valid.template";
	/** The same with a data element no node uses. */
	static final String		INVALID		= "/de/bellero/adept2/core/processmanager/unused-data-element.template";
	/** The ID of both templates in the test data. */
	static final String		DATA_ID		= "2b0f5f3e-41d1-4c37-9a3c-5b7d1c0a9e01";

	@TempDir
	static Path				dataDir;
	static TestPlatform		server;
	/**
	 * One session, taken once at start, serves every test.
	 */
	static SessionToken		session;
	static ProcessManager	pm;
	static TemplateManager	tm;

	@BeforeAll
	static void startServer() throws Exception
	{
		server = TestPlatform.startServer(dataDir);
		session = server.getSession();
		pm = server.getService("ProcessManager", ProcessManager.class);
		tm = pm.getTemplateManager();
	}

	@AfterAll
	static void stopServer()
	{
		if (null != server)
			server.close();
	}

	/**
	 * Reads a template of the test data through the model's XML import, with a fresh ID.
	 */
	static Template importTemplate(String resource, UUID id) throws Exception
	{
		// The resource is read whole as UTF-8 text so the ID can be replaced textually before
		// parsing.
		String xml = new String(SQLProcessManagerTemplateJobsTest.class.getResourceAsStream(resource).readAllBytes(), StandardCharsets.UTF_8);
		// Both resources carry DATA_ID, so replacing every occurrence gives the template the new
		// ID wherever the XML refers to it; without this, each deploy would store the same ID
		// again.
		xml = xml.replace(DATA_ID, id.toString());
		ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(server.getClientService().getProcessModelFactory());
		return xmlImport.getTemplateFromStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	static UUID deploy(String resource) throws Exception
	{
		// A new ID per call keeps repeated deploys of VALID in different tests apart.
		UUID id = UUIDTools.createPositiveUUID();
		Template t = importTemplate(resource, id);
		// The default status is created for the same ID as the template, with Locale.ROOT as the
		// only locale passed.
		CheckReport report = tm.storeNewTemplate(session, t, server.getClientService().getProcessModelFactory().createDefaultTemplateStatus(id),
				new Locale[] { Locale.ROOT });
		// Warnings pass; only a FAILURE result fails the test, and the summary is built only if
		// the assertion fails.
		assertNotEquals(ResultType.FAILURE, report.getCheckResult(), report::getReportSummary);
		return id;
	}

	@Test
	void deployedTemplateIsListedReadAndFound() throws Exception
	{
		UUID id = deploy(VALID);

		assertTrue(tm.getAllTemplateIDs(session).contains(id));
		// The reference carries the process type, so the listing alone shows the template belongs
		// to Order.
		assertTrue(tm.getAllTemplateReferences(session).stream().anyMatch(r -> r.getID().equals(id) && "Order".equals(r.getProcessType())));
		Template t = tm.getTemplate(session, id);
		assertEquals("Order handling", t.getName());
		assertEquals(2, t.getNodes().size());

		FilterFactory ff = server.getClientService().getFilterFactory();
		// the SQL shortcut (process type) and the filter on the object model (name)
		assertTrue(tm.findTemplates(session, ff.createComparisonFilter(ff.createAttributeFactory(Template.class).selectAttribute("getProcessType"),
				ComparisonOperator.EQUALS, "Order"), null).stream().map(TemplateReference::getID).anyMatch(id::equals));
		assertTrue(tm.findTemplates(session, ff.createComparisonFilter(ff.createAttributeFactory(Template.class).selectAttribute("getName"),
				ComparisonOperator.EQUALS, "Order handling"), null).stream().map(TemplateReference::getID).anyMatch(id::equals));
		// An unknown process type must find nothing at all.
		assertTrue(tm.findTemplates(session, ff.createComparisonFilter(ff.createAttributeFactory(Template.class).selectAttribute("getProcessType"),
				ComparisonOperator.EQUALS, "Unknown"), null).isEmpty());
	}

	@Test
	void instancesAreFoundByAConstantFilterAndByNamesComparedWithNull() throws Exception
	{
		UUID id = deploy(VALID);
		InstanceManager im = pm.getInstanceManager();
		// The instance gets the name named, which the filters below compare with null.
		UUID instanceID = im.createInstanceOf(session, id, "named", QualifiedAgent.create(-1, "supervisor", -1, "supervisor"),
				System.currentTimeMillis()).getID();
		im.unlockExecutableInstance(session, instanceID);
		FilterFactory ff = server.getClientService().getFilterFactory();
		Attribute name = ff.createAttributeFactory(Instance.class).selectAttribute("getName");
		UUID[] ids = { id };
		// The result maps each template ID to its instance IDs, so get(id) picks this template's
		// set: TrueFilter AND name not equal to null matches the named instance, while LIKE null
		// matches none.
		assertEquals(Set.of(instanceID), im.findInstanceIDsOf(session, ids, false,
				ff.createAndFilter(new TrueFilter(), ff.createComparisonFilter(name, ComparisonOperator.NOTEQUALS, null)), null).get(id));
		assertEquals(Set.of(), im.findInstanceIDsOf(session, ids, false, ff.createComparisonFilter(name, ComparisonOperator.LIKE, null), null).get(id));
	}

	@Test
	void invalidTemplateIsRefusedWithItsReport() throws Exception
	{
		// The ID is made here rather than through deploy, because deploy asserts the store does
		// not fail.
		UUID id = UUIDTools.createPositiveUUID();
		CheckReport report = tm.storeNewTemplate(session, importTemplate(INVALID, id),
				server.getClientService().getProcessModelFactory().createDefaultTemplateStatus(id), new Locale[] { Locale.ROOT });

		assertEquals(ResultType.FAILURE, report.getCheckResult());
		// The failure must come from the check with ID Unused Data Element Check, matching what
		// the resource contains.
		assertTrue(report.getReportEntries().stream().anyMatch(e -> ResultType.FAILURE == e.getReportEntryType()
				&& "Unused Data Element Check".equals(e.getCheckID())), report::getReportSummary);
		// A refused template is not stored at all.
		assertFalse(tm.getAllTemplateIDs(session).contains(id));
	}

	@Test
	void statusIsSetUnderItsLockAndRead() throws Exception
	{
		UUID id = deploy(VALID);
		TemplateStatus status = tm.getTemplateStatus(session, id);
		// A freshly deployed template with the default status is released, instantiable and not
		// outdated.
		assertEquals(TemplateBuildtimeState.RELEASED, status.getBuildtimeState());
		assertTrue(status.isInstantiable(false));
		assertFalse(status.isOutdated(false));

		// The status is fetched with its lock so it can be written; setTemplateStatus comes before
		// unlockTemplateStatus, since after the unlock a write is refused, as the last assertion
		// shows.
		TemplateStatus locked = tm.getAndLockTemplateStatus(session, id);
		locked.setInstantiable(false, false, "replaced");
		locked.setOutdated(true, false, "replaced");
		tm.setTemplateStatus(session, locked);
		tm.unlockTemplateStatus(session, id);

		TemplateStatus read = tm.getTemplateStatus(session, id);
		assertFalse(read.isInstantiable(false));
		assertTrue(read.isOutdated(false));
		// The comment passed with the outdated flag is kept and read back.
		assertEquals("replaced", read.getOutdatedComment(false));
		// without the lock the status stays as it is
		assertThrows(ReleaseLockException.class, () -> tm.setTemplateStatus(session, read));
	}

	@Test
	void archiveIsRefusedWhileTheTemplateIsInstantiableOrHasRunningInstances() throws Exception
	{
		UUID id = deploy(VALID);
		// Right after deployment the template is still instantiable, so archiving fails on the
		// template's state.
		assertThrows(InvalidTemplateStateException.class, () -> tm.archiveTemplate(session, id));

		InstanceManager im = pm.getInstanceManager();
		UUID instanceID = im.createInstanceOf(session, id, "running", QualifiedAgent.create(-1, "supervisor", -1, "supervisor"),
				System.currentTimeMillis()).getID();
		im.unlockExecutableInstance(session, instanceID);
		TemplateStatus status = tm.getAndLockTemplateStatus(session, id);
		// Both flag values are cleared, so the template is neither instantiable nor current for
		// either; only then does the refusal become an instance-state one, caused by the running
		// instance.
		for (boolean subprocess : new boolean[] { false, true })
		{
			status.setInstantiable(false, subprocess, "archive");
			status.setOutdated(true, subprocess, "archive");
		}
		tm.setTemplateStatus(session, status);
		tm.unlockTemplateStatus(session, id);
		assertThrows(InvalidInstanceStateException.class, () -> tm.archiveTemplate(session, id));
		// The refused archive leaves the template in place.
		assertTrue(tm.getAllTemplateIDs(session).contains(id));

		// The instance is locked for execution to set its status and unlocked afterwards; once
		// aborted it no longer blocks archiving.
		im.getAndLockInstanceForExecution(session, instanceID);
		im.setExecutionStatus(session, instanceID, InstanceExecutionStatus.IE_ABORTED, "aborted");
		im.unlockExecutableInstance(session, instanceID);
		// archiveTemplate returns a pair whose second part is keyed by the template's instance
		// IDs, here only the aborted instance; afterwards both are gone, and getInstance refuses
		// the ID with IllegalArgumentException.
		assertEquals(instanceID, tm.archiveTemplate(session, id).getSecond().keySet().iterator().next());
		assertFalse(tm.getAllTemplateIDs(session).contains(id));
		assertThrows(IllegalArgumentException.class, () -> im.getInstance(session, instanceID));
	}
}
