/*
 * Tests build sessions around a security token signed with one of two RSA key pairs, which are
 * generated once for the class. The helper topLevel wraps a new token naming one fixed agent in a
 * new top-level session. The tests check that a token is verified only under the signing key, and
 * that child sessions take their identity and attributes from the sessions above them. They check
 * how a SessionLock is shared and waited on across a session tree and how invalidating it releases
 * a waiter. They also check that the remote form of a session and a serialised client session
 * factory accept only bytes of their own class, and that an authenticated service refuses a null
 * session.
 */
package de.bellero.adept2.base.sessionmanagement;

import static org.junit.jupiter.api.Assertions.*;

import de.bellero.adept2.base.registry.LocalSecurityManager;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultSessionFactory;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.util.ParameterTypeException;

import java.io.InvalidClassException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.namespace.QName;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the services rest on when they accept a session: a security token counts only under the key that signed
 * it, a child session speaks for its top-level session, a session lock is shared along the session tree, and an
 * authenticated service refuses a call without a session.
 */
class SessionRulesTest
{
	/**
	 * Tokens are signed with signer, and stranger's public key serves as the wrong key that must
	 * be refused.
	 */
	static KeyPair				signer, stranger;
	/**
	 * This is the one agent that every token names, and the tests compare it with what a verified
	 * token returns.
	 */
	static final QualifiedAgent	AGENT	= QualifiedAgent.create(7, "jdoe", 3, "Clerk");

	@BeforeAll
	static void keys() throws Exception
	{
		KeyPairGenerator generator = SecurityTools.getRSAKeyPairGenerator();
		// Both key pairs are 1024-bit RSA pairs from the same generator.
		generator.initialize(1024);
		signer = generator.generateKeyPair();
		stranger = generator.generateKeyPair();
	}

	static SessionToken topLevel(Map<String, String> attributes) throws Exception
	{
		// Each token carries the capabilities admin and model, which the capability checks below
		// test against.
		return SessionToken.createTopLevel(UUID.randomUUID(), new SignedSecurityToken(AGENT, List.of("admin", "model"),
				signer.getPrivate()), null, attributes);
	}

	@Test
	void securityTokenCountsOnlyUnderTheSigningKey() throws Exception
	{
		SignedSecurityToken token = topLevel(null).getSecurityToken();
		// Reading the agent requires the token to verify under the given public key first.
		assertEquals(AGENT, token.getQualifiedAgent(signer.getPublic()));
		// once verified, another key is still refused
		assertThrows(SecurityTokenIntegrityException.class, () -> token.verify(stranger.getPublic()));
		// A null key is refused with the same exception, and a token without a key is not treated
		// as valid.
		assertThrows(SecurityTokenIntegrityException.class, () -> token.verify(null));

		// hasOneCapability needs any one of the names (model is held, run is not, so the result is
		// true). hasAllCapabilities needs every name, so admin plus run is false and admin plus
		// model is true.
		assertTrue(token.hasOneCapability(signer.getPublic(), "run", "model"));
		assertFalse(token.hasAllCapabilities(signer.getPublic(), "admin", "run"));
		assertTrue(token.hasAllCapabilities(signer.getPublic(), "admin", "model"));
		// Capability queries also verify the token, so with the wrong key they throw instead of
		// returning false.
		assertThrows(SecurityTokenIntegrityException.class, () -> token.hasOneCapability(stranger.getPublic(), "admin"));
	}

	@Test
	void childSessionSpeaksForItsTopLevelSession() throws Exception
	{
		SessionToken top = topLevel(Map.of("locale", "de", "client", "console"));
		// The top-level session sets locale and client, and the child overrides only client.
		SessionToken child = SessionToken.createChild(top, UUID.randomUUID(), null, null, Map.of("client", "worker"));
		SessionToken grandChild = SessionToken.createChild(child, UUID.randomUUID(), null, null, null);

		// The grandchild reports the top-level session ID and the very same token object, so a
		// child adds no identity of its own.
		assertEquals(top.getSessionID(), grandChild.getSessionID());
		assertSame(top.getSecurityToken(), grandChild.getSecurityToken());
		// the nearest session that sets an attribute wins
		assertEquals("worker", grandChild.getAdditionalAttributeValue("client"));
		// locale is set only at the top, so the lookup falls through two levels to find it.
		assertEquals("de", grandChild.getAdditionalAttributeValue("locale"));
		// Subtree membership runs downward only, so a parent is not in its child's subtree.
		assertTrue(grandChild.isInSubtreeOf(top));
		assertFalse(top.isInSubtreeOf(child));

		// A top-level session needs a security token and a child needs a parent, and null is
		// refused for either.
		assertThrows(IllegalArgumentException.class, () -> SessionToken.createTopLevel(UUID.randomUUID(), null, null, null));
		assertThrows(IllegalArgumentException.class, () -> SessionToken.createChild(null, UUID.randomUUID(), null, null, null));
	}

