/*
 * Runs one end-to-end pass through the data source API from main. It opens one connection and
 * prints the archive tree and each class with its attributes. It then creates a customer and an
 * invoice that points to the customer by id, and rereads, changes and moves the invoice. After
 * that it attaches and reads back a binary stream, searches, deletes, and lists users and groups.
 * The ids that setRecord returns carry through every later step, so the steps must stay in this
 * order. Once the connection is closed, the exporters work from the data source to write Java
 * sources, and the files written are listed.
 */
package de.bellero.filero.datasource.example;

import de.bellero.filero.datasource.FileroArchiveNode;
import de.bellero.filero.datasource.FileroBinaryStream;
import de.bellero.filero.datasource.FileroCatalog;
import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroConnection;
import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroRecord;
import de.bellero.filero.datasource.FileroRecordDesc;
import de.bellero.filero.datasource.FileroSearchType;
import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.FileroUserGroup;
import de.bellero.filero.datasource.codegen.FileroBeanExporter;
import de.bellero.filero.datasource.codegen.FileroSchemaExporter;
import de.bellero.filero.datasource.ws.jaxws.JaxWsFileroDataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Example of the FILERO data source library: logs in, browses the archive and the catalog, creates, reads, changes,
 * moves and deletes records, writes and reads a stream, searches, lists users and groups and exports the schema and
 * the beans, printing what it gets. Written for the sample data of the stand-in server (archive ".Archive" with
 * ".Archive.Invoices", classes Customer and Invoice with a binary stream "Scan").
 * <p>
 * Arguments: base URL, user, password, output directory of the export.
 */
public final class FileroExample {

	private FileroExample() {
	}

	public static void main(String[] args) throws IOException {
		// The four arguments are read by position below, so any other count stops the program with
		// status 2 before a connection is made.
		if (args.length != 4) {
			System.err.println("usage: FileroExample <base URL> <user> <password> <output directory>");
			System.exit(2);
		}
		// Only the base URL, user and password go to the data source; the output directory is used
		// after the connection is closed.
		FileroDataSource ds = new JaxWsFileroDataSource(args[0], args[1], args[2]);
		try (FileroConnection con = ds.getConnection()) {
			System.out.println("Logged in as " + args[1] + "; server " + con.getSystemInformation().getVersion());

			// archive and catalog
			FileroCatalog catalog = con.getCatalog();
			for (FileroArchiveNode archive : catalog.getArchives()) {
				// The catalog is passed along so the recursion can turn child ids into nodes; each
				// top-level archive starts at no indentation.
				printArchiveNode(catalog, archive, "");
			}
			for (FileroClass fileroClass : catalog.getClasses()) {
				StringBuilder attributes = new StringBuilder();
				for (FileroClass.Attribute<?> attribute : fileroClass.getAttributes()) {
					// Each attribute adds a space, its name, a colon and its type, so a class with
					// two attributes prints two such pairs after its name.
					attributes.append(' ').append(attribute.getName()).append(':').append(attribute.getType());
				}
				System.out.println("Class " + fileroClass.getName() + attributes);
			}

			// create, read, change and move records
			FileroRecord customer = con.newRecord("Customer", ".Archive");
			customer.getAttribute("Name").setValue("Initech");
			// setRecord returns the id of the stored record, and the invoice stores this id in its
			// Customer attribute as the link.
			long customerId = con.setRecord(customer);
			FileroRecord invoice = con.newRecord("Invoice", ".Archive");
			invoice.getAttribute("Number").setValue("R-1");
			invoice.getAttribute("Amount").setValue(120.0);
			invoice.getAttribute("Customer").setValue(customerId);
			long invoiceId = con.setRecord(invoice);
			System.out.println("Created customer " + customerId + " and invoice " + invoiceId);

			FileroRecord read = con.getRecord(invoiceId);
			// The cast expects the Customer attribute to hold a Long, which matches the long id
			// stored above.
			FileroRecord readCustomer = con.getRecord((Long) read.getAttribute("Customer").getValue());
			System.out.println("Read invoice " + read.getAttribute("Number").getValue() + ", amount "
					+ read.getAttribute("Amount").getValue() + ", customer " + readCustomer.getAttribute("Name").getValue());
			read.getAttribute("Amount").setValue(99.5);
			con.setRecord(read);
			// Reads the invoice again instead of printing the local object, so the amount shown is
			// the one fetched after saving.
			System.out.println("Changed amount: " + con.getRecord(invoiceId).getAttribute("Amount").getValue());

			// Puts the invoice below the customer record and into the sub-archive; the descriptor
			// read next shows both the parent id and the node path.
			con.moveRecord(invoiceId, customerId, ".Archive.Invoices");
			FileroRecordDesc moved = con.getRecordDescriptor(invoiceId);
			System.out.println("Moved invoice below record " + moved.getParentId() + " into " + moved.getArchiveNodePath());

			// streams
			byte[] scan = "scanned invoice R-1".getBytes(StandardCharsets.UTF_8);
			// No media type is passed here, only the stream attribute name, a file name and the
			// bytes.
			con.setBinaryStream(invoiceId, "Scan", "scan.txt", new ByteArrayInputStream(scan));
			try (FileroBinaryStream stream = con.openBinaryStream(invoiceId, "Scan")) {
				System.out.println("Stream " + stream.getFileName() + " (" + stream.getMediaType() + "): "
						+ new String(stream.getBytes(), StandardCharsets.UTF_8));
			}

			// search
			System.out.println("Search Invoice(Number=\"R-1\"): " + con.findAllIds("Invoice(Number=\"R-1\")"));
			System.out.println("Full text search initech: "
					+ con.globalSearch(FileroSearchType.CURRENT_VERSION, "initech").getIds());

			// deleting the customer deletes the invoice below it
			con.deleteRecord(customerId);
			System.out.println("Deleted customer; invoice now " + con.getRecord(invoiceId));

			// users and groups
			for (FileroUser user : con.getUsers()) {
				System.out.println("User " + user.getUserName() + " (" + user.getId() + ")");
			}
			for (FileroUserGroup group : con.getUserGroups()) {
				System.out.println("Group " + group.getName() + ": " + group.getMembers());
			}
		}

		// schema and beans as Java sources
		File outDir = new File(args[3]);
		// Both exporters get the data source rather than the connection, which is closed by this
		// point.
		FileroSchemaExporter schemaExporter = new FileroSchemaExporter(ds, outDir, "example.schema", "*");
		schemaExporter.setArchiveNamePatterns("*");
		schemaExporter.exportSchema();
		new FileroBeanExporter(ds, outDir, "example.beans", "*").exportBeans();
		// Files.walk keeps directory handles open until its stream is closed, hence the
		// try-with-resources; sorting gives a stable order for the printed list.
		try (Stream<Path> files = Files.walk(outDir.toPath())) {
			files.filter(Files::isRegularFile).sorted().forEach(file -> System.out.println("Exported " + file));
		}
	}

	/**
	 * Depth-first: each level adds two spaces of indentation, so .Archive prints at indent 0 and
	 * .Archive.Invoices at indent 2.
	 */
	private static void printArchiveNode(FileroCatalog catalog, FileroArchiveNode node, String indent) {
		System.out.println(indent + "Archive node " + node.getArchiveNodePath() + " (" + node.getId() + ")");
		for (long childId : node.getChildNodeIds()) {
			printArchiveNode(catalog, catalog.getArchiveNode(childId), indent + "  ");
		}
	}
}
