package de.bellero.adept2.model.resourcemodel.xml;

import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.util.Collection;
import java.util.Optional;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * {@link Resource} import for DOM elements
 */
public class DomImport extends XmlImport<Element> {

	/**
	 * Creates a new {@link DomImport} instance
	 *
	 * @param rmf
	 *          {@link ResourceModelFactory} to construct the objects
	 */
	public DomImport(ResourceModelFactory rmf) {
		super(rmf);
	}

	/**
	 * Constructs the objects represented by the given DOM document. Throws an exception if
	 * {@link #unmarshalResource(Object) unmarshalling} of one of the resources failed
	 *
	 * @param doc
	 *          input DOM document which is to be transformed
	 *
	 * @return the obtained {@link Resource} instances
	 */
	public Collection<Resource> getResources(Document doc) {
		// The resolver looks up type names in the same document, so ids in one document never
		// resolve against another.
		return getResources(doc.getDocumentElement(), id -> XmlHelper.getUdtNameForId(doc, id));
	}

	@Override
	protected boolean hasLocalName(Element e, String... localNames) {
		return XMLHelperTools.hasTagName(e, localNames);
	}

	@Override
	protected boolean hasAttribute(Element e, String localName) {
		boolean ret = false;
		if (null != e) {
			ret = e.hasAttribute(localName);
		}
		return ret;
	}

	@Override
	protected Element getFirstChild(Element e) {
		// The first child node may be text or whitespace; it is mapped to the first element.
		return XMLHelperTools.getElement(e.getFirstChild());
	}

	@Override
	protected Element getNextSibling(Element e) {
		return XMLHelperTools.nextElement(e);
	}

	@Override
	protected String getAttribute(Element e, String localName) {
		return e.getAttribute(localName);
	}

	@Override
	protected String getTextContent(Element e) {
		return e.getTextContent();
	}

	@Override
	protected Element getUdtValue(Element e) {
		Element ret = null;
		// Referenced values are searched only among the direct children of the document element,
		// and only when that element is a rootResource; otherwise the result is null.
		Optional<NodeList> nodeListOpt = Optional.of(e.getOwnerDocument()).map(d -> d.getDocumentElement())
				.filter(el -> XMLHelperTools.hasTagName(el, "rootResource")).map(el -> el.getChildNodes());

		// The text content of the referencing element is the id of the udtValue to look for.
		String idRef = e.getTextContent();

		if (nodeListOpt.isPresent()) {
			NodeList nodeList = nodeListOpt.get();
			for (int i = 0; nodeList.getLength() > i; i++) {
				Element curr = XMLHelperTools.getElement(nodeList.item(i));
				if (XMLHelperTools.hasTagName(curr, "udtValue") && idRef.equals(getAttribute(curr, "id"))) {
					ret = curr;
					break;
				}
			}
		}

		return ret;
	}

}
