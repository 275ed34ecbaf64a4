package de.bellero.adept2.xml1.model.runtimeenvironment.messages.execution;

import de.bellero.adept2.model.runtimeenvironment.messages.execution.BooleanReplyMessage;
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
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static class providing marshalling methods for component execution classes of the runtimeenvironment.messages
 * component.
 *
 *
 */
public class MsgExMarshaller {

    /**
     * Marshal ExecutionMessage
     *
     * @param execMsg
     *            ExecutionMessage instance to marshal
     * @param msgNode
     *            DOM node to append the ExecutionMessage to
     * @param nsRoot
     *            root DOM node for namespace specification
     */
    public static void marshalExecutionMessage(ExecutionMessage execMsg, Element msgNode, Element nsRoot) {
        // The msgex prefix must be declared before any xsi:type value that refers to it. Each
        // helper declares it again; repeating the same declaration is harmless.
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:msgex",
                "http://bellero.de/adept2/xml1/model/runtimeenvironment/messages/execution");

        // Subclass checks are evaluated in this order, so a message type that extends one of the
        // earlier classes gets that earlier xsi:type. A message that matches none of these types
        // gets no xsi:type and no content.
        if (execMsg instanceof SuspendMessage) {
            msgNode.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type",
                    "msgex:SuspendMessage");
            // Suspend, close, reset, kill and rollback all share the boolean reply layout.
            marshalBooleanReplyMessage((SuspendMessage) execMsg, msgNode, nsRoot);
        }
        else if (execMsg instanceof CloseMessage) {
            msgNode.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type",
                    "msgex:CloseMessage");
            marshalBooleanReplyMessage((CloseMessage) execMsg, msgNode, nsRoot);
        }
        else if (execMsg instanceof ResetMessage) {
            msgNode.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type",
                    "msgex:ResetMessage");
            marshalBooleanReplyMessage((ResetMessage) execMsg, msgNode, nsRoot);
        }
        else if (execMsg instanceof KillMessage) {
            msgNode.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type",
                    "msgex:KillMessage");
            marshalBooleanReplyMessage((KillMessage) execMsg, msgNode, nsRoot);
        }
        else if (execMsg instanceof SignalMessage) {
            msgNode.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type",
                    "msgex:SignalMessage");
            marshalSignalMessage((SignalMessage) execMsg, msgNode, nsRoot);
        }
        else if (execMsg instanceof RollbackMessage) {
            msgNode.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type",
                    "msgex:RollbackMessage");
            marshalBooleanReplyMessage((RollbackMessage) execMsg, msgNode, nsRoot);
        }
        else if (execMsg instanceof PrepareCommitMessage) {
            msgNode.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type",
                    "msgex:PrepareCommitMessage");
            marshalPrepareCommitMessage((PrepareCommitMessage) execMsg, msgNode, nsRoot);
        }
        else if (execMsg instanceof CommitMessage) {
            msgNode.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type",
                    "msgex:CommitMessage");
            marshalCommitMessage((CommitMessage) execMsg, msgNode, nsRoot);
        }
    }

    /**
     * Marshal Message
     *
     * @param msg
     *            Message instance to marshal
     * @param parent
     *            DOM node to append the Message to
     * @param nsRoot
     *            root DOM node for namespace specification
     */
    private static void marshalMessage(ExecutionMessage msg, Node parent, Element nsRoot) {
        Document doc = parent.getOwnerDocument();
        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:msgex",
                "http://bellero.de/adept2/xml1/model/runtimeenvironment/messages/execution");

        // Every message starts with messageID and then sessionID; all the specialised layouts
        // build on this prefix.
        Node child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment/messages/execution",
                "msgex:messageID");
        BasicMarshaller.marshalLong(msg.getMessageID(), child);
        parent.appendChild(child);
        child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment/messages/execution",
                "msgex:sessionID");
        child.setTextContent(msg.getSessionID());
        parent.appendChild(child);
    }

    /**
     * Marshal ReplyMessage
     *
     * @param msg
     *            ReplyMessage instance to marshal
     * @param parent
     *            DOM node to append the ReplyMessage to
     * @param nsRoot
     *            root DOM node for namespace specification
     */
    private static void marshalReplyMessage(ReplyMessage<?> msg, Node parent, Element nsRoot) {
        Document doc = parent.getOwnerDocument();

        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:msgex",
                "http://bellero.de/adept2/xml1/model/runtimeenvironment/messages/execution");
        // The common message fields come first, followed by senderWaits; the subtype-specific
        // elements follow after that.
        marshalMessage(msg, parent, nsRoot);

        Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment/messages/execution",
                "msgex:senderWaits");
        BasicMarshaller.marshalBoolean(msg.senderWaits(), child);
        parent.appendChild(child);
    }

    /**
     * Marshal CommitMessage
     *
     * @param msg
     *            CommitMessage instance to marshal
     * @param parent
     *            DOM node to append the CommitMessage to
     * @param nsRoot
     *            root DOM node for namespace specification
     */
    private static void marshalCommitMessage(CommitMessage msg, Node parent, Element nsRoot) {
        // A commit message carries only the common message fields, with no reply and no
        // senderWaits.
        marshalMessage(msg, parent, nsRoot);
    }

    /**
     * Marshal PrepareCommitMessage
     *
     * @param msg
     *            PrepareCommitMessage instance to marshal
     * @param parent
     *            DOM node to append the PrepareCommitMessage to
     * @param nsRoot
     *            root DOM node for namespace specification
     */
    private static void marshalPrepareCommitMessage(PrepareCommitMessage msg, Node parent, Element nsRoot) {
        Document doc = parent.getOwnerDocument();

        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:msgex",
                "http://bellero.de/adept2/xml1/model/runtimeenvironment/messages/execution");
        marshalReplyMessage(msg, parent, nsRoot);
        // A reply element is written only if a reply is set, so its absence means no reply yet.
        // The enum is written as its value rather than as a boolean.
        if (msg.getReply() != null) {
            Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment/messages/execution",
                    "msgex:reply");
            BasicMarshaller.marshalEnum(msg.getReply(), child);
            parent.appendChild(child);
        }
    }

    /**
     * Marshal BooleanReplyMessage
     *
     * @param msg
     *            BooleanReplyMessage instance to marshal
     * @param parent
     *            DOM node to append the BooleanReplyMessage to
     * @param nsRoot
     *            root DOM node for namespace specification
     */
    private static void marshalBooleanReplyMessage(BooleanReplyMessage msg, Node parent, Element nsRoot) {
        Document doc = parent.getOwnerDocument();

        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:msgex",
                "http://bellero.de/adept2/xml1/model/runtimeenvironment/messages/execution");
        marshalReplyMessage(msg, parent, nsRoot);
        // A null reply writes no element, so an absent reply stays distinguishable from false.
        if (msg.getReply() != null) {
            Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment/messages/execution",
                    "msgex:reply");
            BasicMarshaller.marshalBoolean(msg.getReply(), child);
            parent.appendChild(child);
        }
    }

    /**
     * Marshal SignalMessage
     *
     * @param msg
     *            SignalMessage instance to marshal
     * @param parent
     *            DOM node to append the SignalMessage to
     * @param nsRoot
     *            root DOM node for namespace specification
     */
    private static void marshalSignalMessage(SignalMessage msg, Node parent, Element nsRoot) {
        Document doc = parent.getOwnerDocument();

        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:msgex",
                "http://bellero.de/adept2/xml1/model/runtimeenvironment/messages/execution");
        marshalReplyMessage(msg, parent, nsRoot);
        // The reply is optional here as well, while signal is always written, after the reply if
        // there is one.
        if (msg.getReply() != null) {
            Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment/messages/execution",
                    "msgex:reply");
            BasicMarshaller.marshalBoolean(msg.getReply(), child);
            parent.appendChild(child);
        }

        Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment/messages/execution",
                "msgex:signal");
        BasicMarshaller.marshalInteger(msg.getSignal(), child);
        parent.appendChild(child);
    }

    /**
     * Marshal Collection&lt;ExecutionMessage&gt;
     *
     * @param messages
     *            Collection&lt;ExecutionMessage&gt; instance to marshal
     * @param parent
     *            DOM node to append the Collection&lt;ExecutionMessage&gt; to
     * @param nsRoot
     *            root DOM node for namespace specification
     */
    public static void marshalExecutionMessageList(Collection<ExecutionMessage> messages, Node parent, Element nsRoot) {
        Document doc = parent.getOwnerDocument();

        nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:msgex",
                "http://bellero.de/adept2/xml1/model/runtimeenvironment/messages/execution");

        // Each message gets its own msgex:message wrapper, kept in the collection's iteration
        // order; an empty collection appends nothing.
        for (ExecutionMessage msg : messages) {
            Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/runtimeenvironment/messages/execution",
                    "msgex:message");

            // The wrapper is filled before it is attached to the parent, so the parent only ever
            // receives a complete child.
            marshalExecutionMessage(msg, child, nsRoot);
            parent.appendChild(child);
        }
    }
}
