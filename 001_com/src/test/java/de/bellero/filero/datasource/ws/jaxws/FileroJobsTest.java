/*
 * End-to-end tests of the archive data source library, run through a JAX-WS data source against a
 * server that StandInFixture starts locally with a small fixed catalog, users and groups. One
 * fixture and one admin data source are created before all tests and closed after them. Because
 * the server's store is never reset, records stored by one test stay visible to the others, and
 * assertions such as the count of two in search() rely on names that no other test stores. Each
 * test opens its connections in try-with-resources, builds records through the customer and
 * invoice helpers or the typed FInvoice_ schema, and checks what the server reports back.
 */
package de.bellero.filero.datasource.ws.jaxws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.filero.datasource.FileroArchiveNode;
import de.bellero.filero.datasource.FileroAuthenticationException;
import de.bellero.filero.datasource.FileroBinaryStream;
import de.bellero.filero.datasource.FileroCatalog;
import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroDataType;
import de.bellero.filero.datasource.FileroNonUniqueRecordException;
import de.bellero.filero.datasource.FileroNotFoundException;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroRecordData;
import de.bellero.filero.datasource.FileroRecordDesc;
import de.bellero.filero.datasource.FileroSchema;
import de.bellero.filero.datasource.FileroSearchType;
import de.bellero.filero.datasource.FileroStreamMetadata;
import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.FileroUserGroup;
import de.bellero.filero.datasource.codegen.FileroBeanExporter;
import de.bellero.filero.datasource.codegen.FileroSchemaExporter;
import de.bellero.filero.datasource.ext.CacheControl;
import de.bellero.filero.datasource.ext.UserAuthentication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the FILERO data source library, each done the way a caller does it, against the stand-in server.
 */
class FileroJobsTest {

	/**
	 * Shared by every test: created once in start() and closed in stop(), so its store collects
	 * the records of all tests in this class.
	 */
	private static StandInFixture standIn;

	/**
	 * Logged in as the fixture's administrator. cachedRecordsFollowMoveAndDelete builds its own
	 * data source, so the caching it enables does not reach this one.
	 */
	private static FileroDataSource ds;

	@BeforeAll
	static void start() throws Exception {
		// The fixture starts the server on port 0 and keeps the resulting base URL, which every
		// data source made by dataSource() points to.
		standIn = new StandInFixture();
		ds = standIn.dataSource();
	}

	@AfterAll
	static void stop() {
		standIn.close();
	}

	/** Stores a new customer the way a caller does. */
	static FileroRecord customer(FileroConnection con, String name, String... tags) {
		FileroRecord customer = con.newRecord("Customer", ".Archive.Customers");
		customer.getAttribute("Name").setValue(name);
		customer.getAttribute("Tags").setValue(List.of(tags));
		con.setRecord(customer);
		return customer;
	}

	/**
	 * Stores an Invoice through the typed schema and returns only the id that setRecord reports.
	 */
	static long invoice(FileroConnection con, String number) {
		FileroRecord invoice = con.newRecord(FInvoice_.CLASS, ".Archive.Customers");
		invoice.set(FInvoice_.Number, number);
		return con.setRecord(invoice);
	}

	@Test
	void connectAndLogIn() {
		try (FileroConnection con = ds.getConnection()) {
			assertEquals("3.2.4", con.getSystemInformation().getVersion().toString());
		}
		// Password checks go through the UserAuthentication extension rather than a connection. A
		// wrong password must raise FileroAuthenticationException.
		UserAuthentication auth = ds.getExtension(UserAuthentication.class);
		auth.authenticate("jdoe", "secret");
		assertThrows(FileroAuthenticationException.class, () -> auth.authenticate("jdoe", "wrong"));
		// The lambda covers both the construction with a wrong admin password and getConnection,
		// so the exception may come from either step.
		assertThrows(FileroAuthenticationException.class,
				() -> new JaxWsFileroDataSource(standIn.baseUrl, "admin", "wrong").getConnection());
	}

