package de.bellero.filero.datasource.ws.jaxws;

import static filero.standin.FileroStandInStore.field;
import static filero.standin.FileroStandInStore.reference;

import com.torrovex.jaxws.FieldDefinitionType;
import com.torrovex.jaxws.StringDefinitionType;

import filero.standin.FileroStandInServer;
import filero.standin.FileroStandInStore;
import filero.standin.FileroStandInStore.ArchiveNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts a stand-in FILERO server with a small catalog: archive ".Archive" with the nodes ".Archive.Customers" (with
 * ".Archive.Customers.Invoice") and ".Archive.Closed" (read-only), the classes Customer, Invoice (with a binary stream "Scan" and a text stream "Notes")
 * (its Number has the text pattern 1"R-"1.N) and Document, the users admin (administrator) and jdoe, and the group Staff.
 */
final class StandInFixture implements AutoCloseable {

	final FileroStandInServer server;

	final String baseUrl;

	final ArchiveNode archive;

	final ArchiveNode customers;

	final ArchiveNode closed;

	StandInFixture() throws Exception {
		this(new FileroStandInStore());
	}

	StandInFixture(FileroStandInStore store) throws Exception {
		store.addUser("admin", "admin", true);
		store.addUser("jdoe", "secret", false);
		store.addGroup("Staff", "all staff", "admin", "jdoe");
		// A null parent makes the root node; the last argument marks a node read-only.
		archive = store.addArchiveNode(null, "Archive", false);
		customers = store.addArchiveNode(archive.getId(), "Customers", false);
		closed = store.addArchiveNode(archive.getId(), "Closed", true);
		// This node receives child records of class Invoice stored below a Customers record, as
		// ".Archive.Customers.Invoice".
		store.addArchiveNode(customers.getId(), "Invoice", false);
		store.addClass("Customer", field("Name", "String", false, true), field("Tags", "String", true, false));
		// The cast holds only because this field is of type "String".
		FieldDefinitionType number = field("Number", "String", false, true);
		((StringDefinitionType) number).setPattern("1\"R-\"1.N");
		store.addClass("Invoice", number, field("Amount", "Float", false, false),
				field("Paid", "Boolean", false, false), field("Due", "Date", false, false),
				reference("Customer", "Customer", false), field("Scan", "BinaryStream", false, false),
				field("Notes", "TextStream", false, false));
		store.addClass("Document", field("Name", "String", false, false), field("Creator", "String", false, false),
				field("Owner", "String", false, false), field("Content", "BinaryStream", false, false));
		// two classes per catalog part, so that the catalog comes in several parts
		store.setCatalogPartSize(2);
		server = new FileroStandInServer(store);
		// Port 0 takes any free port; the returned URL carries the one chosen.
		baseUrl = server.start(0);
	}

	FileroStandInStore store() {
		return server.store();
	}

	/**
	 * Each call gives a new data source, so configuration made on it stays local.
	 */
	JaxWsFileroDataSource dataSource() {
		return dataSource(new HashMap<>());
	}

	JaxWsFileroDataSource dataSource(Map<String, Object> configuration) {
		// Always logs in as admin, the administrator.
		return new JaxWsFileroDataSource(baseUrl, "admin", "admin", configuration);
	}

	@Override
	public void close() {
		server.stop();
	}
}
