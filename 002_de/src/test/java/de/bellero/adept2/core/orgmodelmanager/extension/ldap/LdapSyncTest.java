/*
 * Runs an UnboundID in-memory directory with two people under ou=People and one group under
 * ou=Groups, then a TestPlatform whose LDAP org model extension binds as cn=sync and searches
 * those two contexts. The single test first maps agent and role attributes to directory
 * attributes, then waits for the background run and checks agents, the role, the generated org
 * position and logon with the directory password. Finally it deletes a user from the directory and
 * waits for the next run to remove the matching agent while keeping the other.
 */
package de.bellero.adept2.core.orgmodelmanager.extension.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.ModelChangeOperations;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The LDAP synchronisation of the org model: the users and groups of a directory (UnboundID's in-memory directory
 * server on a loopback port) become agents and roles of a platform started behind the licence check, and the users
 * log on with their directory passwords.
 */
class LdapSyncTest
{
	/**
	 * Base DN shared by the directory and the extension's LDAP.BaseDN; every entry DN is built
	 * under it.
	 */
	static final String				BASE	= "o=example";

	@TempDir
	static Path						dataDir;
	static InMemoryDirectoryServer	directory;
	static TestPlatform				server;

	@BeforeAll
	static void startDirectoryAndServer() throws Exception
	{
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// An extra bind identity outside the base, which the platform uses as LDAP.UserDN with the
		// same password.
		config.addAdditionalBindCredentials("cn=sync", "sync-secret");
		// Only the loopback address is listened on; port 0 lets the listener pick a free port,
		// read back with getListenPort when the platform is configured.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		directory = new InMemoryDirectoryServer(config);
		// Entries are added parent first, since the directory rejects an entry whose parent does
		// not exist.
		directory.add("dn: " + BASE, "objectClass: organization", "o: example");
		directory.add("dn: ou=People," + BASE, "objectClass: organizationalUnit", "ou: People");
		directory.add("dn: ou=Groups," + BASE, "objectClass: organizationalUnit", "ou: Groups");
		// Only lmiller joins Reviewers; pkent is the user deleted later in the test.
		addUser("lmiller", "Miller", "ldap-pw");
		addUser("pkent", "Kent", "kent-pw");
		directory.add("dn: cn=Reviewers,ou=Groups," + BASE, "objectClass: groupOfNames", "cn: Reviewers",
				"member: uid=lmiller,ou=People," + BASE);
		// Listening starts only after all entries are in place.
		directory.startListening();

		// Agents and roles are searched one level below ou=People and ou=Groups with object-class
		// filters, so the organizational unit entries themselves never match;
		// AutoGenOrgPosForAgents gives each agent an org position, which the logon below needs.
		server = TestPlatform.startServer(dataDir, Map.ofEntries(
				Map.entry("Components.OrgModelExtension", "de.bellero.adept2.core.orgmodelmanager.extension.OrgModelExtension"),
				Map.entry("OrgModelManager.PluginTypes", "OrgModelExtension"),
				Map.entry("Instances.OrgModelExtension", "LDAP"),
				Map.entry("LDAP.Implementation", LdapExtension.class.getName()),
				Map.entry("LDAP.ProviderURL", "ldap://127.0.0.1:" + directory.getListenPort()),
				Map.entry("LDAP.BaseDN", BASE),
				Map.entry("LDAP.UserDN", "cn=sync"),
				Map.entry("LDAP.Password", "sync-secret"),
				Map.entry("LDAP.SyncInterval", "-1"),
				Map.entry("LDAP.AutoGenOrgPosForAgents", "true"),
				Map.entry("LDAP.Agent-ContextRDN", "ou=People"),
				Map.entry("LDAP.Agent-ContextFilter", "(objectClass=inetOrgPerson)"),
				Map.entry("LDAP.Agent-ContextSearchScope", "onelevel"),
				Map.entry("LDAP.Role-ContextRDN", "ou=Groups"),
				Map.entry("LDAP.Role-ContextFilter", "(objectClass=groupOfNames)"),
				Map.entry("LDAP.Role-ContextSearchScope", "onelevel")));
	}

