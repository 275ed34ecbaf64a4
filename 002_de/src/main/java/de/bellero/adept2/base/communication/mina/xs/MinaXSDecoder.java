/*
 * Splits a session's byte stream into MinaMessage objects, at most one frame per call, where a
 * frame is a 13-byte header (type byte, 8-byte id, 4-byte payload length) followed by the payload.
 * Header fields already read are kept in session attributes, so a frame whose payload arrives in
 * pieces is completed by a later call without rereading the header. Returning true makes the
 * cumulative decoder base call again while bytes remain; false makes it keep the unread bytes
 * until more arrive.
 */
package de.bellero.adept2.base.communication.mina.xs;

import de.bellero.adept2.base.communication.mina.MinaMessage;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.util.StreamTools;

import java.io.IOException;
import java.util.logging.Logger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class MinaXSDecoder extends CumulativeProtocolDecoder
{
    private static final String TYPE_BYTE = "TypeByte";
    private static final String MSG_ID = "ID";
    private static final String LENGTH = "Length";

    private final Logger logger;

    public MinaXSDecoder(Logger logger)
    {
        this.logger = logger;
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in,
            ProtocolDecoderOutput out) throws ProtocolDecoderException
    {
        Byte typeByte = (Byte) session.getAttribute(TYPE_BYTE);
        Long id = (Long) session.getAttribute(MSG_ID);
        Integer length = (Integer) session.getAttribute(LENGTH);

        boolean messageRead = false;

        // -1 marks an unknown length. The loop then needs more than 12 bytes, the whole header,
        // before reading anything; once a length is stored it needs that many payload bytes
        // instead. Example: type 2, id 7, length 100 with 50 payload bytes buffered: the header is
        // read, 50 < 100 so nothing is emitted, and 2/7/100 are saved; the next call enters only
        // once 100 bytes are buffered and goes straight to the payload.
        if (length == null)
            length = -1;

        /**
         * (1 Byte type + 8 Bytes id + 4 Bytes length)
         */
        while (((length != -1) || (in.remaining() > 12)) && (in.remaining() >= length))
        {
            // Each field is read only if no earlier call saved it, which keeps the buffer position
            // aligned with the frame.
            if (typeByte == null)
                typeByte = in.get();

            if (id == null)
                id = in.getLong();

            if (length == -1)
                length = in.getInt();

            switch (typeByte)
            {
                // start message
                case 0:
                    // This check is needed because the loop compared the buffer against -1 when
                    // the header was read in this same call.
                    if (in.remaining() < length)
                        break;
                    byte[] bytes = new byte[length];
                    in.get(bytes);

                    // The start payload is decoded as UTF-8 text, and the message is built from
                    // that string rather than from the bytes.
                    String s = new String(bytes, GlobalProperties.getUtf8Charset());
                    out.write(new MinaMessage<byte[]>((byte) 0, s));

                    String msg = String.format("Decoded start message for %s",
                            session);
                    logger.finer(msg);

                    typeByte = null;
                    id = null;
                    length = null;
                    messageRead = true;
                    break;

                // request, response and exceptional response
                case 1:
                case 2:
                case 3:
                    String type;
                    if (typeByte.byteValue() == 1)
                    {
                        type = "request";
                    }
                    else if (typeByte.byteValue() == 2)
                    {
                        type = "response";
                    }
                    else
                    {
                        type = "exceptional response";
                    }

                    msg = "Decode %s message with ID (%s). (remaining bytes: %s/%s)";
                    msg = String.format(msg, type, id, in.remaining(), length);
                    logger.finest(msg);

                    if (in.remaining() >= length)
                    {
                        bytes = new byte[length];
                        in.get(bytes);

                        MinaMessage<byte[]> message;
                        if (typeByte.byteValue() == 3)
                        {
                            try
                            {
                                // An exceptional response carries a serialised exception. If
                                // reading it fails with an IOException, that IOException becomes
                                // the message's exception; for a ClassNotFoundException, the raw
                                // bytes are kept alongside it.
                                Exception ex = (Exception) StreamTools.fromByteArray(bytes);
                                message = new MinaMessage<byte[]>(id, ex);
                            }
                            catch (IOException ioe)
                            {
                                message = new MinaMessage<byte[]>(id, ioe);
                            }
                            catch (ClassNotFoundException cnfe)
                            {
                                message = new MinaMessage<byte[]>(id, cnfe, bytes);
                            }
                        }
                        else
                        {
                            message = new MinaMessage<byte[]>(typeByte, id, bytes);
                        }

                        out.write(message);

                        msg = "Decoded %s message with ID (%s).";
                        msg = String.format(msg, type, id);
                        logger.finer(msg);

                        // Clearing the three fields makes the next call start with a fresh header.
                        typeByte = null;
                        id = null;
                        length = null;
                        messageRead = true;
                    }
                    break;

                default:
                    // After an unknown type byte the frame boundaries cannot be found, so the
                    // session is closed before the exception is thrown.
                    session.closeNow();

                    msg = "Unexpected header byte: %s. Closing session.";
                    msg = String.format(msg, typeByte);
                    throw new ProtocolDecoderException(msg);
            }

            // Decode at most one message per call
            break;
        }

        // State is saved on every call, including the cleared values after a complete frame.
        session.setAttribute(TYPE_BYTE, typeByte);
        session.setAttribute(MSG_ID, id);
        session.setAttribute(LENGTH, length);

        if ((typeByte != null) || (id != null) || (length != null))
        {
            String msg = "Saved the attributes typeByte (%s), id (%s) and length (%s) in session '%s'.";
            msg = String.format(msg, typeByte, id, length, session);
            logger.finest(msg);
        }

        return messageRead;
    }
}
