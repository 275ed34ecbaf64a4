package de.bellero.adept2.xml1.util;

import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ReportEntry;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Marshals objects of the package de.bellero.adept2.util into XML.
 */
public class UtilMarshaller {

	/** The namespace of the elements written by this class. */
	protected static final String NS = "http://bellero.de/adept2/xml1/util";

	/**
	 * Marshals the given {@link CheckReport} into a given XML node: its base, its preferred locale
	 * (if any) and the list of its entries.
	 * 
	 * @param cr
	 *            report to marshal.
	 * @param crXML
	 *            target XML node for the report.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalCheckReport(CheckReport cr, Node crXML, Element root) {
		Document doc = crXML.getOwnerDocument();
		// Each public method declares the util prefix on the root itself, so any of them can be
		// called alone. Setting the same attribute again replaces it.
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:util", NS);

		// The base element is always written. The locale element is written only when a locale is
		// set.
		Element child = doc.createElementNS(NS, "util:base");
		BasicMarshaller.marshalURI(cr.getBase(), child);
		crXML.appendChild(child);

		Locale locale = cr.getPreferredLocale();
		if (null != locale) {
			child = doc.createElementNS(NS, "util:preferredLocale");
			BasicMarshaller.marshalLocale(locale, child, root);
			crXML.appendChild(child);
		}

		// The list element is written even with no entries, so readers always find it. Entries
		// keep the report's order.
		List<? extends ReportEntry> entries = cr.getReportEntries();
		Element list = doc.createElementNS(NS, "util:reportEntryList");
		for (ReportEntry re : entries) {
			Element entry = doc.createElementNS(NS, "util:entry");
			marshalReportEntry(re, entry, root);
			list.appendChild(entry);
		}
		crXML.appendChild(list);
	}

	/**
	 * Marshals the given {@link ReportEntry} into a given XML node: its check ID, its type, the
	 * affected elements (if any) and its message.
	 * 
	 * @param re
	 *            report entry to marshal.
	 * @param reXML
	 *            target XML node for the entry.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalReportEntry(ReportEntry re, Node reXML, Element root) {
		Document doc = reXML.getOwnerDocument();
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:util", NS);

		Element child = doc.createElementNS(NS, "util:checkID");
		child.setTextContent(re.getCheckID());
		reXML.appendChild(child);

		child = doc.createElementNS(NS, "util:type");
		BasicMarshaller.marshalEnum(re.getReportEntryType(), child);
		reXML.appendChild(child);

		URI[] affected = re.getAffectedElements();
		// A null array and an empty array both omit the element, so a reader cannot tell them
		// apart.
		if (null != affected && 0 < affected.length) {
			child = doc.createElementNS(NS, "util:affectedElements");
			BasicMarshaller.marshalURIArray(affected, child, root);
			reXML.appendChild(child);
		}

		if (null != re.getMessage()) {
			child = doc.createElementNS(NS, "util:message");
			child.setTextContent(re.getMessage());
			reXML.appendChild(child);
		}
	}

	/**
	 * Marshals the given {@link DataSourceException} as a child to a node; only its message is
	 * written.
	 * 
	 * @param dse
	 *            the exception
	 * @param parent
	 *            the parent node
	 * @param root
	 *            the root element to store namespace information
	 */
	public static void marshalDataSourceException(DataSourceException dse, Node parent, Element root) {
		marshalMessage(dse.getMessage(), parent, root);
	}

	/**
	 * Marshals the given {@link LockException} as a child to a node: the type of the lock, the
	 * locked object and the owner of the lock (as text, if known) and the message.
	 * 
	 * @param le
	 *            the exception
	 * @param parent
	 *            the parent node
	 * @param root
	 *            the root element to store namespace information
	 */
	public static void marshalLockException(LockException le, Node parent, Element root) {
		Document doc = parent.getOwnerDocument();
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:util", NS);

		// The lock type is always written. The locked object and the owner are written only as
		// their toString text.
		Element child = doc.createElementNS(NS, "util:lockType");
		child.setTextContent(le.getLockType());
		parent.appendChild(child);

		if (null != le.getLockedObject()) {
			child = doc.createElementNS(NS, "util:lockedObject");
			child.setTextContent(le.getLockedObject().toString());
			parent.appendChild(child);
		}
		if (null != le.getLockOwner()) {
			child = doc.createElementNS(NS, "util:lockOwner");
			child.setTextContent(le.getLockOwner().toString());
			parent.appendChild(child);
		}
		marshalMessage(le.getMessage(), parent, root);
	}

	/**
	 * Writes the message element, if there is a message.
	 */
	private static void marshalMessage(String message, Node parent, Element root) {
		if (null != message) {
			// The prefix is declared only when a message is written, so an exception without a
			// message leaves both root and parent unchanged.
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:util", NS);
			Element child = parent.getOwnerDocument().createElementNS(NS, "util:message");
			child.setTextContent(message);
			parent.appendChild(child);
		}
	}
}
