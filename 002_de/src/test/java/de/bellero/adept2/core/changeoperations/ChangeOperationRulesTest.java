/*
 * Builds an empty template from a DefaultProcessModelFactory and opens a change transaction on it;
 * JUnit creates a new instance per test method, so each test gets its own template. Before any
 * test, the model factory registry is pointed at factory(), which hands out that same factory for
 * any requested type. Tests insert nodes between the start and end nodes and data elements, then
 * check isPossible and the effect of performOperation: deleting a node joins its neighbours and
 * drops its data edges, start, end, null and foreign nodes are refused, an update changes only the
 * named properties, and a system parameter is added only once under a system access type.
 */
package de.bellero.adept2.core.changeoperations;

import static org.junit.jupiter.api.Assertions.*;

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

import java.net.URI;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The preconditions of the change operations a modelling client relies on, and what the operations leave behind. The
 * operations take new nodes and edges from the model factory registry (a platform started later replaces the lookup).
 */
class ChangeOperationRulesTest
{
	/**
	 * Shared by all tests and by factory(), so the operations create nodes and edges with the same
	 * factory that built the template.
	 */
	static final ProcessModelFactory	pmf		= new DefaultProcessModelFactory(new BaseConfiguration());
	static final QualifiedAgent			AGENT	= QualifiedAgent.create(-1, "supervisor", -1, "supervisor");
	/**
	 * An instance field, so each test works on a template of its own.
	 */
	final ChangeableTemplate			template	= (ChangeableTemplate) pmf.createNullTemplate(AGENT);
	/**
	 * Read once from the fresh template, after it is assigned in declaration order.
	 */
	final Node							start		= template.getStartNode(), end = template.getEndNode();
	{
		// This instance initializer runs after the field initializers above, so the transaction is
		// open on this template before any operation uses it.
		template.startTransaction();
	}

	@BeforeAll
	static void lookUpTheFactory()
	{
		// factory() ignores user and name and casts pmf to the requested type, so a request for a
		// type pmf does not implement fails with ClassCastException.
		ModelFactoryRegistry.setModelFactoryLookup(ChangeOperationRulesTest::factory);
	}

	static <T> T factory(String user, String name, Class<T> type)
	{
		return type.cast(pmf);
	}

	static DataElement dataElement(int id, String name, AdeptDataType type)
	{
		// The id argument lets a test build a second element with an existing ID to describe an
		// update.
		return pmf.createDataElement(id, name, type, "", null, null, ProcessConstants.UNIVERSAL_IDENTIFIER_ID, false, false, null, null, null);
	}

	@Test
	void deletedNodeIsCutOutAndItsNeighboursJoined()
	{
		// a goes between start and end, then b between a and end, giving start, a, b, end.
		Node a = InsertNode.performOperation(null, template, start, end);
		Node b = InsertNode.performOperation(null, template, a, end);
		DataElement amount = InsertDataElement.performOperation(null, template, dataElement(0, "amount", AdeptDataType.INTEGER));
		// a writes amount and b reads it, so each node has one data edge.
		InsertDataEdge.performOperation(null, template, a, amount, AccessType.WRITE);
		InsertDataEdge.performOperation(null, template, b, amount, AccessType.READ);
		assertTrue(DeleteNode.isPossible(template, a));
		DeleteNode.performOperation(null, template, a, null);
		assertNull(template.getNode(a.getID()));
		assertNotNull(template.getEdge(start.getID(), b.getID(), EdgeType.ET_CONTROL));
		// After the deletion b's only control predecessor is start.
		assertArrayEquals(new int[] { start.getID() }, template.getPredByEdgeType(b.getID(), EdgeType.ET_CONTROL));
		// the data edge of the deleted node goes with it, the other stays
		assertArrayEquals(new int[] { b.getID() }, template.getNodesForDataElement(amount.getID(), AccessType.values()));
	}