	@Test
	void browseArchivesAndCatalog() {
		try (FileroConnection con = ds.getConnection()) {
			// The fixture sets a catalog part size of two, so the three classes arrive in two
			// parts. getClasses() must still list all of them, in the order Customer, Document,
			// Invoice.
			FileroCatalog catalog = con.getCatalog();
			// three classes and four archive nodes, loaded in two catalog parts
			assertEquals(List.of("Customer", "Document", "Invoice"),
					catalog.getClasses().stream().map(FileroClass::getName).collect(Collectors.toList()));
			FileroArchiveNode root = catalog.getArchives().get(0);
			assertEquals(1, catalog.getArchives().size());
			assertEquals(".Archive", root.getArchiveNodePath());
			// Child ids are turned back into paths through the catalog. The expected order matches
			// the order in which the fixture adds the nodes.
			assertEquals(List.of(".Archive.Customers", ".Archive.Closed"), root.getChildNodeIds().stream()
					.map(id -> catalog.getArchiveNode(id).getArchiveNodePath()).collect(Collectors.toList()));

			FileroClass invoice = con.getFileroClass("Invoice");
			assertEquals(FileroDataType.FLOAT, invoice.getAttribute("Amount").getType());
			assertEquals("Customer", ((FileroClass.ReferenceAttribute<?>) invoice.getAttribute("Customer")).getReferencedClassName());
			assertTrue(((FileroClass.StreamAttribute<?>) invoice.getAttribute("Notes")).isTextStream());
			// The pattern is built from the fixture's text pattern for Number. "R-17" must match,
			// while "R-" (no digits) and "X-17" (wrong prefix) must not.
			Pattern number = ((FileroClass.StringAttribute<?>) invoice.getAttribute("Number")).getPatternAsRegEx();
			assertTrue(number.matcher("R-17").matches());
			assertFalse(number.matcher("R-").matches() || number.matcher("X-17").matches());

			// Node ids from the fixture and the paths the connection resolves must map onto each
			// other in both directions.
			assertEquals(standIn.customers.getId(), con.getArchiveNodeId(".Archive.Customers"));
			assertEquals(".Archive.Closed", con.getArchiveNodePath(standIn.closed.getId()));
		}
	}

	/** The schema of class Invoice, as FileroSchemaExporter writes it. */
	static final class FInvoice_ extends FileroSchema.Class {
		private static final long serialVersionUID = 1L;
		/**
		 * CLASS must stay above the attribute fields, because they pass it to their constructors.
		 * Static fields initialize in textual order, so moving it down would hand them null.
		 */
		static final FInvoice_ CLASS = new FInvoice_();
		static final FileroSchema.SinglevaluedAttribute<String> Number = new FileroSchema.SinglevaluedAttribute<>(CLASS, "Number", FileroDataType.STRING);
		static final FileroSchema.SinglevaluedAttribute<Double> Amount = new FileroSchema.SinglevaluedAttribute<>(CLASS, "Amount", FileroDataType.FLOAT);
		/**
		 * The reference targets AnyClass and not a typed Customer schema, so getRef yields a plain
		 * record whose values are read by attribute name.
		 */
		static final FileroSchema.SinglevaluedReferenceAttribute<FileroSchema.AnyClass> Customer = new FileroSchema.SinglevaluedReferenceAttribute<>(
				CLASS, "Customer", FileroDataType.REFERENCE, FileroSchema.AnyClass.CLASS);

		private FInvoice_() {
			super("Invoice");
		}

		@Override
		public FileroSchema.AbstractAttribute<?>[] attributes() {
			// Only these three attributes are typed here. The server class also has Paid, Due,
			// Scan and Notes, which tests reach by name.
			return new FileroSchema.AbstractAttribute<?>[] { Number, Amount, Customer };
		}
	}

