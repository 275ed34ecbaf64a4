/*
 * Starts an in-process Filero server holding three users and two groups, then a TestPlatform with
 * a Filero data source pointed at it and a Filero org model extension, and checks what
 * synchronisation makes of them. Both tests share the one platform and Filero server, started once
 * and stopped once, so a test may find a model already synchronised by the other. synchroniseModel
 * returns before its work is done, so the tests poll the policy resolution until agents appear or
 * 30 seconds pass.
 */
package de.bellero.adept2.core.orgmodelmanager.extension.filero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.ModelChangeOperations;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.extensions.filerodatasource.DefaultFileroDataSource;
import de.bellero.adept2.extensions.filerodatasource.FileroDataSource;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import filero.standin.FileroStandInServer;
import filero.standin.FileroStandInStore;

/**
 * The Filero synchronisation of the org model: the users and groups of the Filero stand-in server become agents
 * (each at an org position of its own) and roles of a platform started behind the licence check; group members get
 * the role, and the users log on with their Filero passwords.
 */
class FileroSyncTest
{
	/**
	 * The field is static, so JUnit creates this directory once for the class and removes it after
	 * all tests; the platform keeps its data there.
	 */
	@TempDir
	static Path					dataDir;
	static FileroStandInServer	filero;
	static TestPlatform			server;

	@BeforeAll
	static void startFileroAndServer() throws Exception
	{
		// admin is the account the data source logs on with (the FileroDataSource.User entry
		// below); it belongs to no group, yet the first test expects an agent for it too.
		FileroStandInStore store = new FileroStandInStore();
		store.addUser("admin", "admin", true);
		store.addUser("jdoe", "doe-pw", false);
		store.addUser("rroe", "roe-pw", false);
		// Staff holds both plain users and Auditors only rroe, so after a run Staff resolves to
		// two agents and Auditors to one.
		store.addGroup("Staff", "All staff", "jdoe", "rroe");
		store.addGroup("Auditors", "", "rroe");
		filero = new FileroStandInServer(store);
		// Port 0 lets the server pick a free port; the returned URL is passed to the platform as
		// FileroDataSource.URL.
		String url = filero.start(0);

		// The entries register the Filero data source with the URL and the admin account above,
		// and plug one OrgModelExtension instance named Filero, implemented by FileroExtension,
		// into the OrgModelManager.
		server = TestPlatform.startServer(dataDir, Map.ofEntries(
				Map.entry("Components.FileroDataSource", FileroDataSource.class.getName()),
				Map.entry("FileroDataSource.Implementation", DefaultFileroDataSource.class.getName()),
				Map.entry("FileroDataSource.URL", url),
				Map.entry("FileroDataSource.User", "admin"),
				Map.entry("FileroDataSource.Password", "admin"),
				Map.entry("Components.OrgModelExtension", "de.bellero.adept2.core.orgmodelmanager.extension.OrgModelExtension"),
				Map.entry("OrgModelManager.PluginTypes", "OrgModelExtension"),
				Map.entry("Instances.OrgModelExtension", "Filero"),
				Map.entry("Filero.Implementation", FileroExtension.class.getName()),
				Map.entry("Filero.SyncInterval", "-1")));
	}

	@AfterAll
	static void stop()
	{
		// Either field stays null if startup failed before assigning it; the platform is closed
		// before the Filero server it reads from.
		if (null != server)
			server.close();
		if (null != filero)
			filero.stop();
	}

