package de.bellero.adept2.xml1.base.configuration;

import de.bellero.adept2.base.configuration.ConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Marshalling methods for exceptions that occurred during configuration of
 * BelleRo components.
 */
public class CNFMarshaller {
	
	/**
	 * Marshals a {@link ConfigurationException} so that it can be embedded as a child of another
	 * XML node. <code>parent</code> and <code>nsRoot</code> may be the same {@link Element}. The
	 * two are separated to represent the fact that the marshalled exception is embedded within
	 * another structure. Generally speaking, <code>parent</code> is the <code>&lt;fault></code>
	 * element that encloses the marshalled exception and <code>nsRoot</code> is the XML node to which
	 * the namespace definitions should be added. Nothing is marshalled if the exception has no message.
	 * 
	 * @param ce
	 *            The {@link ConfigurationException} that should be marshalled.
	 * @param parent
	 *            An XML node to which a new XML element representing configuration exception
	 *            {@code ce} will be added.
	 * @param nsRoot
	 *            The XML node to which namespace definitions should be added.
	 */
	public static void marshalConfigurationException(ConfigurationException ce, Node parent, Element nsRoot) {
		// A null message means no element and no namespace declaration are written, so the parent
		// keeps no trace of the exception.
		if(ce.getMessage() == null)
			return;
		Document doc = parent.getOwnerDocument();
		
		// namespace declarations
		String ns = "http://bellero.de/adept2/xml1/base/configuration";
		String nsPrefix = "cnf";
		// The prefix is declared on nsRoot rather than on the new element, so several marshalled
		// children share one declaration and the declaration sits where the enclosing structure
		// expects it.
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + nsPrefix, ns);
		
		// <cnf:message>...</..>
		Element node = doc.createElementNS(ns, nsPrefix + ':' + "message");
		// setTextContent escapes markup characters, so any message text is stored as plain text.
		node.setTextContent(ce.getMessage());
		parent.appendChild(node);
	}
	
}
