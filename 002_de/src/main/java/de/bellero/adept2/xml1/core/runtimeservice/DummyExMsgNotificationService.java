package de.bellero.adept2.xml1.core.runtimeservice;

import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.BooleanReplyMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.PrepareCommitMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.xml1.base.service.AbstractDummyListenerProvider;
import de.bellero.adept2.xml1.model.runtimeenvironment.messages.execution.MsgExMarshaller;
import de.bellero.adept2.xml1.model.runtimeenvironment.messages.execution.MsgExUnmarshaller;

import java.util.logging.Logger;

import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;

import org.w3c.dom.Element;

@WebServiceProvider
public class DummyExMsgNotificationService extends AbstractDummyListenerProvider {

    protected static final Logger logger = LoggerTools.getLogger(DummyExMsgNotificationService.class);
    /**
     * The same schema serves both requests and responses, since getSchema ignores its flag.
     */
    protected final Schema schema = AbstractDummyListenerProvider.getSchema(DummyExMsgNotificationService.class);

    /*
     * @see de.bellero.adept2.xml1.base.service.AbstractDummyListenerProvider#
     * getLogger()
     */
    @Override
    protected Logger getLogger() {
        return logger;
    }

    /*
     * @see de.bellero.adept2.xml1.base.service.AbstractDummyListenerProvider#
     * getNamespaceURI()
     */
    @Override
    protected String getNamespaceURI() {
        return "http://bellero.de/adept2/xml1/core/runtimeservice";
    }

    /*
     * @see de.bellero.adept2.xml1.base.service.AbstractDummyListenerProvider#
     * getSchema(boolean)
     */
    @Override
    protected Schema getSchema(boolean response) {
        return schema;
    }

    /*
     * @see
     * de.bellero.adept2.xml1.base.service.AbstractDummyListenerProvider#invokeMethod
     * (java.lang.String, org.w3c.dom.Element, org.w3c.dom.Element)
     */
    @Override
    protected void invokeMethod(String operationName, Element params, Element result) {
        // Operation names are compared exactly; only dispatch and executionTerminated are
        // accepted.
        if ("dispatch".equals(operationName)) {
            ExecutionMessage message = MsgExUnmarshaller.unmarshalExecutionMessage(params);
            ReplyMessage<?> reply = dispatch(message);
            // A null reply leaves the result element empty, which the remote stub's dispatch reads
            // back as no reply.
            if (reply != null) {
                MsgExMarshaller.marshalExecutionMessage(reply, result, result);
            }
        } else if ("executionTerminated".equals(operationName)) {
            // intentionally left blank
        } else {
            String msg = "The operation '%s' is not valid for the ExecutionMessageNotification web service.";
            // Raised for any other operation name, with the name in the message so the caller sees
            // what it sent.
            throw new WebServiceException(String.format(msg, operationName));
        }
    }

    /**
     * Turns the incoming message into its own reply by setting a negative answer on it and
     * returning that same object. A BooleanReplyMessage gets false and a PrepareCommitMessage gets
     * Vote.ROLLBACK, so a prepare-commit through this service never commits; any other message
     * type, reply-capable or not, gives null.
     */
    public ReplyMessage<?> dispatch(ExecutionMessage message) {
        ReplyMessage<?> ret = null;
        if (message instanceof ReplyMessage) {
            if (message instanceof BooleanReplyMessage) {
                BooleanReplyMessage repMsg = (BooleanReplyMessage) message;
                repMsg.setReply(false);
                ret = repMsg;
            } else if (message instanceof PrepareCommitMessage) {
                PrepareCommitMessage repMsg = (PrepareCommitMessage) message;
                repMsg.setReply(Vote.ROLLBACK);
                ret = repMsg;
            }
        }
        return ret;
    }
}
