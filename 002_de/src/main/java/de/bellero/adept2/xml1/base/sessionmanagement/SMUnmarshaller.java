package de.bellero.adept2.xml1.base.sessionmanagement;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultClientSessionFactory;
import de.bellero.adept2.core.client.AddAttrSessionFactory;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML unmarshaller from (cf.) de.bellero.adept2.base.sessionmanagement Objects
 */
public class SMUnmarshaller
{

    /**
     * Reads the data of a RichAgent object from its DOM representation.
     *
     * @param node
     *            DOM representation of the RichAgent
     * @return RichAgent
     */
    public static RichAgent unmarshalRichAgent(Node node)
    {

        Element child = XMLHelperTools.getElement(node.getFirstChild());
        QualifiedAgent agent = unmarshalQualifiedAgent(child);
        child = XMLHelperTools.nextElement(child);
        String userReadableName = child.getTextContent();
        child = XMLHelperTools.nextElement(child);
        String mailAddress = child.getTextContent();
        child = XMLHelperTools.nextElement(child);
        Locale locale = LocaleTools.parseLocaleString(BasicUnmarshaller.unmarshalLocale(child).toString());

        Map<String, String> additionalAttributes = new HashMap<>();
        child = XMLHelperTools.nextElement(child);
        if (child != null)
        {
            additionalAttributes = BasicUnmarshaller.unmarshalStringMap(child);
        }

        return new RichAgent(agent, userReadableName, mailAddress, locale, additionalAttributes);
    }

    /**
     * Reads a collection of QualifiedAgent objects from their DOM representation.
     *
     * @param node
     *            DOM representation of the collection of QualifiedAgent objects
     * @return Collection of QualifiedAgent objects
     */
    public static List<QualifiedAgent> unmarshalQualifiedAgentList(Node node)
    {

        List<QualifiedAgent> list = new ArrayList<>();
        Element child = XMLHelperTools.getElement(node.getFirstChild());
        while (child != null)
        {
            list.add(unmarshalQualifiedAgent(child));
            child = XMLHelperTools.nextElement(child);
        }
        return list;
    }

    /**
     * Reads a set of QualifiedAgent objects from their DOM representation.
     *
     * @param node
     *            DOM representation of the set of QualifiedAgent objects
     * @return Set of QualifiedAgent objects
     */
    public static Set<QualifiedAgent> unmarshalQualifiedAgentSet(Node node)
    {

        Set<QualifiedAgent> set = new HashSet<>();
        Element child = XMLHelperTools.getElement(node.getFirstChild());
        while (child != null)
        {
            set.add(unmarshalQualifiedAgent(child));
            child = XMLHelperTools.nextElement(child);
        }
        return set;
    }

