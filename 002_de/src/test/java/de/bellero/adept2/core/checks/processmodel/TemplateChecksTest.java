/*
 * Each test gets a new null template from the default process model factory, a change transaction
 * already opened on it, and a fresh report. Change operations insert blocks, nodes, data elements
 * and data edges, and check runs a check on the template with new NodeRelations, collecting
 * entries in the report. CHECKS combines the consistency and structure checks of one
 * DefaultProcessCheckService that all tests share. Before all tests the model factory lookup is
 * pointed at pmf, so the change operations create their nodes from the same factory as the
 * template.
 */
package de.bellero.adept2.core.checks.processmodel;

import static org.junit.jupiter.api.Assertions.*;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.changeoperations.AssignExecutableBusinessProcess;
import de.bellero.adept2.core.changeoperations.InsertDataEdge;
import de.bellero.adept2.core.changeoperations.InsertDataElement;
import de.bellero.adept2.core.changeoperations.InsertEmptyBlock;
import de.bellero.adept2.core.changeoperations.InsertEmptyBranch;
import de.bellero.adept2.core.changeoperations.InsertNode;
import de.bellero.adept2.core.processmanager.checks.NullNodeCheck;
import de.bellero.adept2.core.processmanager.checks.UnusedDataElementCheck;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.BlockType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The checks a template must pass before it is stored: the consistency and structure checks of the check service
 * pass a well-formed block and refuse unsupplied data and a broken graph, and a check reports its worst entry. Templates are built with the change operations (which
 * take new nodes from the model factory registry; a platform started later replaces the lookup).
 */
class TemplateChecksTest
{
	/**
	 * These static members are created once and shared by every test, while the template and
	 * report below are new for each test.
	 */
	static final ProcessModelFactory		pmf			= new DefaultProcessModelFactory(new BaseConfiguration());
	static final DefaultProcessCheckService	service		= new DefaultProcessCheckService(new BaseConfiguration(), null);
	static final ProcessTemplateCheck		CHECKS		= new CompositeProcessTemplateCheck(service.getConsistencyChecks(),
			service.getStructureChecks());
	/**
	 * JUnit makes a new test instance for each test, so every test starts from an empty null
	 * template of its own.
	 */
	final ChangeableTemplate			template	= (ChangeableTemplate) pmf.createNullTemplate(QualifiedAgent.create(-1, "supervisor", -1, "supervisor"));
	final Node							start		= template.getStartNode(), end = template.getEndNode();
	final CheckReport					report		= new CheckReport(URI.create("http://localhost/test"));
	{
		// This initializer runs after the field initializers above, so the template exists when
		// its transaction is opened. Tests that need a well-formed graph close the transaction
		// themselves.
		template.startTransaction();
	}

	@BeforeAll
	static void lookUpTheFactory()
	{
		// The lookup returns pmf for any user and name, cast to the requested type, and a type
		// that pmf does not implement fails with ClassCastException.
		ModelFactoryRegistry.setModelFactoryLookup(TemplateChecksTest::factory);
	}

	static <T> T factory(String user, String name, Class<T> type)
	{
		return type.cast(pmf);
	}

	DataElement dataElement(String name)
	{
		// Every element is an INTEGER with the same settings and differs only by name. The element
		// returned is the one the operation placed in the template.
		return InsertDataElement.performOperation(null, template,
				pmf.createDataElement(0, name, AdeptDataType.INTEGER, "", null, null, ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, null, null, null));
	}

	/** a broken graph is checked within its change transaction: its end would fail on the topological sorting */
	boolean check(ProcessTemplateCheck check)
	{
		return check.performCheck(template, new NodeRelations(template), report);
	}