	@Test
	void startEndAndForeignNodesCannotBeDeleted()
	{
		Node a = InsertNode.performOperation(null, template, start, end);
		// One case uses the overload with a CheckReport, the others the shorter form.
		assertFalse(DeleteNode.isPossible(template, start, new CheckReport(URI.create("http://localhost/test"))));
		assertFalse(DeleteNode.isPossible(template, end));
		assertFalse(DeleteNode.isPossible(template, null));
		// a belongs to a different template, so the check against that template refuses it.
		assertFalse(DeleteNode.isPossible(pmf.createNullTemplate(AGENT), a));
		// performOperation throws when its precondition fails, and the edge from start to a is
		// left in place.
		assertThrows(IllegalArgumentException.class, () -> DeleteNode.performOperation(null, template, start, null));
		assertNotNull(template.getEdge(start.getID(), a.getID(), EdgeType.ET_CONTROL));
	}

	@Test
	void dataElementNeedsANameAndIsUpdatedInTheNamedPropertiesOnly()
	{
		// A data element with a null name is refused.
		assertFalse(InsertDataElement.isPossible(template, dataElement(0, null, AdeptDataType.INTEGER)));
		DataElement amount = InsertDataElement.performOperation(null, template, dataElement(0, "amount", AdeptDataType.INTEGER));
		InsertDataEdge.performOperation(null, template, InsertNode.performOperation(null, template, start, end), amount, AccessType.WRITE);
		// Same ID as amount, so it describes an update of that element to name total and type
		// FLOAT.
		DataElement changed = dataElement(amount.getID(), "total", AdeptDataType.FLOAT);
		assertTrue(UpdateDataElement.isPossible(template, changed, DataElementProperty.NAME, DataElementProperty.TYPE));
		// Only NAME is applied, so the type stays INTEGER although changed carries FLOAT.
		UpdateDataElement.performOperation(null, template, changed, DataElementProperty.NAME);
		assertEquals("total", template.getDataElement(amount.getID()).getName());
		assertEquals(AdeptDataType.INTEGER, template.getDataElement(amount.getID()).getDataType());
		// An ID with no element in the template is refused.
		assertFalse(UpdateDataElement.isPossible(template, dataElement(amount.getID() + 100, "x", AdeptDataType.FLOAT), DataElementProperty.NAME));
		// USER_ATTRIBUTE is not accepted here; the check throws instead of returning false.
		assertThrows(IllegalArgumentException.class, () -> UpdateDataElement.isPossible(template, changed, DataElementProperty.USER_ATTRIBUTE));
	}

	@Test
	void systemParameterIsAddedOnceAndRemovedByName()
	{
		Node a = InsertNode.performOperation(null, template, start, end);
		ProcessModelParameter param = pmf.createProcessModelParameter("agent", "", AdeptDataType.STRING, null,
				ProcessConstants.UNIVERSAL_IDENTIFIER_ID, true, false, false, null, null, null, null);
		// READ is not a system access type, so adding the parameter with it is refused.
		assertFalse(AddNodeSystemParameter.isPossible(template, a.getID(), AccessType.READ, param));
		assertTrue(AddNodeSystemParameter.isPossible(template, a.getID(), AccessType.SYSTEM_READ, param));
		AddNodeSystemParameter.performOperation(null, template, a.getID(), AccessType.SYSTEM_READ, param, null);
		assertNotNull(template.getNode(a.getID()).getSystemParameter("agent", AccessType.SYSTEM_READ));
		// A second add with the same name and access type is refused.
		assertFalse(AddNodeSystemParameter.isPossible(template, a.getID(), AccessType.SYSTEM_READ, param));
		// Removal must name the access type the parameter was added under, so SYSTEM_WRITE is
		// refused.
		assertFalse(RemoveNodeSystemParameter.isPossible(template, a.getID(), AccessType.SYSTEM_WRITE, "agent"));
		RemoveNodeSystemParameter.performOperation(null, template, a.getID(), AccessType.SYSTEM_READ, "agent", null);
		assertNull(template.getNode(a.getID()).getSystemParameter("agent", AccessType.SYSTEM_READ));
		// A node ID that does not exist in the template is refused.
		assertFalse(RemoveNodeSystemParameter.isPossible(template, a.getID() + 100, AccessType.SYSTEM_READ, "agent"));
	}
}
