package de.bellero.filero.datasource.ws.jaxws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.filero.datasource.FileroAccessDeniedException;
import de.bellero.filero.datasource.FileroAuthenticationException;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroDataSourceProperties;
import de.bellero.filero.datasource.FileroException;
import de.bellero.filero.datasource.FileroInterruptedException;
import de.bellero.filero.datasource.FileroNameAlreadyExistsException;
import de.bellero.filero.datasource.FileroNotFoundException;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.ext.CacheControl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules and error paths the library's jobs rest on: how FILERO status codes become exceptions, tickets, the
 * version check, the connection limit and the principals cache.
 */
class FileroErrorPathsTest {

	private static StandInFixture standIn;

	private static FileroDataSource ds;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandInFixture();
		ds = standIn.dataSource();
	}

	@AfterAll
	static void stop() {
		standIn.close();
	}

	@Test
	void statusCodesBecomeExceptions() {
		try (FileroConnection con = ds.getConnection()) {
			// A duplicate name gives 3421 for users and 3423 for groups, both as
			// FileroNameAlreadyExistsException.
			assertEquals(3421L, assertThrows(FileroNameAlreadyExistsException.class, () -> con.newUser("JDOE")).getStatusCode());
			assertEquals(3423L, assertThrows(FileroNameAlreadyExistsException.class, () -> con.newUserGroup("Staff")).getStatusCode());
			// An unknown archive path throws, while a missing record or group below reads as null.
			assertThrows(FileroNotFoundException.class, () -> con.getArchiveNodeId(".Archive.Nowhere"));
			assertNull(con.getRecord(987654321L));
			assertNull(con.getUserGroup("Nobody"));

			// the message ID of the server message gives the translations
			FileroRecord record = con.newRecord("Customer", ".Archive.Closed");
			record.getAttribute("Name").setValue("Closed Ltd");
			FileroAccessDeniedException denied = assertThrows(FileroAccessDeniedException.class, () -> con.setRecord(record));
			assertEquals(5004L, denied.getStatusCode());
			assertEquals("ACCESS_DENIED", denied.getMessageId());
			assertEquals("Zugriff verweigert.", denied.getLocalizedMessages().get(Locale.GERMAN));

			// any other code: a plain, not temporary exception with its code
			FileroRecord invoice = con.newRecord("Invoice", ".Archive.Customers");
			invoice.getAttribute("Number").setValue("R-9");
			invoice.getAttribute("Customer").setValue(424242L);
			// 3802 has no exception class of its own, so it arrives as exactly FileroException.
			FileroException invalid = assertThrows(FileroException.class, () -> con.setRecord(invoice));
			assertEquals(FileroException.class, invalid.getClass());
			assertEquals(3802L, invalid.getStatusCode());
			assertFalse(invalid.isTemporary());
			// a value of the wrong Java type is refused before anything is sent
			assertThrows(IllegalArgumentException.class, () -> invoice.getAttribute("Amount").setValue("a lot"));
		}
		// Impersonating an unknown user fails with 1013.
		assertEquals(1013L, assertThrows(FileroException.class, () -> ds.getConnection("nobody")).getStatusCode());
	}

	@Test
	void recordNotFound() {
		try (FileroConnection con = ds.getConnection()) {
			long missing = 987654321L;
			// reading gives null, changing a missing record is a FileroNotFoundException
			assertNull(con.getRecordDescriptor(missing));
			assertTrue(con.getRecordDescriptors(missing).isEmpty());
			assertEquals(5002L, assertThrows(FileroNotFoundException.class, () -> con.deleteRecord(missing)).getStatusCode());
			assertEquals(5002L, assertThrows(FileroNotFoundException.class,
					() -> con.moveRecord(missing, 0L, ".Archive.Customers")).getStatusCode());
		}
	}

	@Test
	void expiredTicketIsRenewed() {
		try (FileroConnection con = ds.getConnection()) {
			con.getUserNames();
		}
		// The tickets expire on the server while the data source still pools one.
		standIn.store().expireAllTickets();
		// the pooled ticket was checked moments ago, so it is used once more and the server refuses it
		try (FileroConnection con = ds.getConnection()) {
			FileroException expired = assertThrows(FileroException.class, con::getSystemInformation);
			assertEquals(5006L, expired.getStatusCode());
			// A refused ticket is marked temporary, so a caller may retry.
			assertTrue(expired.isTemporary());
		}
		// the refused ticket was dropped on close: the next connection logs in again
		try (FileroConnection con = ds.getConnection()) {
			assertTrue(con.getUserNames().contains("jdoe"));
		}
	}

	@Test
	void serverBelowVersion31IsRefused() throws Exception {
		try (StandInFixture old = new StandInFixture()) {
			old.store().setVersion("3", "0", "12");
			Map<String, Object> conf = new HashMap<>();
			conf.put(FileroDataSourceProperties.MAX_CONNECTIONS_PER_USER, 1);
			// With one permit and a one-unit pool timeout, a permit that is not given back shows
			// up as FileroInterruptedException on the next attempt.
			conf.put(FileroDataSourceProperties.POOL_TIMEOUT, 1);
			FileroDataSource oldDs = old.dataSource(conf);
			assertTrue(assertThrows(FileroException.class, oldDs::getConnection).getMessage().contains("3.1"));
			// the refused connection gave its permit back: the second attempt fails the same way, not on the limit
			assertFalse(assertThrows(FileroException.class, oldDs::getConnection) instanceof FileroInterruptedException);

			old.store().setVersion("3", "1", "0");
			old.dataSource().getConnection().close();
		}
	}

	@Test
	void connectionLimitPerUser() {
		Map<String, Object> conf = new HashMap<>();
		conf.put(FileroDataSourceProperties.MAX_CONNECTIONS_PER_USER, 1);
		conf.put(FileroDataSourceProperties.POOL_TIMEOUT, 1);
		FileroDataSource limited = standIn.dataSource(conf);
		FileroConnection first = limited.getConnection();
		// While the only permit is held, the second request waits for the pool timeout and then
		// fails.
		assertThrows(FileroInterruptedException.class, limited::getConnection);
		first.close();
		// A closed connection refuses every call.
		assertThrows(IllegalStateException.class, first::getUserNames);
		// Closing gave the permit back, so this succeeds.
		limited.getConnection().close();
	}

	@Test
	void failedImpersonationLoginGivesBackTheDefaultUsersPermit() {
		Map<String, Object> conf = new HashMap<>();
		conf.put(FileroDataSourceProperties.MAX_CONNECTIONS_PER_USER, 1);
		conf.put(FileroDataSourceProperties.POOL_TIMEOUT, 1);
		// The default user's password is wrong, so any impersonation fails at the default login.
		FileroDataSource wrongPassword = new JaxWsFileroDataSource(standIn.baseUrl, "admin", "wrong", conf);
		// impersonating jdoe needs a default-user login, which fails; every attempt fails on it, not on the limit
		for (int attempt = 0; attempt < 3; attempt++) {
			assertThrows(FileroAuthenticationException.class, () -> wrongPassword.getConnection("jdoe"));
		}
	}

	@Test
	void principalsCacheServesUntilInvalidated() {
		FileroDataSource cached = standIn.dataSource();
		CacheControl cacheControl = cached.getExtension(CacheControl.class);
		// The cache is activated before the first connection. The getUsers below fills it.
		cacheControl.activatePrincipalsCache();
		try (FileroConnection con = cached.getConnection()) {
			con.getUsers();
		}
		// The change goes through the shared data source, which does not use the cache of cached.
		try (FileroConnection con = ds.getConnection()) {
			FileroUser jdoe = con.getUser("jdoe");
			jdoe.setLastName("Changed");
			con.setUser(jdoe);
		}
		try (FileroConnection con = cached.getConnection()) {
			// a change to the cached copy does not reach the cache
			con.getUser("jdoe").setLastName("Local");
			// The cache still serves the old, empty last name, and the local change to the copy is
			// not kept.
			assertNull(con.getUser("jdoe").getLastName());
			con.getExtension(CacheControl.class).invalidatePrincipals();
			// After invalidation the user is read from the server again.
			assertEquals("Changed", con.getUser("jdoe").getLastName());
		}
	}
}
