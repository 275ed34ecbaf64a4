package de.bellero.adept2.xml1.base.sessionmanagement;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML marshaller to (cf.) de.bellero.adept2.base.sessionmanagement Objects
 */
public class SMMarshaller
{

    /**
     * Converts the data of a ClientSessionFactory object into a DOM structure which is appended to a parent.
     *
     * @param csf
     *            ClientSessionFactory to serialize
     * @param services
     *            Array of services
     * @param parent
     *            Parent node
     * @param nsRoot
     *            Root element of the DOM tree
     * @throws IOException
     *             An IO error occurred
     */
    public static void marshalClientSessionFactory(ClientSessionFactory csf, URI[] services, Node parent, Element nsRoot) throws IOException
    {

        // All elements come from the parent's owner document, so parent must already belong to a
        // document. New nodes are appended under parent, while nsRoot only receives the namespace
        // declaration.
        Document doc = parent.getOwnerDocument();
        final String ns = "sm";
        // The prefix declaration is written on nsRoot on every call. Setting the same attribute
        // again replaces it with the same value, so nested calls are harmless. Every method here
        // must use the same prefix sm and the same namespace URI.
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + ns, "http://bellero.de/adept2/xml1/base/sessionmanagement");
        // The RichAgent goes inside sm:agent, and marshalRichAgent wraps the QualifiedAgent in a
        // second sm:agent, giving agent/agent/agentID.
        // SMUnmarshaller.unmarshalClientSessionFactory reads the first element as the RichAgent
        // and the next one as the token, so this order must be kept.
        Element child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":agent");
        marshalRichAgent(csf.getAuthenticatedAgent(), child, nsRoot);
        parent.appendChild(child);
        child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":token");
        // The IOException declared here can come from Base64-encoding the token.
        SMMarshaller.marshalSignedSecurityToken(csf.getSessionToken(services).getSecurityToken(), child);
        parent.appendChild(child);

    }

    /**
     * Converts the data of an array of ClientSessionFactory objects into a DOM structure which is appended to a parent
     *
     * @param csfList
     *            ClientSessionFactory to serialize
     * @param services
     *            Array of services
     * @param parent
     *            Parent node
     * @param nsRoot
     *            Root element of the DOM tree
     * @throws IOException
     *             An IO error occured
     */
    public static void marshalClientSessionFactoryList(ClientSessionFactory[] csfList, URI[] services, Node parent, Element nsRoot)
            throws IOException
    {
        Document doc = parent.getOwnerDocument();
        final String ns = "sm";
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + ns, "http://bellero.de/adept2/xml1/base/sessionmanagement");
        // Each factory gets its own sm:csDetails wrapper, in array order. An empty array appends
        // nothing, and a null array throws NullPointerException.
        for (ClientSessionFactory csf : csfList)
        {
            Element csd = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":csDetails");
            marshalClientSessionFactory(csf, services, csd, nsRoot);
            parent.appendChild(csd);
        }
    }

    /**
     * Converts the data of an SessionFactory object into a DOM structure which is appended to a parent.
     *
     * @param sf
     *            SessionFactory to serialize
     * @param services
     *            Array of services
     * @param parent
     *            Parent node
     * @param nsRoot
     *            Root element of the DOM tree
     * @throws IOException
     *             An IO error occured
     */
    public static void marshalSessionFactory(SessionFactory sf, URI[] services, Node parent, Element nsRoot) throws IOException
    {
        Document doc = parent.getOwnerDocument();
        final String ns = "sm";
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + ns, "http://bellero.de/adept2/xml1/base/sessionmanagement");
        // Only the token is written here; unlike marshalClientSessionFactory there is no agent
        // element.
        Element child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":token");
        SMMarshaller.marshalSignedSecurityToken(sf.getSessionToken(services).getSecurityToken(), child);
        parent.appendChild(child);
    }

    /**
     * Converts the data of a QualifiedAgent object into a DOM structure which is appended to a parent.
     *
     * @param qa
     *            QualifiedAgent to serialize
     * @param parent
     *            Parent node
     * @param nsRoot
     *            Root element of the DOM tree
     */
    public static void marshalQualifiedAgent(QualifiedAgent qa, Node parent, Element nsRoot)
    {

        Document doc = parent.getOwnerDocument();
        final String ns = "sm";
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + ns, "http://bellero.de/adept2/xml1/base/sessionmanagement");
        // Children are written in a fixed order: agentID, agentUserName, orgPositionID,
        // orgPositionName, then the optional userSessionID. SMUnmarshaller.unmarshalQualifiedAgent
        // reads the first four by position, not by name.
        Node element = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":agentID");
        // IDs are written as decimal text, e.g. 42 becomes "42" and -7 becomes "-7".
        String tmp = Long.toString(qa.getAgentID());
        element.setTextContent(tmp);
        parent.appendChild(element);
        element = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":agentUserName");
        tmp = qa.getAgentUserName();
        element.setTextContent(tmp);
        parent.appendChild(element);
        element = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":orgPositionID");
        tmp = Long.toString(qa.getOrgPositionID());
        element.setTextContent(tmp);
        parent.appendChild(element);
        element = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":orgPositionName");
        tmp = qa.getOrgPositionName();
        element.setTextContent(tmp);
        parent.appendChild(element);

        // userSessionID is omitted when null and must stay last. The unmarshaller checks only the
        // tag of the fifth element to choose which QualifiedAgent.create overload to call.
        String sessionID = qa.getUserSessionID();
        if (sessionID != null)
        {
            element = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":userSessionID");
            element.setTextContent(sessionID);
            parent.appendChild(element);
        }
    }

    /**
     * Converts the data of a collection of QualifiedAgent objects into a DOM structure which is appended to a parent.
     *
     * @param agentList
     *            Collection of qualified agents
     * @param parent
     *            Parent node
     * @param nsRoot
     *            Root element of the DOM tree
     */
    public static void marshalQualifiedAgentList(Collection<QualifiedAgent> agentList, Node parent, Element nsRoot)
    {

        Document doc = parent.getOwnerDocument();
        final String ns = "sm";
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + ns, "http://bellero.de/adept2/xml1/base/sessionmanagement");
        // A null collection writes nothing, the same as an empty one. The namespace is still
        // declared on nsRoot in both cases.
        if (agentList != null)
        {
            for (QualifiedAgent qa : agentList)
            {
                Node agent;
                // Each agent gets its own sm:qualifiedAgent wrapper, so the list and set
                // unmarshallers can read one agent per child element.
                agent = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":qualifiedAgent");
                SMMarshaller.marshalQualifiedAgent(qa, agent, nsRoot);
                parent.appendChild(agent);
            }
        }
    }

    /**
     * Converts the data of a RichAgent object into a DOM structure which is appended to a parent.
     *
     * @param ra
     *            RichAgent to serialize
     * @param parent
     *            Parent node
     * @param nsRoot
     *            Root element of the DOM tree
     */
    public static void marshalRichAgent(RichAgent ra, Node parent, Element nsRoot)
    {

        Document doc = parent.getOwnerDocument();
        final String ns = "sm";
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + ns, "http://bellero.de/adept2/xml1/base/sessionmanagement");
        // The order is agent, userReadableName, mailAddress, locale, then the optional
        // additionalAttributes. This matches the positional reads in
        // SMUnmarshaller.unmarshalRichAgent.
        Element child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":agent");
        SMMarshaller.marshalQualifiedAgent(ra.getQualifiedAgent(), child, nsRoot);
        parent.appendChild(child);
        child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":userReadableName");
        child.setTextContent(ra.getUserReadableName());
        parent.appendChild(child);
        child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":mailAddress");
        child.setTextContent(ra.getMailAddress());
        parent.appendChild(child);
        child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":locale");
        // On reading, the result is turned back into a string and parsed with LocaleTools.
        BasicMarshaller.marshalLocale(ra.getLocale(), child, nsRoot);
        parent.appendChild(child);

        // getAdditionalAttributes must not return null, because size() is called on it. An empty
        // map writes no element, and on reading a missing element yields an empty HashMap, so
        // empty round-trips to empty.
        Map<String, String> additionalAttributes = ra.getAdditionalAttributes();
        if (0 < additionalAttributes.size())
        {
            child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":additionalAttributes");
            BasicMarshaller.marshalStringMap(additionalAttributes, child, nsRoot);
            parent.appendChild(child);
        }
    }

    /**
     * Converts a map of QualifiedAgent objects with their respective RichAgent objects into a DOM structure which is
     * appended to a parent.
     *
     * @param map
     *            Map to serialize
     * @param parent
     *            Parent node
     * @param nsRoot
     *            Root element of the DOM tree
     */
    public static void marshalQualifiedRichAgentMap(Map<QualifiedAgent, RichAgent> map, Node parent, Element nsRoot)
    {

        Document doc = parent.getOwnerDocument();
        final String ns = "sm";
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + ns, "http://bellero.de/adept2/xml1/base/sessionmanagement");
        // Pairs appear in the map's entrySet iteration order, so the output order depends on the
        // map implementation.
        for (Map.Entry<QualifiedAgent, RichAgent> entry : map.entrySet())
        {
            Node pair = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":qualifiedRichAgentPair");
            SMMarshaller.marshalQualifiedRichAgentPair(entry.getKey(), entry.getValue(), pair, nsRoot);
            parent.appendChild(pair);
        }
    }

    /**
     * Writes the key as sm:qualifiedAgent and then the value as sm:richAgent inside the given pair
     * element.
     */
    static void marshalQualifiedRichAgentPair(QualifiedAgent qa, RichAgent ra, Node parent, Element nsRoot)
    {

        Document doc = parent.getOwnerDocument();
        final String ns = "sm";
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + ns, "http://bellero.de/adept2/xml1/base/sessionmanagement");
        Node child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":qualifiedAgent");
        marshalQualifiedAgent(qa, child, nsRoot);
        parent.appendChild(child);
        child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":richAgent");
        marshalRichAgent(ra, child, nsRoot);
        parent.appendChild(child);
    }

    /**
     * Converts a map of QualifiedAgent objects with UUID objects into a DOM structure which is appended to a parent.
     *
     * @param map
     *            Map to serialize
     * @param parent
     *            Parent node
     * @param nsRoot
     *            Root element of the DOM tree
     */
    public static void marshalQualifiedAgentUUIDMap(Map<QualifiedAgent, UUID> map, Node parent, Element nsRoot)
    {

        Document doc = parent.getOwnerDocument();
        final String ns = "sm";
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + ns, "http://bellero.de/adept2/xml1/base/sessionmanagement");
        for (Map.Entry<QualifiedAgent, UUID> entry : map.entrySet())
        {
            Node pair = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":qualifiedAgentUUIDPair");
            SMMarshaller.marshalQualifiedAgentUUIDPair(entry.getKey(), entry.getValue(), pair, nsRoot);
            parent.appendChild(pair);
        }
    }

    /**
     * Writes the key as sm:qualifiedAgent and then the UUID as sm:uuid inside the given pair
     * element.
     */
    static void marshalQualifiedAgentUUIDPair(QualifiedAgent qa, UUID uuid, Node parent, Element nsRoot)
    {

        Document doc = parent.getOwnerDocument();
        final String ns = "sm";
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + ns, "http://bellero.de/adept2/xml1/base/sessionmanagement");
        Node child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":qualifiedAgent");
        marshalQualifiedAgent(qa, child, nsRoot);
        parent.appendChild(child);
        child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":uuid");
        BasicMarshaller.marshalUUID(uuid, child);
        parent.appendChild(child);
    }

    /**
     * Converts the data of a SessionToken object into a DOM structure which is appended to a parent.
     *
     * @param session
     *            SessionToken to serialize
     * @param attributes
     *            List of Attributes
     * @param parent
     *            Parent node
     * @param nsRoot
     *            Root element of the DOM tree
     * @throws IOException
     *             An IO error occurred
     */
    public static void marshalSessionToken(SessionToken session, Map<String, String> attributes, Node parent, Element nsRoot)
            throws IOException
    {

        Document doc = parent.getOwnerDocument();
        final String ns = "sm";
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + ns, "http://bellero.de/adept2/xml1/base/sessionmanagement");
        // The order is sessionID, token, callingComponent, then the optional attributes.
        // SMUnmarshaller.unmarshalSessionToken reads the first three by position and any later
        // ones by tag name.
        Element child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":sessionID");
        BasicMarshaller.marshalUUID(session.getSessionID(), child);
        parent.appendChild(child);
        child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":token");
        SMMarshaller.marshalSignedSecurityToken(session.getSecurityToken(), child);
        parent.appendChild(child);
        child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":callingComponent");
        BasicMarshaller.marshalURIArray(session.getChildCallingComponent(), child, nsRoot);
        parent.appendChild(child);

        // A null or empty attributes map writes no element. Reading then passes null attributes to
        // the factory, so an empty map comes back as null.
        if ((attributes != null) && (attributes.size() > 0))
        {
            child = doc.createElementNS("http://bellero.de/adept2/xml1/base/sessionmanagement", ns + ":attributes");
            BasicMarshaller.marshalStringMap(attributes, child, nsRoot);
            parent.appendChild(child);
        }
    }

    /**
     * Writes a SignedSecurityToken object in Base64 encoding as text content of the given node.
     *
     * @param token
     *            Token to serialize
     * @param node
     *            Parent node
     * @throws IOException
     *             An IO error occured
     */
    private static void marshalSignedSecurityToken(SignedSecurityToken token, Element node) throws IOException
    {
        // The text must be readable by Base64.decodeToObject and castable to SignedSecurityToken
        // in SMUnmarshaller. setTextContent replaces any existing children of node.
        String serialized = Base64.encodeObject(token);
        node.setTextContent(serialized);

    }

}
