/*
 * Starts one test platform in a temporary directory for the whole class, builds a small org model
 * through the change operations, and keeps the platform, its org model manager, the platform
 * session and the created IDs in static fields that every test reads. The tests then cover
 * authentication and token checks, explorer queries and changes, and the checking and resolution
 * of staff assignment rules against that model. The model is never reset between tests, so a
 * change made by one test (the new password, the added agent attribute) stays visible to later
 * ones; none of the shown assertions depends on that order.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.orgmodelmanager.ModelChangeOperations;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport.ResultType;
import de.bellero.adept2.model.orgmodel.RelationType;

import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The org model jobs through the org model manager of a platform started behind the licence check: authentication
 * and session tokens, queries and changes, staff assignment rules. The model: org unit Sales, managed by the
 * position Head (held by asmith), with the positions Head and Clerk (held by jdoe, described by the role Accountant).
 */
class OrgModelJobsTest
{
	@TempDir
	static Path				dataDir;
	static TestPlatform		server;
	static OrgModelManager	omm;
	static SessionToken		session;
	/**
	 * IDs returned by the change operations; the tests pass them both as entity IDs and, for the
	 * positions, as the org position to authenticate at.
	 */
	static long				sales, clerk, head, accountant, jdoe, asmith;

	@BeforeAll
	static void startServerAndBuildModel() throws Exception
	{
		// The platform must be running before its org model manager and session can be fetched.
		server = TestPlatform.startServer(dataDir);
		omm = server.getService("OrgModelManager", OrgModelManager.class);
		session = server.getSession();
		// Entities and agents are created before any relation, because addRelation takes the IDs
		// they return.
		ModelChangeOperations chop = omm.getModelChangeOperations();
		sales = chop.createEntity(session, named(EntityType.ORG_UNIT, "Sales"));
		clerk = chop.createEntity(session, named(EntityType.ORG_POSITION, "Clerk"));
		head = chop.createEntity(session, named(EntityType.ORG_POSITION, "Head"));
		accountant = chop.createEntity(session, named(EntityType.ROLE, "Accountant"));
		jdoe = chop.createAgent(session, "jdoe", "s3cret");
		asmith = chop.createAgent(session, "asmith", "pa55");
		// An Entity built from type and ID carries the last name to updateEntity; the first test
		// reads it back through the clerk's own token.
		Entity doe = new Entity(EntityType.AGENT, jdoe);
		doe.setString("lastName", "Doe");
		chop.updateEntity(session, doe);
		// Argument order follows the relation type: affiliation takes the unit then the position,
		// management takes the position then the unit it manages.
		chop.addRelation(session, RelationType.ORG_POSITION_AFFILIATION, sales, clerk);
		chop.addRelation(session, RelationType.ORG_POSITION_AFFILIATION, sales, head);
		chop.addRelation(session, RelationType.ORG_UNIT_MANAGEMENT, head, sales);
		chop.addRelation(session, RelationType.ORG_POSITION_DESCRIPTION, clerk, accountant);
		chop.addRelation(session, RelationType.ORG_POSITION_OCCUPATION, clerk, jdoe);
		chop.addRelation(session, RelationType.ORG_POSITION_OCCUPATION, head, asmith);
	}

	@AfterAll
	static void stopServer()
	{
		// Guarded because a failing startServer leaves the field null.
		if (null != server)
			server.close();
	}

	static Entity named(EntityType type, String name)
	{
		Entity ret = new Entity(type);
		ret.setString("name", name);
		return ret;
	}

