/*
 * Rebuilds execution message objects from DOM elements. The xsi:type attribute, with any namespace
 * prefix removed, chooses the builder: unmarshalExecutionMessage handles CommitMessage itself and
 * passes every other type to unmarshalReplyMessage, which dispatches on seven further names. Each
 * builder reads child elements by position: the message id, then the session id, then, for every
 * type except commit, a senderWaits flag and an optional reply. unmarshalExecutionMessageList
 * applies the same dispatch to each child element of a container, so all three public entry points
 * share one type-selection rule.
 */
package de.bellero.adept2.xml1.model.runtimeenvironment.messages.execution;

import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.CloseMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.CommitMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.KillMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.PrepareCommitMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ResetMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.RollbackMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.SignalMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.SuspendMessage;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.model.execution.EXMUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This unmarshaller can (un)parse the following messages:
 * <ul>
 * <li>close
 * <li>kill
 * <li>reset
 * <li>rollback
 * <li>signal
 * <li>suspend
 * <li>CommitMessage
 * <li>PrepareCommitMessage
 * </ul>
 */
public class MsgExUnmarshaller {
    /**
     * Returns an executionMessage object obtained from Node.
     * 
     * @param node
     *            - A XML Element node describing the executionMessage object
     * 
     * @return The executionMessage object
     */
    public static ExecutionMessage unmarshalExecutionMessage(Element node) {
        ExecutionMessage ret = null;
        // Only the local part after the last colon is compared. For example, "ex:CommitMessage"
        // has its last colon at index 2, so substring(3) yields "CommitMessage". A value with no
        // colon is kept whole, because lastIndexOf returns -1 and the substring then starts at 0.
        String type = node.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type");
        type = type.substring(type.lastIndexOf(":") + 1);
        if ("CommitMessage".equals(type)) {
            ret = unmarshalCommitMessage(node);
        } else {
            // Every type name other than CommitMessage ends up here, including names nobody
            // handles, so this method can return null when unmarshalReplyMessage finds no match.
            ret = unmarshalReplyMessage(node);
        }
        return ret;
    }

    /**
     * Returns an ReplyMessage object obtained from Node.
     * 
     * @param node
     *            - An XML Element node describing the ReplyMessage object
     * 
     * @return The ReplyMessage object, or null for an unknown type
     */
    public static ReplyMessage<?> unmarshalReplyMessage(Element node) {
        // Stays null when the stripped type matches none of the seven names below. Callers must
        // therefore expect null rather than an exception for an unknown type.
        ReplyMessage<?> ret = null;
        String type = node.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type");
        // The prefix is stripped again because this method is public and can be called directly,
        // without going through unmarshalExecutionMessage.
        type = type.substring(type.lastIndexOf(":") + 1);
        if ("CloseMessage".equals(type)) {
            ret = unmarshalCloseMessage(node);
        } else if ("KillMessage".equals(type)) {
            ret = unmarshalKillMessage(node);
        } else if ("ResetMessage".equals(type)) {
            ret = unmarshalResetMessage(node);
        } else if ("RollbackMessage".equals(type)) {
            ret = unmarshalRollbackMessage(node);
        } else if ("SignalMessage".equals(type)) {
            ret = unmarshalSignalMessage(node);
        } else if ("SuspendMessage".equals(type)) {
            ret = unmarshalSuspendMessage(node);
        } else if ("PrepareCommitMessage".equals(type)) {
            ret = unmarshalPrepareCommitMessage(node);
        }
        return ret;
    }

    /**
     * Unmarshals a CommitMessage
     * 
     * @param node
     *            - containing the marshalled CommitMessage
     * 
     * @return The unmarshalled CommitMessage
     */
    private static CommitMessage unmarshalCommitMessage(Node node) {
        // Tag names are never checked here. The first element is taken as the message id and the
        // next as the session id, so the XML must keep exactly this order.
        Element child = XMLHelperTools.getElement(node.getFirstChild());

        long messageID = BasicUnmarshaller.unmarshalLong(child);

        child = XMLHelperTools.nextElement(child);
        // The session id is the element's raw text content. It is not parsed or trimmed.
        String sessionID = child.getTextContent();

        return new CommitMessage(messageID, sessionID);
    }

