package de.bellero.adept2.core.changeoperations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The preconditions of the change operations a modelling client relies on, and what the operations leave behind.
 */
class ChangeOperationRulesTest
{
	static final ProcessModelFactory	pmf	= new DefaultProcessModelFactory(new BaseConfiguration());
	ChangeableTemplate					template;
	Node								start, end;

	@BeforeAll
	static void lookUpTheFactory()
	{
		ModelFactoryRegistry.setModelFactoryLookup(new ModelFactoryRegistry.ModelFactoryLookup()
		{
			@Override
			public <T> T getModelFactory(String user, String name, Class<T> type)
			{
				return type.cast(pmf);
			}
		});
	}

	@AfterAll
	static void dropTheFactory()
	{
		ModelFactoryRegistry.setModelFactoryLookup(null);
	}

	@BeforeEach
	void nullTemplate()
	{
		template = (ChangeableTemplate) pmf.createNullTemplate(QualifiedAgent.create(-1, "supervisor", -1, "supervisor"));
		template.startTransaction();
		start = template.getStartNode();
		end = template.getEndNode();
	}

	DataElement insertDataElement(String name)
	{
		return InsertDataElement.performOperation(null, template, pmf.createDataElement(0, name, AdeptDataType.INTEGER, "",
				null, null, ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, null, null, null));
	}

	@Test
	void deletedNodeIsCutOutAndItsNeighboursJoined()
	{
		Node a = InsertNode.performOperation(null, template, start, end);
		Node b = InsertNode.performOperation(null, template, a, end);
		DataElement amount = insertDataElement("amount");
		InsertDataEdge.performOperation(null, template, a, amount, AccessType.WRITE);
		InsertDataEdge.performOperation(null, template, b, amount, AccessType.READ);

		assertTrue(DeleteNode.isPossible(template, a));
		DeleteNode.performOperation(null, template, a, null);

		assertNull(template.getNode(a.getID()));
		assertNotNull(template.getEdge(start.getID(), b.getID(), EdgeType.ET_CONTROL));
		assertArrayEquals(new int[] { start.getID() }, template.getPredByEdgeType(b.getID(), EdgeType.ET_CONTROL));
		// the data edge of the deleted node goes with it, the other stays
		assertArrayEquals(new int[] { b.getID() }, template.getNodesForDataElement(amount.getID(), AccessType.values()));
		template.endTransaction();
	}

	@Test
	void startEndAndForeignNodesCannotBeDeleted()
	{
		Node a = InsertNode.performOperation(null, template, start, end);
		ChangeableTemplate other = (ChangeableTemplate) pmf.createNullTemplate(QualifiedAgent.create(-1, "supervisor", -1, "supervisor"));

		CheckReport report = new CheckReport(URI.create("http://localhost/test"));
		assertFalse(DeleteNode.isPossible(template, start, report));
		assertFalse(DeleteNode.isPossible(template, end));
		assertFalse(DeleteNode.isPossible(template, null));
		assertFalse(DeleteNode.isPossible(other, a));
		assertEquals(ResultType.FAILURE, report.getCheckResult());
		assertThrows(IllegalArgumentException.class, () -> DeleteNode.performOperation(null, template, start, null));
		assertNotNull(template.getEdge(start.getID(), a.getID(), EdgeType.ET_CONTROL));
	}

	@Test
	void dataElementNeedsNameTypeAndDescription()
	{
		assertFalse(InsertDataElement.isPossible(template, null));
		assertFalse(InsertDataElement.isPossible(template, pmf.createDataElement(0, null, AdeptDataType.INTEGER, "", null,
				null, ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, null, null, null)));
		assertTrue(InsertDataElement.isPossible(template, pmf.createDataElement(0, "x", AdeptDataType.STRING, "", null,
				null, ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, null, null, null)));
	}

	@Test
	void dataElementUpdateChangesOnlyTheNamedProperties()
	{
		Node a = InsertNode.performOperation(null, template, start, end);
		DataElement amount = insertDataElement("amount");
		InsertDataEdge.performOperation(null, template, a, amount, AccessType.WRITE);
		DataElement changed = pmf.createDataElement(amount.getID(), "total", AdeptDataType.FLOAT, "the total", null, null,
				ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, null, null, null);

		assertTrue(UpdateDataElement.isPossible(template, changed, DataElementProperty.NAME, DataElementProperty.TYPE));
		UpdateDataElement.performOperation(null, template, changed, DataElementProperty.NAME);
		assertEquals("total", template.getDataElement(amount.getID()).getName());
		assertEquals(AdeptDataType.INTEGER, template.getDataElement(amount.getID()).getDataType());

		// an unknown data element, and user attributes (their own operations)
		DataElement unknown = pmf.createDataElement(amount.getID() + 100, "x", AdeptDataType.FLOAT, "", null, null,
				ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, null, null, null);
		assertFalse(UpdateDataElement.isPossible(template, unknown, DataElementProperty.NAME));
		assertThrows(IllegalArgumentException.class,
				() -> UpdateDataElement.isPossible(template, changed, DataElementProperty.USER_ATTRIBUTE));
	}

	@Test
	void systemParameterIsAddedOnceAndRemovedByName()
	{
		Node a = InsertNode.performOperation(null, template, start, end);
		ProcessModelParameter param = pmf.createProcessModelParameter("agent", "", AdeptDataType.STRING, null,
				ProcessConstants.UNIVERSAL_IDENTIFIER_ID, true, false, false, null, null, null, null);

		assertFalse(AddNodeSystemParameter.isPossible(template, a.getID(), AccessType.READ, param));
		assertTrue(AddNodeSystemParameter.isPossible(template, a.getID(), AccessType.SYSTEM_READ, param));
		AddNodeSystemParameter.performOperation(null, template, a.getID(), AccessType.SYSTEM_READ, param, null);
		assertNotNull(template.getNode(a.getID()).getSystemParameter("agent", AccessType.SYSTEM_READ));
		assertFalse(AddNodeSystemParameter.isPossible(template, a.getID(), AccessType.SYSTEM_READ, param));
		assertFalse(RemoveNodeSystemParameter.isPossible(template, a.getID(), AccessType.SYSTEM_WRITE, "agent"));

		assertTrue(RemoveNodeSystemParameter.isPossible(template, a.getID(), AccessType.SYSTEM_READ, "agent"));
		RemoveNodeSystemParameter.performOperation(null, template, a.getID(), AccessType.SYSTEM_READ, "agent", null);
		assertNull(template.getNode(a.getID()).getSystemParameter("agent", AccessType.SYSTEM_READ));
		assertFalse(RemoveNodeSystemParameter.isPossible(template, a.getID() + 100, AccessType.SYSTEM_READ, "agent"));
	}
}
