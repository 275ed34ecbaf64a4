package de.bellero.adept2.xml1.model.graphical;

import de.bellero.adept2.model.graphical.ProcessImageData;
import de.bellero.adept2.model.graphical.Rectangle;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Marshals objects of the graphical model into XML.
 */
public class GRPMarshaller {

	/** The namespace of the graphical model. */
	protected static final String NS = "http://bellero.de/adept2/xml1/model/graphical";

	/**
	 * Marshals the given {@link ProcessImageData} into a given XML node: the type of the image, the
	 * image itself (Base64), its size and the areas of the nodes and data elements.
	 * 
	 * @param pid
	 *            the image data to marshal
	 * @param parent
	 *            target XML node for the image data
	 * @param nsRoot
	 *            root element of the entire XML document
	 */
	public static void marshalProcessImageData(ProcessImageData pid, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		// The grp prefix is declared once on the root so nested elements need no declaration of
		// their own. Repeated calls set the same value again, which is harmless.
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:grp", NS);

		Element child = doc.createElementNS(NS, "grp:type");
		child.setTextContent(pid.getType());
		parent.appendChild(child);

		child = doc.createElementNS(NS, "grp:image");
		BasicMarshaller.marshalByteArray(pid.getImage(), child);
		parent.appendChild(child);

		// Only the image size is optional. The node and data element area elements are always
		// written, possibly empty.
		if (null != pid.getImageSize()) {
			child = doc.createElementNS(NS, "grp:imageSize");
			marshalRectangle(pid.getImageSize(), child, nsRoot);
			parent.appendChild(child);
		}

		child = doc.createElementNS(NS, "grp:nodeArea");
		marshalAreaMap(pid.getNodeArea(), child, nsRoot);
		parent.appendChild(child);

		child = doc.createElementNS(NS, "grp:dataElementArea");
		marshalAreaMap(pid.getDataElementArea(), child, nsRoot);
		parent.appendChild(child);
	}

	/**
	 * Marshals the given {@link Rectangle} into a given XML node; only the set (non-negative) parts
	 * are written.
	 * 
	 * @param r
	 *            the rectangle
	 * @param parent
	 *            target XML node for the rectangle
	 * @param nsRoot
	 *            root element of the entire XML document
	 */
	public static void marshalRectangle(Rectangle r, Node parent, Element nsRoot) {
		Document doc = parent.getOwnerDocument();
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:grp", NS);

		appendInteger(doc, parent, "grp:x", r.getX());
		appendInteger(doc, parent, "grp:y", r.getY());
		appendInteger(doc, parent, "grp:width", r.getWidth());
		appendInteger(doc, parent, "grp:height", r.getHeight());
		Element child = doc.createElementNS(NS, "grp:relative");
		// A null relative flag is written as false, so on reading, unset and false cannot be told
		// apart.
		BasicMarshaller.marshalBoolean(Boolean.TRUE.equals(r.isRelative()), child);
		parent.appendChild(child);
	}

	/**
	 * Marshals areas by identifier as list of entries with the identifier and the rectangle.
	 */
	private static void marshalAreaMap(Map<Integer, ? extends Rectangle> areas, Node parent, Element nsRoot) {
		// A null map leaves the element empty, exactly like an empty map.
		if (null == areas) {
			return;
		}
		Document doc = parent.getOwnerDocument();
		for (Map.Entry<Integer, ? extends Rectangle> e : areas.entrySet()) {
			Element entry = doc.createElementNS(NS, "grp:entry");
			Element id = doc.createElementNS(NS, "grp:id");
			// Keys must not be null: intValue() on a null key throws NullPointerException.
			BasicMarshaller.marshalInteger(e.getKey().intValue(), id);
			entry.appendChild(id);
			Element area = doc.createElementNS(NS, "grp:area");
			marshalRectangle(e.getValue(), area, nsRoot);
			entry.appendChild(area);
			parent.appendChild(entry);
		}
	}

	/**
	 * Appends an element with the value if it is set (not negative).
	 */
	private static void appendInteger(Document doc, Node parent, String name, Integer value) {
		// Zero and positive values are written, negatives mean unset. For example, x=0 is written
		// and width=-1 is omitted.
		if (null != value && -1 < value.intValue()) {
			Element child = doc.createElementNS(NS, name);
			BasicMarshaller.marshalInteger(value.intValue(), child);
			parent.appendChild(child);
		}
	}
}