	@Test
	void sessionLockIsSharedDownTheSessionTree() throws Exception
	{
		// With UpwardSubtreeLockCount, the session that holds the lock and its descendants can
		// take it again, but unrelated sessions and ancestors must wait.
		SessionLock lock = new SessionLock(new SessionLock.UpwardSubtreeLockCount(), null, null);
		SessionToken holder = topLevel(null), other = topLevel(null);
		SessionToken child = SessionToken.createChild(holder, UUID.randomUUID(), null, null, null);

		// The holder may take the write lock while it holds the read lock, and its child may take
		// it too. The unrelated session times out, and unlocking for a session that holds nothing
		// throws.
		lock.readLock().lock(holder);
		lock.writeLock().lock(holder, 100);
		lock.writeLock().lock(child, 100);
		assertThrows(TimeoutException.class, () -> lock.readLock().lock(other, 50));
		assertThrows(IllegalMonitorStateException.class, () -> lock.writeLock().unlock(other));
		// a child's lock does not cover its parent
		SessionLock childsLock = new SessionLock(new SessionLock.UpwardSubtreeLockCount(), null, null);
		childsLock.writeLock().lock(child);
		// The holder is the parent of the child that holds this lock, so it waits and times out.
		assertThrows(TimeoutException.class, () -> childsLock.writeLock().lock(holder, 50));

		// Each take must be released: after both write unlocks, the holder's read lock still keeps
		// the lock held. Only after that is released can the other session take the write lock.
		lock.writeLock().unlock(child);
		lock.writeLock().unlock(holder);
		assertTrue(lock.isLocked());
		lock.readLock().unlock(holder);
		assertFalse(lock.isLocked());
		lock.writeLock().lock(other, 100);
	}

	@Test
	void invalidatedLockReleasesItsWaiters() throws Exception
	{
		SessionLock lock = new SessionLock(new SessionLock.UpwardSubtreeLockCount(), null, null);
		SessionToken holder = topLevel(null), waiter = topLevel(null);
		lock.writeLock().lock(holder);
		// Without a timeout the waiter blocks until it is granted the lock, so it runs on its own
		// thread and the test thread observes it through the FutureTask.
		FutureTask<Void> waiting = new FutureTask<Void>(() -> {
			lock.writeLock().lock(waiter);
			return null;
		});
		new Thread(waiting).start();
		// After 100 ms the task has not finished, which shows the waiter is blocked on the lock.
		assertThrows(TimeoutException.class, () -> waiting.get(100, TimeUnit.MILLISECONDS));
		lock.invalidate();
		// FutureTask.get wraps the failure of the waiter in an ExecutionException, so the
		// IllegalStateException from invalidation is its cause.
		Exception e = assertThrows(Exception.class, () -> waiting.get(5, TimeUnit.SECONDS));
		assertInstanceOf(IllegalStateException.class, e.getCause());
		assertTrue(e.getCause().getMessage().contains("invalidated"));
	}

	@Test
	void remoteSessionTokenIsReadOnlyAsASecurityToken() throws Exception
	{
		SessionToken session = topLevel(null);
		de.bellero.ilm.base.sessionmanagement.SessionToken remote = Transformation.toIlm(session);
		remote.callerUris = List.<URI> of();
		SessionFactory factory = new DefaultSessionFactory(session.getSecurityToken(), signer.getPublic());
		// The factory is built on the same token and signer key, and reading the remote form back
		// through it yields an equal security token.
		assertEquals(session.getSecurityToken(), Transformation.fromIlm(factory, remote).getSecurityToken());

		// the token bytes of another class are refused as a parameter, not read into that class
		remote.token = StreamTools.toGZippedByteArray(new QName("token"));
		assertThrows(ParameterTypeException.class, () -> Transformation.fromIlm(factory, remote));
	}

	@Test
	void localSecurityManagerRenewsOnlyASerialisedPlatformFactory() throws Exception
	{
		// The security manager is given the signer key as decimal strings of its modulus and
		// exponents, so it works with the same key pair that signs the test tokens.
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) signer.getPrivate();
		BaseConfiguration conf = new BaseConfiguration();
		conf.setProperty("LSMKeyModulus", key.getModulus().toString());
		conf.setProperty("LSMKeyPublicExponent", key.getPublicExponent().toString());
		conf.setProperty("LSMKeyPrivateExponent", key.getPrivateExponent().toString());
		conf.setProperty("SystemUserName", "system");
		conf.setProperty("SystemOrgPositionID", "-2");
		LocalSecurityManager lsm = new LocalSecurityManager(conf, null);
		ClientSessionFactory factory = lsm.authenticate("system", -2, "");
		// Renewal takes the serialised bytes of a factory the manager issued, and the renewed
		// factory must name the same agent.
		ClientSessionFactory renewed = lsm.authenticate("system", -2, "SerialisedClientSessionFactory", StreamTools.toByteArray(factory), null);
		assertEquals(factory.getAuthenticatedAgent().getQualifiedAgent(), renewed.getAuthenticatedAgent().getQualifiedAgent());

		// the bytes of another class are refused before that class is read
		AuthenticationException ae = assertThrows(AuthenticationException.class,
				() -> lsm.authenticate("system", -2, "SerialisedClientSessionFactory", StreamTools.toByteArray(new QName("factory")), null));
		// The cause is InvalidClassException, the exception Java deserialisation raises when an
		// input filter rejects a class.
		assertInstanceOf(InvalidClassException.class, ae.getCause());
	}

	@Test
	void authenticatedServiceRefusesACallWithoutSession() throws Exception
	{
		SessionFactory factory = new DefaultSessionFactory(topLevel(null).getSecurityToken(), signer.getPublic());
		// The proxy answers every SecurityManager method with the same factory, whatever the
		// method or its arguments.
		SecurityManager sm = (SecurityManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SecurityManager.class },
				(proxy, method, args) -> factory);
		BaseConfiguration conf = new BaseConfiguration();
		conf.setProperty("ServiceAuthOrgPosID", "-2");
		AbstractAuthenticatedService service = new AbstractAuthenticatedService(conf, null, null)
		{
			@Override
			protected SecurityManager getSecurityManager()
			{
				return sm;
			}
		};
		service.init(null, null);
		// The service's own session passes, while a null session is refused with
		// ServiceAccessControlException rather than a NullPointerException.
		service.sessionActive(service.createSession());
		assertThrows(ServiceAccessControlException.class, () -> service.sessionActive(null));
	}
}
