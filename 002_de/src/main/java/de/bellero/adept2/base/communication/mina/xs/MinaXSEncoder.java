/*
 * Turns outgoing MinaMessage objects into the frames the XS decoder reads: a type byte, the 8-byte
 * message id, the 4-byte payload length and then the payload. encode picks the payload by message
 * type and hands it to writeMessage, which builds and emits one buffer per message. Unknown types
 * and failures to serialise an exception are thrown as a ProtocolEncoderException carrying the
 * message.
 */
package de.bellero.adept2.base.communication.mina.xs;

import de.bellero.adept2.base.communication.mina.MinaMessage;
import de.bellero.adept2.util.StreamTools;

import java.io.IOException;
import java.util.logging.Logger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderException;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class MinaXSEncoder extends ProtocolEncoderAdapter
{
    private final Logger logger;

    public MinaXSEncoder(Logger logger)
    {
        this.logger = logger;
    }

    @Override
    public void encode(IoSession session, Object message,
            ProtocolEncoderOutput out) throws ProtocolEncoderException
    {
        if (message instanceof MinaMessage)
        {
            MinaMessage<byte[]> mm = (MinaMessage<byte[]>) message;

            byte[] payload;

            // Payload source per type: 0 uses the client ID bytes, 1 and 2 use the message bytes
            // as given, and 3 uses the exception serialised with StreamTools.
            switch (mm.getType())
            {
                // start message
                case 0:
                    payload = mm.getClientIDBytes();
                    String msg = "Encode start message with for client ID %s.";
                    msg = String.format(msg, mm.getClientID());
                    logger.finest(msg);
                    break;

                // request and response
                case 1:
                case 2:
                    payload = mm.getMessage();
                    msg = "Encode %s message with ID (%s) [size=%s].";
                    msg = String.format(msg,
                            (mm.getType() == 1) ? "request"
                                    : "response", mm.getID(), payload.length);
                    logger.finest(msg);
                    break;

                // exceptional response
                case 3:
                    msg = "Encode exceptional response message with ID (%s).";
                    msg = String.format(msg, mm.getID());
                    logger.finest(msg);

                    try
                    {
                        // Serialising through StreamTools matches the decoder, which rebuilds the
                        // exception with StreamTools.fromByteArray.
                        payload = StreamTools.toByteArray(mm.getException());
                    }
                    catch (IOException ioe)
                    {
                        msg = "Could not serialise an exception for sending as exceptional "
                                + "response message with ID (%s).";
                        msg = String.format(msg, mm.getID());
                        throw new de.bellero.adept2.base.communication.mina.ProtocolEncoderException(
                                mm, msg, ioe);
                    }
                    break;

                default:
                    msg = "The MinaMessage has an unexpected message type %s!";
                    msg = String.format(msg, mm.getType());
                    logger.warning(msg);
                    throw new de.bellero.adept2.base.communication.mina.ProtocolEncoderException(
                            mm, msg);
            }

            // The id is written for every type, start messages included, so every frame has the
            // same 13-byte header.
            writeMessage(out, mm.getType(), mm.getID(), payload);
        }
        else
        {
            String msg = "Unexpected input type '%s' (expected: MinaMessage).";
            msg = String.format(msg, message.getClass());

            logger.severe(msg);
            throw new ProtocolEncoderException(msg);
        }
    }

    /**
     * Example: a 5-byte payload gives an 18-byte buffer made of 1 type byte, 8 id bytes, 4 length
     * bytes holding 5, and then the payload. The buffer is allocated at exactly this size on the
     * heap rather than as a direct buffer.
     */
    private void writeMessage(ProtocolEncoderOutput out, byte messageType,
            long messageId, byte[] payload)
    {
        /**
         * 1 = one byte type 8 = eight bytes id 4 = four bytes length
         */
        IoBuffer buffer = IoBuffer.allocate(1 + 8 + 4 + payload.length, false);

        buffer.put(messageType);
        buffer.putLong(messageId);
        buffer.putInt(payload.length);

        buffer.put(payload);
        // flip sets the limit to the bytes written and moves the position back to 0, so the whole
        // frame is what gets sent.
        buffer.flip();
        out.write(buffer);
    }
}