	@Test
	void synchronisesUsersAndGroupsIntoAgentsAndRoles() throws Exception
	{
		OrgModelManager omm = server.getService("OrgModelManager", OrgModelManager.class);
		SessionToken session = server.getSession();
		ModelExplorer explorer = omm.getModelExplorer();

		omm.synchroniseModel(session);
		// the relations are synchronised last
		String staff = "Role(name='Staff').getOrgPositions().getAgents()";
		// The loop waits for both members, not just any agent, because the role may already exist
		// while its relations are still missing; after 30 s it gives up and the assertions below
		// report the shortfall.
		long end = System.currentTimeMillis() + 30_000L;
		while (omm.getPolicyResolution().resolvePolicy(session, staff).size() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(100L);

		Set<QualifiedAgent> staffAgents = omm.getPolicyResolution().resolvePolicy(session, staff);
		// Both group members reach the Staff role through the chain role, org positions, agents.
		assertEquals(Set.of("jdoe", "rroe"), staffAgents.stream().map(QualifiedAgent::getAgentUserName).collect(Collectors.toSet()));
		assertEquals(Set.of("rroe"), omm.getPolicyResolution().resolvePolicy(session, "Role(name='Auditors')").stream()
				.map(QualifiedAgent::getAgentUserName).collect(Collectors.toSet()));
		List<Entity> roles = explorer.getEntities(session, EntityType.ROLE, "name", CmpOperator.EQUAL, "Staff", true);
		// The group's description is carried into the role's description attribute.
		assertEquals("All staff", roles.get(0).getString("description"));
		assertEquals(1, explorer.getEntities(session, EntityType.AGENT, "userName", CmpOperator.EQUAL, "admin", true).size());

		// a Filero user logs on with the Filero password at its generated org position
		QualifiedAgent jdoe = staffAgents.stream().filter(a -> "jdoe".equals(a.getAgentUserName())).findFirst().get();
		Authentication authentication = server.getClientService().getAuthentication();
		// Logon takes user name, org position ID and password; the agent returned must equal the
		// one the policy resolved.
		assertEquals(jdoe, authentication.authenticate("jdoe", jdoe.getOrgPositionID(), "doe-pw").getAuthenticatedAgent().getQualifiedAgent());
		assertThrows(AuthenticationException.class, () -> authentication.authenticate("jdoe", jdoe.getOrgPositionID(), "roe-pw"));
		// The name is also the failure message, so a wrong name shows in the report.
		assertTrue(jdoe.getOrgPositionName().contains("AutoGenFor:Agent"), jdoe.getOrgPositionName());
	}

	@Test
	void aGroupsRoleMayAlsoDescribeAnOrgPositionCreatedByHand() throws Exception
	{
		OrgModelManager omm = server.getService("OrgModelManager", OrgModelManager.class);
		SessionToken session = server.getSession();
		ModelChangeOperations chop = omm.getModelChangeOperations();
		String auditors = "Role(name='Auditors')";
		omm.synchroniseModel(session);
		// awaitAgents returns as soon as the role resolves to anyone; rroe is the only member of
		// Auditors, so next() yields that agent.
		QualifiedAgent rroe = awaitAgents(omm, session, auditors).iterator().next();
		// The role's entity ID is needed to edit its description relations directly.
		long role = omm.getModelExplorer().getEntities(session, EntityType.ROLE, "name", CmpOperator.EQUAL, "Auditors", true).get(0)
				.getInteger("id");
		// A new org position Desk is described by the Auditors role while rroe's generated
		// position loses that relation, so before the next run the role reaches no agent.
		Entity desk = new Entity(EntityType.ORG_POSITION);
		desk.setString("name", "Desk");
		chop.addRelation(session, RelationType.ORG_POSITION_DESCRIPTION, chop.createEntity(session, desk), role);
		chop.deleteRelation(session, RelationType.ORG_POSITION_DESCRIPTION, rroe.getOrgPositionID(), role);

		// the next run gives the member its role back
		omm.synchroniseModel(session);
		// Desk has no agent, so the only agent the role may resolve to after the run is the one
		// resolved before the change.
		assertEquals(Set.of(rroe), awaitAgents(omm, session, auditors));
	}

	/** waits (at most 30 s) for the synchronisation, which runs in the background, to resolve the policy to agents */
	static Set<QualifiedAgent> awaitAgents(OrgModelManager omm, SessionToken session, String policy) throws Exception
	{
		long end = System.currentTimeMillis() + 30_000L;
		while (omm.getPolicyResolution().resolvePolicy(session, policy).isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(100L);
		return omm.getPolicyResolution().resolvePolicy(session, policy);
	}
}