	@Test
	void records() {
		try (FileroConnection con = ds.getConnection()) {
			FileroRecord customer = customer(con, "Initech", "a", "b");
			assertEquals(List.of("a", "b"), con.getRecord(customer.getId()).getAttribute("Tags").getValue());

			// a child record goes to the archive node named after its class below the parent's node
			FileroRecord invoice = con.newRecord(FInvoice_.CLASS, customer.getId(), null);
			assertTrue(invoice.isNew());
			assertEquals(".Archive.Customers.Invoice", invoice.getArchiveNodePath());
			invoice.set(FInvoice_.Number, "R-2");
			invoice.set(FInvoice_.Customer, customer.getId());
			long invoiceId = con.setRecord(invoice);
			assertEquals(invoiceId, invoice.getId());
			// The link is derived from the base URL: "/api/" is replaced by "/app/record.csp?id="
			// and the record id is appended.
			assertEquals(standIn.baseUrl.replace("/api/", "/app/record.csp?id=") + invoiceId, con.getWebLinkForRecord(invoice));

			// The extra attribute argument names the reference to load with the record, which lets
			// getRef return the customer whose Name is read.
			FileroRecord read = con.getRecord(invoiceId, FInvoice_.Customer);
			assertEquals("R-2", read.get(FInvoice_.Number));
			assertEquals("Initech", read.getRef(FInvoice_.Customer).getAttribute("Name").getValue());

			// several records at once: one changed, one new
			read.set(FInvoice_.Amount, 99.0);
			FileroRecord other = con.newRecord("Customer", ".Archive.Customers");
			other.getAttribute("Name").setValue("Hooli");
			// One call saves a changed record and a new one. The new record gets its id in the
			// process, as the later other.getId() depends on.
			con.setRecords(read, other);
			assertEquals(99.0, con.getRecord(invoiceId).get(FInvoice_.Amount));
			assertEquals("Hooli", con.getRecord(other.getId()).getAttribute("Name").getValue());

			// The arguments are the record, the new parent and the archive node id. Afterwards
			// both the parent's child list and the record descriptor must show the new parent.
			con.moveRecord(invoiceId, other.getId(), standIn.customers.getId());
			assertEquals(List.of(invoiceId), con.getChildRecordIds(other.getId()));
			FileroRecordDesc desc = con.getRecordDescriptor(invoiceId);
			assertEquals(Long.valueOf(other.getId()), desc.getParentId());
			assertEquals("R-2", desc.getIdentifier());

			// deleting a record deletes its children
			con.deleteRecord(other.getId());
			// After the cascade a missing record reads as null rather than an exception, and
			// descriptors for both deleted ids come back as an empty list.
			assertNull(con.getRecord(invoiceId));
			assertTrue(con.getRecordDescriptors(other.getId(), invoiceId).isEmpty());
		}
	}

	@Test
	void childRecordDataWithoutArchiveNodeGoesBelowItsParent() {
		try (FileroConnection con = ds.getConnection()) {
			long parentId = customer(con, "Vandelay").getId();
			// record data for a child record needs no archive node: saving takes the parent's node
			FileroRecordData data = FileroRecordData.forNew(FInvoice_.CLASS, parentId, null);
			data.setValue(FInvoice_.Number, "R-5");
			long id = con.setRecordData(data);
			FileroRecord invoice = con.getRecord(id);
			assertEquals(Long.valueOf(parentId), invoice.getParentId());
			assertEquals("R-5", invoice.get(FInvoice_.Number));
		}
	}

	@Test
	void newRecordDataKeepsAStoredRecordsId() {
		try (FileroConnection con = ds.getConnection()) {
			FileroRecord customer = customer(con, "Wonka");
			long id = customer.getId();
			// data made for a new record, applied to a stored one: saving updates it, it adds no second record
			FileroRecordData data = FileroRecordData.forNew("Customer", null, ".Archive.Customers");
			data.setValue("Name", "Wonka Industries");
			customer.setData(data);
			assertEquals(id, con.setRecord(customer));
			assertEquals("Wonka Industries", con.getRecord(id).getAttribute("Name").getValue());
			assertEquals(1, con.findAll("wonka").size());
		}
	}

