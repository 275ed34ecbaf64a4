package de.bellero.adept2.util.xml;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A namespace context (e.g. for XPath queries) that looks the prefixes up in the declarations of a
 * DOM node; for a document, in those of its root element. The empty prefix stands for the default
 * namespace of the node.
 */
public class NamespaceLookup implements NamespaceContext {

	private final Node node;

	/**
	 * @param node the node (or document) whose namespace declarations are used
	 */
	public NamespaceLookup(Node node) {
		// A Document holds no namespace declarations itself, so lookups start at its root element.
		// A document without a root element leaves node null.
		this.node = node instanceof Document ? ((Document) node).getDocumentElement() : node;
	}

	@Override
	public String getNamespaceURI(String prefix) {
		if (null == prefix) {
			throw new IllegalArgumentException("The prefix must not be null.");
		}
		String ret;
		if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
			ret = XMLConstants.XML_NS_URI;
		}
		else if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
			ret = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
		}
		else {
			// The DOM lookup takes null, not "", for the default namespace, so the empty prefix is
			// mapped to null here.
			ret = null == node ? null : node.lookupNamespaceURI(prefix.isEmpty() ? null : prefix);
			if (null == ret) {
				// An unbound prefix yields the empty URI rather than null, as the NamespaceContext
				// contract requires.
				ret = XMLConstants.NULL_NS_URI;
			}
		}
		return ret;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		if (null == namespaceURI) {
			throw new IllegalArgumentException("The namespace URI must not be null.");
		}
		String ret;
		if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
			ret = XMLConstants.XML_NS_PREFIX;
		}
		else if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
			ret = XMLConstants.XMLNS_ATTRIBUTE;
		}
		else if (null != node && node.isDefaultNamespace(namespaceURI)) {
			ret = XMLConstants.DEFAULT_NS_PREFIX;
		}
		else {
			ret = null == node ? null : node.lookupPrefix(namespaceURI);
		}
		return ret;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		String prefix = getPrefix(namespaceURI);
		// Reports at most one prefix, even if several prefixes are bound to the URI.
		return null == prefix ? Collections.emptyIterator() : Collections.singletonList(prefix).iterator();
	}
}
