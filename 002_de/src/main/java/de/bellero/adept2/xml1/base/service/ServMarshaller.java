package de.bellero.adept2.xml1.base.service;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.util.types.Triple;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Marshaller methods for objects from the package
 * de.bellero.adept2.base.service.
 */
public class ServMarshaller
{

    /**
     * Generic marshaller method for Triple<String, String, String>.
     * 
     * @param serviceInstanceName
     *            The marshalled object
     * @param parent
     *            the structure will be appended to this parent in the DOM
     *            representation of the SOAP message
     * @param nsRoot
     *            root element of the XML structure. Namespace definitions to be
     *            used in the XML structure must be added to this element.
     */
    public static void marshalServiceInstanceName(Triple<String, String, String> serviceInstanceName, Node parent, Element nsRoot)
    {
        Document doc = parent.getOwnerDocument();
        // The prefix is declared on nsRoot so every "serv:" element below resolves to the same
        // namespace once serialized.
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:".concat("serv"), "http://bellero.de/adept2/xml1/base/service");
        // Only the first value, the cluster name, is optional; node and instance name elements are
        // always written, even when their text is null.
        if (serviceInstanceName.getFirst() != null)
        {
            Element child = doc.createElementNS("http://bellero.de/adept2/xml1/base/service", "serv:".concat("clusterName"));
            child.setTextContent(serviceInstanceName.getFirst());
            parent.appendChild(child);
        }
        Element child = doc.createElementNS("http://bellero.de/adept2/xml1/base/service", "serv:".concat("nodeName"));
        child.setTextContent(serviceInstanceName.getSecond());
        parent.appendChild(child);
        child = doc.createElementNS("http://bellero.de/adept2/xml1/base/service", "serv:".concat("serviceInstanceName"));
        child.setTextContent(serviceInstanceName.getThird());
        parent.appendChild(child);
    }

    /**
     * Generic marshaller method for ServiceNotKnownExceptions.
     * 
     * @param snke
     *            The marshalled object
     * @param parent
     *            the structure will be appended to this parent in the DOM
     *            representation of the SOAP message
     * @param nsRoot
     *            root element of the XML structure. Namespace definitions to be
     *            used in the XML structure must be added to this element.
     */
    public static void marshalServiceNotKnownException(ServiceNotKnownException snke, Node parent, Element nsRoot)
    {
        Document doc = parent.getOwnerDocument();
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:".concat("serv"), "http://bellero.de/adept2/xml1/base/service");
        // The cluster name, service instance and message are optional and are omitted when null;
        // serviceType is always written.
        if (snke.getClusterName() != null)
        {
            Element child = doc.createElementNS("http://bellero.de/adept2/xml1/base/service", "serv:".concat("clusterName"));
            child.setTextContent(snke.getClusterName());
            parent.appendChild(child);
        }
        Element child = doc.createElementNS("http://bellero.de/adept2/xml1/base/service", "serv:".concat("serviceType"));
        child.setTextContent(snke.getServiceType());
        parent.appendChild(child);
        if (snke.getServiceInstance() != null)
        {
            child = doc.createElementNS("http://bellero.de/adept2/xml1/base/service", "serv:".concat("serviceInstance"));
            child.setTextContent(snke.getServiceInstance());
            parent.appendChild(child);
        }
        if (snke.getMessage() != null)
        {
            child = doc.createElementNS("http://bellero.de/adept2/xml1/base/service", "serv:".concat("message"));
            child.setTextContent(snke.getMessage());
            parent.appendChild(child);
        }
    }
}