	@Test
	void cachedRecordsFollowMoveAndDelete() {
		// A separate data source, so the Invoice caching turned on below affects this test only.
		FileroDataSource cached = standIn.dataSource();
		cached.getExtension(CacheControl.class).addCachedClass("Invoice");
		try (FileroConnection con = cached.getConnection()) {
			long id = invoice(con, "R-4");
			// This read fills the cache. The later reads after the move and the delete must show
			// the new parent and then null, not the cached copy.
			con.getRecord(id);
			long parentId = customer(con, "Soylent").getId();
			con.moveRecord(id, parentId, standIn.customers.getId());
			assertEquals(Long.valueOf(parentId), con.getRecord(id).getParentId());

			con.deleteRecord(id);
			assertNull(con.getRecord(id));
			// For a deleted record the metadata lookup throws. For a stored record whose stream
			// was cleared, as in streams(), it returns null instead.
			assertThrows(FileroNotFoundException.class, () -> con.getStreamMetadata(id, "Scan"));
		}
	}

	@Test
	void streams() throws IOException {
		try (FileroConnection con = ds.getConnection()) {
			long id = invoice(con, "R-3");
			byte[] png = png(300, 150);
			con.setBinaryStream(id, "Scan", "scan.png", new ByteArrayInputStream(png));
			try (FileroBinaryStream stream = con.openBinaryStream(id, "Scan"); InputStream in = stream.getInputStream()) {
				assertEquals("scan.png", stream.getFileName());
				assertArrayEquals(png, in.readAllBytes());
			}
			FileroStreamMetadata meta = con.getStreamMetadata(id, "Scan");
			assertEquals(Long.valueOf(png.length), meta.getFileSize());
			// The preview fits within 100x100 and keeps the aspect ratio: 300x150 scaled by one
			// third gives 100x50.
			BufferedImage preview = ImageIO.read(new ByteArrayInputStream(con.getBinaryStreamPreview(id, "Scan", 100, 100)));
			assertEquals(100, preview.getWidth());
			assertEquals(50, preview.getHeight());

			con.setTextStream(id, "Notes", "notes.txt", new StringReader("paid in cash"));
			assertEquals("paid in cash", con.openTextStream(id, "Notes").getString());
			// A null file name and a null stream clear the stream, after which opening it and
			// reading its metadata both return null.
			con.setBinaryStream(id, "Scan", null, null);
			assertNull(con.openBinaryStream(id, "Scan"));
			assertNull(con.getStreamMetadata(id, "Scan"));

			long docId = con.addDocument(id, "contract.txt", new ByteArrayInputStream("text".getBytes(StandardCharsets.UTF_8)), "admin", "jdoe");
			assertEquals("contract.txt", con.getRecord(docId).getAttribute("Name").getValue());
			// getChildRecordIds with a class name lists only the children of that class.
			assertEquals(List.of(docId), con.getChildRecordIds(id, "Document"));
		}
	}

	/**
	 * Encodes a blank RGB image as PNG. Its byte length is what the stream metadata must report as
	 * the file size.
	 */
	private static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	void search() {
		try (FileroConnection con = ds.getConnection()) {
			long id = customer(con, "Globex Corp").getId();
			customer(con, "Globex Ltd");
			// The form Class(Attr="value") matches one record exactly, while the plain term
			// "globex" matches both names regardless of case and so makes findUnique throw.
			assertEquals(id, con.findUnique("Customer(Name=\"Globex Corp\")").getId());
			assertEquals(2, con.findAll("globex").size());
			assertThrows(FileroNonUniqueRecordException.class, () -> con.findUnique("globex"));
			assertNull(con.findAny("Customer(Name=\"Nobody\")"));

			FileroRecord globex = con.getRecord(id);
			globex.getAttribute("Name").setValue("Globex Inc");
			con.setRecord(globex);
			// After the rename the old name is found only when all versions are searched, where
			// the record's earlier version still carries it.
			assertEquals(0, con.globalSearch(FileroSearchType.CURRENT_VERSION, "Customer(Name=\"Globex Corp\")").getHits());
			assertEquals(List.of(id), con.globalSearch(FileroSearchType.ALL_VERSIONS, "Customer(Name=\"Globex Corp\")").getIds());
			assertEquals(List.of(id), con.exactSearch(FileroSearchType.CURRENT_VERSION, "globex", "Name", "Globex Inc").getIds());
		}
	}