    /**
     * Unmarshals a CloseMessage
     * 
     * @param node
     *            - containing the marshalled CloseMessage
     * 
     * @return The unmarshalled CloseMessage
     */
    private static CloseMessage unmarshalCloseMessage(Node node) {
        Element child = XMLHelperTools.getElement(node.getFirstChild());

        long messageID = BasicUnmarshaller.unmarshalLong(child);

        child = XMLHelperTools.nextElement(child);
        String sessionID = child.getTextContent();

        child = XMLHelperTools.nextElement(child);
        // The third element is the senderWaits flag, which every reply-type message needs for its
        // constructor. It is read before the message is built.
        boolean senderWaits = BasicUnmarshaller.unmarshalBoolean(child);

        CloseMessage msg = new CloseMessage(messageID, sessionID, senderWaits);

        // A fourth element is optional. When it is absent, setReply is never called, so the reply
        // keeps whatever the constructor set.
        child = XMLHelperTools.nextElement(child);
        if (child != null) {
            boolean reply = BasicUnmarshaller.unmarshalBoolean(child);
            msg.setReply(reply);
        }

        return msg;
    }

    /**
     * Unmarshals a KillMessage
     * 
     * @param node
     *            - containing the marshalled KillMessage
     * 
     * @return The unmarshalled KillMessage
     */
    private static KillMessage unmarshalKillMessage(Node node) {
        Element child = XMLHelperTools.getElement(node.getFirstChild());

        long messageID = BasicUnmarshaller.unmarshalLong(child);

        child = XMLHelperTools.nextElement(child);
        String sessionID = child.getTextContent();

        child = XMLHelperTools.nextElement(child);
        boolean senderWaits = BasicUnmarshaller.unmarshalBoolean(child);

        KillMessage msg = new KillMessage(messageID, sessionID, senderWaits);

        child = XMLHelperTools.nextElement(child);
        if (child != null) {
            boolean reply = BasicUnmarshaller.unmarshalBoolean(child);
            msg.setReply(reply);
        }

        return msg;
    }

    /**
     * Unmarshals a ResetMessage
     * 
     * @param node
     *            - containing the marshalled ResetMessage
     * 
     * @return The unmarshalled ResetMessage
     */
    private static ResetMessage unmarshalResetMessage(Node node) {
        Element child = XMLHelperTools.getElement(node.getFirstChild());

        long messageID = BasicUnmarshaller.unmarshalLong(child);

        child = XMLHelperTools.nextElement(child);
        String sessionID = child.getTextContent();

        child = XMLHelperTools.nextElement(child);
        boolean senderWaits = BasicUnmarshaller.unmarshalBoolean(child);

        ResetMessage msg = new ResetMessage(messageID, sessionID, senderWaits);

        child = XMLHelperTools.nextElement(child);
        if (child != null) {
            boolean reply = BasicUnmarshaller.unmarshalBoolean(child);
            msg.setReply(reply);
        }

        return msg;
    }

    /**
     * Unmarshals a RollbackMessage
     * 
     * @param node
     *            - containing the marshalled RollbackMessage
     * 
     * @return The unmarshalled RollbackMessage
     */
    private static RollbackMessage unmarshalRollbackMessage(Node node) {
        Element child = XMLHelperTools.getElement(node.getFirstChild());

        long messageID = BasicUnmarshaller.unmarshalLong(child);

        child = XMLHelperTools.nextElement(child);
        String sessionID = child.getTextContent();

        child = XMLHelperTools.nextElement(child);
        boolean senderWaits = BasicUnmarshaller.unmarshalBoolean(child);

        RollbackMessage msg = new RollbackMessage(messageID, sessionID, senderWaits);

        child = XMLHelperTools.nextElement(child);
        if (child != null) {
            boolean reply = BasicUnmarshaller.unmarshalBoolean(child);
            msg.setReply(reply);
        }

        return msg;
    }