	static void addUser(String uid, String surname, String password) throws Exception
	{
		directory.add("dn: uid=" + uid + ",ou=People," + BASE, "objectClass: inetOrgPerson", "uid: " + uid, "cn: " + uid,
				"sn: " + surname, "mail: " + uid + "@example.com", "userPassword: " + password);
	}

	@AfterAll
	static void stop()
	{
		if (null != server)
			server.close();
		// true closes the client connections still open as well as the listener.
		if (null != directory)
			directory.shutDown(true);
	}

	@Test
	void synchronisesUsersAndGroupsIntoAgentsAndRoles() throws Exception
	{
		OrgModelManager omm = server.getService("OrgModelManager", OrgModelManager.class);
		SessionToken session = server.getSession();
		ModelExplorer explorer = omm.getModelExplorer();
		ModelChangeOperations chop = omm.getModelChangeOperations();
		// the attributes the directory provides
		chop.modifyAttribute(session, EntityType.AGENT, "userName", "LDAP", "uid", true, false);
		chop.modifyAttribute(session, EntityType.AGENT, "lastName", "LDAP", "sn", true, false);
		chop.modifyAttribute(session, EntityType.AGENT, "email", "LDAP", "mail", true, false);
		chop.modifyAttribute(session, EntityType.ROLE, "name", "LDAP", "cn", true, false);

		omm.synchroniseModel(session);
		// the roles are synchronised after the agents
		awaitTrue(() -> roles(explorer, session, "Reviewers").size() == 1);
		assertEquals(1, agents(explorer, session, "pkent").size());
		Entity miller = agents(explorer, session, "lmiller").get(0);
		assertEquals("Miller", miller.getString("lastName"));
		assertEquals("lmiller@example.com", miller.getString("email"));
		// LDAP_uid holds the entry's full DN rather than its uid value.
		assertEquals("uid=lmiller,ou=People," + BASE, miller.getString("LDAP_uid"));

		// the agent logs on at its generated org position with the directory's password
		List<Entity> positions = explorer.getRelatedEntities(session, EntityType.AGENT, miller.getInteger("id"),
				NavFunction.getFunction(EntityType.AGENT, "getOrgPositions"), true);
		assertEquals(1, positions.size());
		long position = positions.get(0).getInteger("id");
		Authentication authentication = server.getClientService().getAuthentication();
		// The logon must yield the same agent ID as the synchronised entity.
		assertEquals(miller.getInteger("id"),
				authentication.authenticate("lmiller", position, "ldap-pw").getAuthenticatedAgent().getQualifiedAgent().getAgentID());
		assertThrows(AuthenticationException.class, () -> authentication.authenticate("lmiller", position, "wrong"));

		// a user removed from the directory is removed from the org model by the next run
		directory.delete("uid=pkent,ou=People," + BASE);
		omm.synchroniseModel(session);
		awaitTrue(() -> agents(explorer, session, "pkent").isEmpty());
		// The delete touches only pkent; lmiller's agent must survive the run.
		assertEquals(1, agents(explorer, session, "lmiller").size());
	}

	static List<Entity> agents(ModelExplorer explorer, SessionToken session, String userName)
	{
		return find(explorer, session, EntityType.AGENT, "userName", userName);
	}

	static List<Entity> roles(ModelExplorer explorer, SessionToken session, String name)
	{
		return find(explorer, session, EntityType.ROLE, "name", name);
	}

	/**
	 * Wraps the checked exception of getEntities in an unchecked one, so agents and roles can be
	 * called inside BooleanSupplier lambdas.
	 */
	static List<Entity> find(ModelExplorer explorer, SessionToken session, EntityType type, String attribute, String value)
	{
		try
		{
			return explorer.getEntities(session, type, attribute, CmpOperator.EQUAL, value, true);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** waits (at most 30 s) for the synchronisation, which runs in the background */
	static void awaitTrue(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 100 ms for up to 30 s and, unlike a plain wait, fails the test itself when
		// the condition is still false at the end.
		long end = System.currentTimeMillis() + 30_000L;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(100L);
		assertTrue(condition.getAsBoolean(), "not synchronised in time");
	}
}