	@Test
	void usersAndGroups() {
		try (FileroConnection con = ds.getConnection()) {
			assertTrue(con.getUserNames().containsAll(List.of("admin", "jdoe")));
			// User lookup ignores case, and an unknown user name returns null.
			assertEquals("jdoe", con.getUser("JDOE").getUserName());
			assertNull(con.getUser("nobody"));

			FileroUser user = con.newUser("mmuster");
			assertTrue(user.isNew());
			user.setPassword("pw");
			user.setLastName("Muster");
			long userId = con.setUser(user);
			assertEquals("Muster", con.getUser(userId).getLastName());
			assertTrue(con.getUsers().stream().anyMatch(u -> u.getUserName().equals("mmuster")));

			FileroUserGroup group = con.newUserGroup("Auditors");
			group.setDescription("audit");
			long groupId = con.setUserGroup(group);
			assertEquals("audit", con.getUserGroup("Auditors").getDescription());
			assertTrue(con.getUserGroupNames().contains("Auditors"));
			// The members of the fixture's Staff group, in the order the fixture adds them.
			assertEquals(List.of("admin", "jdoe"), con.getUserGroup("Staff").getMembers());
			assertEquals(groupId, con.getUserGroups().stream().filter(g -> g.getName().equals("Auditors")).findFirst().get().getId());
		}
		// a connection for another user is made by impersonation; that user may not manage users
		ds.getExtension(UserAuthentication.class).authenticate("mmuster", "pw");
		// The data source authenticates as the new user and then opens a connection for the
		// non-administrator fixture user. Reading an empty id list must still work, while creating
		// a user is denied.
		try (FileroConnection con = ds.getConnection("jdoe")) {
			assertNotNull(con.getRecords(List.of()));
			assertThrows(de.bellero.filero.datasource.FileroAccessDeniedException.class, () -> con.newUser("x"));
		}
	}

	@Test
	void schemaAndBeanExport(@TempDir Path dir) throws IOException {
		try (FileroConnection con = ds.getConnection()) {
			customer(con, "Umbrella");
		}
		// The class patterns "Cust*" and "Invoice" select the classes to export. The enum mapping
		// on Customer.Name writes one constant per stored Name, so the customer stored just above
		// yields __Umbrella.
		FileroSchemaExporter schemaExporter = new FileroSchemaExporter(ds, dir.toFile(), "gen.schema", "Cust*", "Invoice");
		schemaExporter.setArchiveNamePatterns("*");
		schemaExporter.addEnumMapping("Customer", "Name");
		schemaExporter.exportSchema();
		new FileroBeanExporter(ds, dir.toFile(), "gen.beans", "Invoice").exportBeans();

		String customer = Files.readString(dir.resolve("gen/schema/FCustomer_.java"));
		assertTrue(customer.contains("public static final long __Umbrella = "), customer);
		assertTrue(Files.readString(dir.resolve("gen/schema/FArchives.java")).contains("Customers"));
		assertTrue(Files.exists(dir.resolve("gen/beans/FInvoice.java")));

		// the generated sources compile against the library
		List<String> sources;
		try (Stream<Path> files = Files.walk(dir)) {
			sources = files.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
		}
		// Builds the javac arguments. After these insertions the list reads -cp, the test's class
		// path, -d, dir/classes, and then the sources, so the generated code compiles against the
		// library on the test class path.
		sources.add(0, "-d");
		sources.add(1, dir.resolve("classes").toString());
		sources.add(0, System.getProperty("java.class.path"));
		sources.add(0, "-cp");
		// The compiler returns 0 only on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, sources.toArray(new String[0])));
		// File.length() is 0 for a missing file, so this checks that the class file was written.
		assertFalse(new File(dir.toFile(), "classes/gen/schema/FCustomer_.class").length() == 0);
	}
}