    /**
     * Unmarshals a SignalMessage
     * 
     * @param node
     *            - containing the marshalled SignalMessage
     * 
     * @return The unmarshalled SignalMessage
     */
    private static SignalMessage unmarshalSignalMessage(Node node) {
        Element child = XMLHelperTools.getElement(node.getFirstChild());

        long messageID = BasicUnmarshaller.unmarshalLong(child);

        child = XMLHelperTools.nextElement(child);
        String sessionID = child.getTextContent();

        child = XMLHelperTools.nextElement(child);
        boolean senderWaits = BasicUnmarshaller.unmarshalBoolean(child);

        // Unlike the other builders, everything after senderWaits is matched by tag name, so reply
        // and signal may appear in either order. Elements with any other name are skipped. If a
        // tag repeats, the last occurrence wins.
        child = XMLHelperTools.nextElement(child);
        // The reply is held as a Boolean so that null can mean "no reply element", which is
        // distinct from a false reply.
        Boolean reply = null;
        // If no signal element is present, the message is built with signal 0.
        int signal = 0;
        while (child != null) {
            if (XMLHelperTools.hasTagName(child, new String[] { "reply" })) {
                reply = BasicUnmarshaller.unmarshalBoolean(child);
            } else if (XMLHelperTools.hasTagName(child, new String[] { "signal" })) {
                signal = BasicUnmarshaller.unmarshalInteger(child);
            }
            child = XMLHelperTools.nextElement(child);
        }

        SignalMessage msg = new SignalMessage(signal, messageID, sessionID, senderWaits);

        // setReply is called only when a reply element was read. The Boolean is unboxed here, and
        // the null check guards that unboxing.
        if (reply != null) {
            msg.setReply(reply);
        }

        return msg;
    }

    /**
     * Unmarshals a SuspendMessage
     * 
     * @param node
     *            - containing the marshalled SuspendMessage
     * 
     * @return The unmarshalled SuspendMessage
     */
    private static SuspendMessage unmarshalSuspendMessage(Node node) {
        Element child = XMLHelperTools.getElement(node.getFirstChild());

        long messageID = BasicUnmarshaller.unmarshalLong(child);

        child = XMLHelperTools.nextElement(child);
        String sessionID = child.getTextContent();

        child = XMLHelperTools.nextElement(child);
        boolean senderWaits = BasicUnmarshaller.unmarshalBoolean(child);

        SuspendMessage msg = new SuspendMessage(messageID, sessionID, senderWaits);

        child = XMLHelperTools.nextElement(child);
        if (child != null) {
            boolean reply = BasicUnmarshaller.unmarshalBoolean(child);
            msg.setReply(reply);
        }

        return msg;
    }

    /**
     * Unmarshals a PrepareCommitMessage
     * 
     * @param node
     *            - containing the marshalled PrepareCommitMessage
     * 
     * @return The unmarshalled PrepareCommitMessage
     */
    private static PrepareCommitMessage unmarshalPrepareCommitMessage(Node node) {
        Element child = XMLHelperTools.getElement(node.getFirstChild());

        long messageID = BasicUnmarshaller.unmarshalLong(child);

        child = XMLHelperTools.nextElement(child);
        String sessionID = child.getTextContent();

        child = XMLHelperTools.nextElement(child);
        boolean senderWaits = BasicUnmarshaller.unmarshalBoolean(child);

        PrepareCommitMessage msg = new PrepareCommitMessage(messageID, sessionID, senderWaits);

        // For a prepare-commit message the optional fourth element holds a Vote rather than a
        // boolean. It is decoded by EXMUnmarshaller.unmarshalVote.
        child = XMLHelperTools.nextElement(child);
        if (child != null) {
            Vote reply = EXMUnmarshaller.unmarshalVote(child);
            msg.setReply(reply);
        }
        return msg;
    }

    /**
     * Unmarshals a List of {@link ExecutionMessage}s
     * 
     * @param node
     *            - containing the marshalled List of {@link ExecutionMessage}s
     * 
     * @return The unmarshalled List of {@link ExecutionMessage}s
     */
    public static List<ExecutionMessage> unmarshalExecutionMessageList(Node node) {
        List<ExecutionMessage> ret = new ArrayList<ExecutionMessage>();
        // Each child element of the container is decoded in document order through
        // unmarshalExecutionMessage. The resulting list therefore keeps the order of the XML.
        Element child = XMLHelperTools.getElement(node.getFirstChild());

        while (child != null) {
            // An entry can be null when its type is unrecognised, because ArrayList accepts null
            // and no check is made before adding.
            ret.add(unmarshalExecutionMessage(child));
            child = XMLHelperTools.nextElement(child);
        }

        return ret;
    }
}