	@Test
	void authenticatesAgentsAndChecksTheirSessionTokens() throws Exception
	{
		Authentication authentication = server.getClientService().getAuthentication();

		// the seeded supervisor, then a created agent at its org position
		ClientSessionFactory supervisor = authentication.authenticate("supervisor", -1L, "password");
		// The seeded supervisor has agent ID -1 and org position ID -1, matching the agent the
		// template builder creates its null template for.
		assertEquals(QualifiedAgent.create(-1L, "supervisor", -1L, "supervisor"), supervisor.getAuthenticatedAgent().getQualifiedAgent());
		// Authentication needs the org position as well as user name and password, so the agent
		// must hold the clerk position.
		ClientSessionFactory clerkFactory = authentication.authenticate("jdoe", clerk, "s3cret");
		SessionToken token = clerkFactory.getSessionToken();
		assertEquals(clerk, clerkFactory.getAuthenticatedAgent().getQualifiedAgent().getOrgPositionID());
		// The clerk's own token is accepted by the explorer, not only the platform session.
		assertEquals("Doe", omm.getModelExplorer().getEntity(token, EntityType.AGENT, jdoe).getString("lastName"));

		// refused: wrong password, an org position the agent does not hold, an unknown agent
		assertThrows(AuthenticationException.class, () -> authentication.authenticate("jdoe", clerk, "wrong"));
		assertThrows(AuthenticationException.class, () -> authentication.authenticate("jdoe", head, "s3cret"));
		assertThrows(AuthenticationException.class, () -> authentication.authenticate("nobody", clerk, "s3cret"));

		// a token signed by another key is refused by the services
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A freshly generated key pair cannot match the platform's signing key; the qualified
		// agent inside is genuine, so the refusal rests on the signature alone.
		generator.initialize(2048);
		SignedSecurityToken forged = new SignedSecurityToken(clerkFactory.getAuthenticatedAgent().getQualifiedAgent(), Set.of(),
				generator.generateKeyPair().getPrivate());
		SessionToken forgedToken = SessionToken.createTopLevel(UUID.randomUUID(), forged, null, null);
		assertThrows(ServiceAccessControlException.class, () -> omm.getModelExplorer().getEntity(forgedToken, EntityType.AGENT, jdoe));

		// a changed password replaces the old one
		omm.getClientAdministration().changePassword(token, "s3cret", "n3w-s3cret");
		assertThrows(AuthenticationException.class, () -> authentication.authenticate("jdoe", clerk, "s3cret"));
		authentication.authenticate("jdoe", clerk, "n3w-s3cret");
		// The password attribute is requested by name with the platform session; the test asserts
		// only that the stored value is not the plain text.
		String stored = omm.getModelExplorer().getEntity(session, EntityType.AGENT, jdoe, "password").getString("password");
		assertNotEquals("n3w-s3cret", stored);
	}

	@Test
	void queriesAndChangesTheOrgModel() throws Exception
	{
		ModelExplorer explorer = omm.getModelExplorer();
		ModelChangeOperations chop = omm.getModelChangeOperations();

		// Besides the two created positions, the platform already holds four of its own, so the
		// set has six names.
		assertEquals(Set.of("Clerk", "Head", "supervisor", "system", "Global Worklist", "Global Fallback Worklist"),
				names(explorer.getEntities(session, EntityType.ORG_POSITION, true), "name"));
		// The same navigation the rule syntax uses, called as a function on the clerk position,
		// yields its single occupant.
		assertEquals(Set.of("jdoe"), names(explorer.getRelatedEntities(session, EntityType.ORG_POSITION, clerk,
				NavFunction.getFunction(EntityType.ORG_POSITION, "getAgents"), true), "userName"));
		// Rule strings also serve as entity queries; the manager position here is Head through the
		// management relation.
		assertEquals(Set.of("Clerk", "Head"), names(explorer.getEntities(session, "OrgUnit(name='Sales').getOrgPositions()", true), "name"));
		assertEquals(Set.of("Head"), names(explorer.getEntities(session, "OrgUnit(name='Sales').getManagerPosition()", true), "name"));
		assertTrue(explorer.relationExists(session, RelationType.ORG_POSITION_DESCRIPTION, clerk, accountant, true));
		// The user name is given in upper case and still finds the clerk's agent, so this lookup
		// ignores case.
		assertEquals(jdoe, explorer.getAgentForUserName(session, "JDOE").getInteger("id"));

		// a new attribute, set and searched
		chop.addAttribute(session, EntityType.AGENT, "phone", DataType.STRING, 30);
		// Length 30 bounds the string; the attribute is then set on the head's agent and found by
		// an EQUAL search.
		assertEquals(DataType.STRING, explorer.getAttributeDataType(session, EntityType.AGENT, "phone"));
		Entity smith = new Entity(EntityType.AGENT, asmith);
		smith.setString("phone", "+49 711 4711");
		chop.updateEntity(session, smith);
		assertEquals(Set.of("asmith"),
				names(explorer.getEntities(session, EntityType.AGENT, "phone", CmpOperator.EQUAL, "+49 711 4711", true), "userName"));

		// a relation removed, an entity deleted
		long temp = chop.createEntity(session, named(EntityType.ROLE, "Temp"));
		// The relation is added and removed again so that only the deletion decides the false
		// result of relationExists.
		chop.addRelation(session, RelationType.ORG_POSITION_DESCRIPTION, head, temp);
		chop.deleteRelation(session, RelationType.ORG_POSITION_DESCRIPTION, head, temp);
		assertFalse(explorer.relationExists(session, RelationType.ORG_POSITION_DESCRIPTION, head, temp, false));
		chop.deleteEntity(session, EntityType.ROLE, temp);
		// Once deleted, reading the role throws instead of returning an empty entity.
		assertThrows(OrgModelException.class, () -> explorer.getEntity(session, EntityType.ROLE, temp));
	}

