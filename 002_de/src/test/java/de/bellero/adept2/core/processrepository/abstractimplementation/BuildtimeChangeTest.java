/*
 * Creates process types in the ProcessRepository of a shared TestPlatform and builds new versions
 * of their root templates. derive clones a template as ChangeableTemplate through the factory,
 * gives it a new ID and opens its change transaction; each test then applies InsertNode,
 * InsertDataElement and InsertDataEdge, ends the transaction and hands the result to
 * createDerivedTemplate. That call either stores the version as child of the root or, when the
 * checks fail, stores nothing and says why in the report.
 */
package de.bellero.adept2.core.processrepository.abstractimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.InsertDataEdge;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Buildtime change: a template of the process repository is derived as changeable template, changed with the change
 * operations and stored as its new version.
 */
class BuildtimeChangeTest
{
	@TempDir
	static Path					dataDir;
	static TestPlatform			server;
	static SessionToken			session;
	static ProcessRepository	repository;
	static ProcessModelFactory	pmf;

	@BeforeAll
	static void startServer() throws Exception
	{
		server = TestPlatform.startServer(dataDir);
		session = server.getSession();
		repository = server.getService("ProcessRepository", ProcessRepository.class);
		pmf = server.getClientService().getProcessModelFactory();
	}

	@AfterAll
	static void stopServer()
	{
		if (null != server)
			server.close();
	}

	/**
	 * @return a changeable copy of the template with a new ID, its change transaction started
	 */
	static ChangeableTemplate derive(Template template)
	{
		// The factory switch makes cloneTemplate produce a ChangeableTemplate, which the cast
		// needs; it is switched back at once so later uses of the shared factory are unaffected.
		pmf.setCreateChangeable(true);
		ChangeableTemplate derived = (ChangeableTemplate) ProcessModelTools.cloneTemplate(template, pmf);
		pmf.setCreateChangeable(false);
		// The new ID keeps the derived version apart from the root it was cloned from.
		derived.updateID(UUIDTools.createPositiveUUID());
		// The change operations below run inside this transaction, which each test ends with
		// endTransaction before storing.
		derived.startTransaction();
		return derived;
	}

	static DataElement insertDataElement(ChangeableTemplate template)
	{
		DataElement de = pmf.createDataElement(0, "amount", AdeptDataType.INTEGER, "the amount", null, null,
				ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, null, null, null);
		// isPossible is asserted before performOperation, and the element the operation returns is
		// the one later data edges connect to.
		assertTrue(InsertDataElement.isPossible(template, de));
		return InsertDataElement.performOperation(session, template, de);
	}

	@Test
	void changedTemplateIsStoredAsNewVersion() throws Exception
	{
		// Each test creates its own process type, so the root's child list starts empty.
		UUID rootID = repository.createProcessType(session, "Invoice").getRootTemplate().getID();
		DefaultProcessTemplateManager manager = (DefaultProcessTemplateManager) repository.getTemplateManager();

		ChangeableTemplate derived = derive(manager.getTemplate(session, rootID));
		assertTrue(InsertNode.isPossible(derived, derived.getStartNode(), derived.getEndNode()));
		// writer goes between start and end and reader between writer and end, giving start,
		// writer, reader, end: the 4 nodes asserted below.
		Node writer = InsertNode.performOperation(session, derived, derived.getStartNode(), derived.getEndNode());
		Node reader = InsertNode.performOperation(session, derived, writer, derived.getEndNode());
		DataElement amount = insertDataElement(derived);
		assertTrue(InsertDataEdge.isPossible(derived, writer, amount, AccessType.WRITE));
		// One write and one read edge on amount make the 2 entries of the data edge structure; the
		// writer precedes the reader, so the read has a value.
		InsertDataEdge.performOperation(session, derived, writer, amount, AccessType.WRITE);
		InsertDataEdge.performOperation(session, derived, reader, amount, AccessType.READ);
		derived.endTransaction();

		CheckReport report = new CheckReport(URI.create("http://localhost/test"));
		// createDerivedTemplate returns whether the version was stored; the report collects the
		// check results.
		assertTrue(manager.createDerivedTemplate(session, rootID, derived, report), report::getReportSummary);

		TemplateProxy proxy = manager.getTemplateProxy(session, derived.getID());
		// The first version derived from a root gets internal version 1.1, records the root as
		// parent and is listed among the root's children.
		assertEquals("1.1", proxy.getInternalVersion());
		assertEquals(rootID, proxy.getParentTemplateID());
		assertEquals("Invoice", proxy.getProcessType());
		assertTrue(manager.getTemplateProxy(session, rootID).getChildTemplateIDs().contains(derived.getID()));
		Template stored = manager.getTemplate(session, derived.getID());
		assertEquals(4, stored.getNodes().size());
		assertEquals("amount", stored.getDataElements().iterator().next().getName());
		assertEquals(2, stored.getDataEdgeStructure().size());
	}

	@Test
	void versionFailingTheChecksIsNotStored() throws Exception
	{
		UUID rootID = repository.createProcessType(session, "Complaint").getRootTemplate().getID();
		DefaultProcessTemplateManager manager = (DefaultProcessTemplateManager) repository.getTemplateManager();

		// a node reads a data element no node writes
		ChangeableTemplate derived = derive(manager.getTemplate(session, rootID));
		// Only a reader is inserted, so amount gets a read edge but no write.
		Node reader = InsertNode.performOperation(session, derived, derived.getStartNode(), derived.getEndNode());
		InsertDataEdge.performOperation(session, derived, reader, insertDataElement(derived), AccessType.READ);
		derived.endTransaction();

		CheckReport report = new CheckReport(URI.create("http://localhost/test"));
		// Refusal means false, a FAILURE report and nothing kept: the derived ID is unknown and
		// the root still has no child.
		assertFalse(manager.createDerivedTemplate(session, rootID, derived, report));
		assertEquals(CheckReport.ResultType.FAILURE, report.getCheckResult(), report::getReportSummary);
		assertThrows(IllegalArgumentException.class, () -> manager.getTemplateProxy(session, derived.getID()));
		assertTrue(manager.getTemplateProxy(session, rootID).getChildTemplateIDs().isEmpty());
	}
}