    /**
     * Reads a QualifiedAgent object from its DOM representation.
     *
     * @param node
     *            DOM representation of the QualifiedAgent
     * @return QualifiedAgent object
     */
    public static QualifiedAgent unmarshalQualifiedAgent(Node node)
    {
        QualifiedAgent agent;
        String userSessionID;
        Element child = XMLHelperTools.getElement(node.getFirstChild());
        long agentID = BasicUnmarshaller.unmarshalLong(child);
        child = XMLHelperTools.nextElement(child);
        String agentName = child.getTextContent();
        child = XMLHelperTools.nextElement(child);
        long orgPosID = BasicUnmarshaller.unmarshalLong(child);
        child = XMLHelperTools.nextElement(child);
        String orgPosName = child.getTextContent();
        child = XMLHelperTools.nextElement(child);
        userSessionID = null;
        if ((child != null) && XMLHelperTools.hasTagName(child, "userSessionID"))
        {
            userSessionID = child.getTextContent();
        }

        if (userSessionID == null)
        {
            agent = QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName);
        }
        else
        {
            agent = QualifiedAgent.create(agentID, agentName, orgPosID, orgPosName, userSessionID);
        }
        return agent;
    }

    /**
     * Reads the data of a SessionToken object from its DOM representation.
     *
     * @param sf
     *            SessionFactory to deserialize the SessionToken
     * @param node
     *            DOM representation of the SessionToken
     * @return SessionToken object
     * @throws ClassNotFoundException
     *             Class not found
     * @throws IOException
     *             An IO error occured
     */
    public static SessionToken unmarshalSessionToken(SessionFactory sf, Node node) throws ClassNotFoundException, IOException
    {

        Element child = XMLHelperTools.getElement(node.getFirstChild());
        UUID sessionID = BasicUnmarshaller.unmarshalUUID(child);
        child = XMLHelperTools.nextElement(child);
        SignedSecurityToken securityToken = unmarshalSignedSecurityToken(child);
        child = XMLHelperTools.nextElement(child);
        URI[] callingComponent = BasicUnmarshaller.unmarshalURIArray(child);

        Map<String, String> attributes = null;
        SessionToken parentSession = null;
        child = XMLHelperTools.nextElement(child);
        while (child != null)
        {
            if (XMLHelperTools.hasTagName(child, "attributes"))
            {
                attributes = new HashMap<>(BasicUnmarshaller.unmarshalStringMap(child));
            }
            else if (XMLHelperTools.hasTagName(child, "parentSession"))
            {
                parentSession = unmarshalSessionToken(sf, child);
            }
            child = XMLHelperTools.nextElement(child);
        }
        if (parentSession == null)
        {
            return sf.unmarshalSessionToken(sessionID, securityToken, callingComponent, attributes);
        }
        return sf.unmarshalChildSessionToken(parentSession, sessionID, callingComponent, attributes);
    }

    /**
     * Reads a collection of SessionToken objects from its DOM representation.
     *
     * @param sf
     *            SessionFactory to deserialize the SessionTokens
     * @param node
     *            DOM representation of the collection of SessionTokens
     * @return Collection of SessionTokens
     * @throws ClassNotFoundException
     *             A ClassNotFound error occured
     * @throws IOException
     *             An IO error occured
     */
    public static List<SessionToken> unmarshalSessionTokenList(SessionFactory sf, Node node) throws ClassNotFoundException, IOException
    {
        List<SessionToken> list = new ArrayList<>();
        Element child = XMLHelperTools.getElement(node.getFirstChild());
        while (child != null)
        {
            list.add(unmarshalSessionToken(sf, child));
            child = XMLHelperTools.nextElement(child);
        }
        return list;
    }

    /**
     * Reads the data of a ClientSessionFactory object from its DOM representation.
     *
     * @param node
     *            DOM representation of the ClientSessionFactory
     * @return ClientSessionFactory
     * @throws ClassNotFoundException
     *             Class not found
     * @throws IOException
     *             An IO error occured
     */
    public static ClientSessionFactory unmarshalClientSessionFactory(Node node) throws ClassNotFoundException, IOException
    {

        Node child = XMLHelperTools.getElement(node.getFirstChild());

        RichAgent agent = unmarshalRichAgent(child);
        child = XMLHelperTools.nextElement(child);
        SignedSecurityToken secToken = unmarshalSignedSecurityToken(child);

        ClientSessionFactory ret = new DefaultClientSessionFactory(agent.getQualifiedAgent(), secToken);
        ((DefaultClientSessionFactory) ret).setAuthenticatedAgent(agent);

        child = XMLHelperTools.nextElement(child);
        // optional URI attribute in ClientSessionFactory:
        if ((child != null) && XMLHelperTools.hasTagName(child, "uris"))
        {
            URI[] uris = BasicUnmarshaller.unmarshalURIArray(child);
            ret.setClientURIs(uris);

            child = XMLHelperTools.nextElement(child);
        }
        Map<String, String> addAttributes = null;
        if ((child != null) && XMLHelperTools.hasTagName(child, "addAttributes"))
        {
            addAttributes = BasicUnmarshaller.unmarshalStringMap(child);
            ret = new AddAttrSessionFactory(ret, addAttributes);
        }

        return ret;
    }

    /**
     * Reads the data of a SignedSecurityToken object in Base64 encoding from a serialized string.
     *
     * @param node
     *            DOM representation of the SignedSecurityToken
     * @return SignedSecurityToken
     * @throws ClassNotFoundException
     *             Class not found
     * @throws IOException
     *             An IO error occured
     */
    private static SignedSecurityToken unmarshalSignedSecurityToken(Node node) throws ClassNotFoundException, IOException
    {

        String serialized = node.getTextContent();
        return (SignedSecurityToken) StreamTools.fromByteArray(Base64.decode(serialized), StreamTools.PLATFORM_CLASSES);
    }

}