	@Test
	void resolvesStaffAssignmentRules() throws Exception
	{
		PolicyResolution resolution = omm.getPolicyResolution();

		// Role to positions to agents: the Accountant role describes only Clerk, whose one agent
		// comes back qualified with that position.
		assertEquals(Set.of(QualifiedAgent.create(jdoe, "jdoe", clerk, "Clerk")),
				resolution.resolvePolicy(session, "Role(name='Accountant').getOrgPositions().getAgents()"));
		// completed to the agents of the position
		assertEquals(Set.of("asmith"), userNames(resolution.resolvePolicy(session, "OrgUnit(name='Sales').getManagerPosition()")));
		// OR unites the agent found by last name and the agent of the Head position.
		assertEquals(Set.of("jdoe", "asmith"),
				userNames(resolution.resolvePolicy(session, "Agent(lastName='Doe') OR OrgPosition(name='Head')")));
		// EXCEPT removes the agent of Head from the Sales positions, leaving only the clerk's
		// agent.
		assertEquals(Set.of("jdoe"), userNames(resolution.resolvePolicy(session, "OrgUnit(name='Sales').getOrgPositions() EXCEPT OrgPosition(name='Head')")));
		assertTrue(resolution.isMember(session, "jdoe", "Role(name='Accountant')"));
		assertFalse(resolution.isMember(session, "asmith", "Role(name='Accountant')"));

		// a rule that names no one
		assertEquals(Set.of(), resolution.resolvePolicy(session, "Role(name='Auditor')"));
	}

	@Test
	void refusesBadPolicies() throws Exception
	{
		PolicyResolution resolution = omm.getPolicyResolution();

		assertEquals(ResultType.OK, resolution.checkSyntax("Role(name='Accountant').getOrgPositions()", true, true).getOverallResult());
		// Each string breaks the syntax differently (unclosed parenthesis, empty value, empty
		// selector, dangling AND); each must fail both the check and the resolution, and is passed
		// as the assertion message.
		for (String bad : new String[] { "Role(name='Accountant'", "Role(name=)", "Agent().getRoles()", "Role(name='A') AND" })
		{
			assertEquals(ResultType.ERROR, resolution.checkSyntax(bad, true, true).getOverallResult(), bad);
			assertThrows(PolicyResolutionException.class, () -> resolution.resolvePolicy(session, bad), bad);
		}
		// syntactically right, but no such attribute
		assertEquals(ResultType.OK, resolution.checkSyntax("Agent(shoeSize=42)", true, true).getOverallResult());
		// Only the resolvability check, which consults the model with the session, knows the
		// attribute does not exist.
		assertEquals(ResultType.ERROR, resolution.checkResolvability(session, "Agent(shoeSize=42)", true, true).getOverallResult());
		assertThrows(PolicyResolutionException.class, () -> resolution.resolvePolicy(session, "Agent(shoeSize=42)"));
	}

	/**
	 * Collecting to a set makes the comparison ignore order and duplicates.
	 */
	static Set<String> names(List<Entity> entities, String attribute)
	{
		return entities.stream().map(e -> e.getString(attribute)).collect(Collectors.toSet());
	}

	static Set<String> userNames(Set<QualifiedAgent> agents)
	{
		return agents.stream().map(QualifiedAgent::getAgentUserName).collect(Collectors.toSet());
	}
}