	/** an AND block passes; in an XOR block a reader after the join may find its data element unwritten */
	@ParameterizedTest
	@EnumSource(value = BlockType.class, names = { "AND_BLOCK", "OR_BLOCK" })
	void blockWithDataWrittenOnOneBranch(BlockType type)
	{
		// The block is returned as its split and join node, and the nodes inserted below go
		// between them or after the join.
		Node[] block = InsertEmptyBlock.performOperation(null, template, start, end, type);
		DataElement x = dataElement("x");
		// Only the first branch writes x. The second branch added after it is empty, and the node
		// after the join reads x.
		InsertDataEdge.performOperation(null, template, InsertNode.performOperation(null, template, block[0], block[1]), x, AccessType.WRITE);
		InsertEmptyBranch.performOperation(null, template, block[0], block[1]);
		InsertDataEdge.performOperation(null, template, InsertNode.performOperation(null, template, block[1], end), x, AccessType.READ);
		template.endTransaction();
		// In an AND block both branches run, so the writer has run before the reader. In the OR
		// block the reader may be reached through the empty branch alone, so only
		// WriterExistsCheck fails.
		assertEquals(BlockType.AND_BLOCK == type, check(CHECKS), report::getReportSummary);
		assertEquals(BlockType.AND_BLOCK == type ? Set.of() : Set.of("WriterExistsCheck"), report.getReportEntries().stream()
				.filter(e -> ResultType.FAILURE == e.getReportEntryType()).map(CheckReport.ReportEntry::getCheckID).collect(Collectors.toSet()));
	}

	@Test
	void nodeCutOffFromItsPredecessorIsRefused()
	{
		Node a = InsertNode.performOperation(null, template, start, end);
		// Removing the control edge from the start leaves the new node without a predecessor,
		// while the transaction stays open.
		template.removeEdge(start.getID(), a.getID(), EdgeType.ET_CONTROL);
		assertFalse(check(CHECKS));
		assertTrue(report.getReportEntries().stream().anyMatch(e -> "Node type consistency check.".equals(e.getCheckID())), report::getReportSummary);
		// The report's overall result is the worst entry, so one failing check makes the whole
		// report FAILURE.
		assertEquals(ResultType.FAILURE, report.getCheckResult());
	}

	@Test
	void checkReportsItsWorstEntryAndStartsAfreshOnTheNextTemplate()
	{
		// The empty anonymous body is all that is needed to create an instance of
		// UnusedDataElementCheck here.
		ProcessTemplateCheck unused = new UnusedDataElementCheck() {};
		Node writer = InsertNode.performOperation(null, template, start, end);
		InsertDataEdge.performOperation(null, template, writer, dataElement("written"), AccessType.WRITE);
		assertTrue(check(unused));
		// A data element that is written passes, but the report still holds an INFO entry, which
		// is its worst entry.
		assertEquals(ResultType.INFO, report.getCheckResult(), report::getReportSummary);
		dataElement("unused");
		// An element that no node accesses makes the same check instance fail, and the report
		// falls to FAILURE.
		assertFalse(check(unused));
		assertEquals(ResultType.FAILURE, report.getCheckResult());
		// The same instance then passes a new empty template even with null relations and a null
		// report, so no result carries over from the previous template.
		assertTrue(unused.performCheck(pmf.createNullTemplate(null), null, null));
	}

	/** an activity on a null node fails with the message for that; a normal node without one only warns that none is assigned */
	@Test
	void nullNodeWithAnActivityFailsAndANodeWithoutOneWarns()
	{
		Node[] block = InsertEmptyBlock.performOperation(null, template, start, end, BlockType.AND_BLOCK);
		InsertNode.performOperation(null, template, block[0], block[1]);
		Activity activity = pmf.createActivity(UUID.randomUUID(), "NULL", null, null, "Split", null, null, null, ClassLoaderUsage.PLATFORM, null,
				"NullContext", new ExecutionControlProperties(true, false, false), false, false, null, null, null, null, ParameterChangePolicy.NO_CHANGES,
				Set.of(), Set.of(), null, null);
		// The activity is assigned to the split node of the block, and the node inside the block
		// is left without one.
		AssignExecutableBusinessProcess.performOperation(null, template, block[0], activity, new HashMap<>(), new HashMap<>());
		template.endTransaction();
		assertFalse(check(new NullNodeCheck()));
		// Each entry is reduced to its type and the message cut at " (", so details that differ
		// per node do not enter the comparison.
		assertEquals(Set.of("FAILURE Node with activity.", "WARNING No EBP assigned."), report.getReportEntries().stream()
				.map(e -> e.getReportEntryType() + " " + e.getMessage().replaceAll(" \\(.*", "")).collect(Collectors.toSet()), report::getReportSummary);
	}
}
