/*
 * Client side of a MINA transport whose frames carry byte-array payloads: it installs the XS codec
 * on its sessions and accepts decoded replies. Decoded messages of type 2 (response) and 3
 * (exceptional response) are handed to notifyHandler together with their session. Any other type,
 * a null message or a non-MinaMessage object is logged and rejected with a
 * CommunicationStackException.
 */
package de.bellero.adept2.base.communication.mina.xs;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.mina.AbstractMinaClient;
import de.bellero.adept2.base.communication.mina.MinaMessage;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.LogService;

import java.util.Map;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

public class MinaXSClient extends AbstractMinaClient<byte[], byte[]>
{
    public MinaXSClient(String instanceName, long timeout, boolean useSSL,
            String sslCertFilePath, String sslCertFileName,
            String sslKeystorePass, Map<String, String> hostMapping,
            LogService logService) throws AbortServiceException
    {
        // The display name given to the superclass is "MinaXSClient (<instanceName>)"; the other
        // arguments are passed through in the superclass's order.
        super(timeout, useSSL, sslCertFilePath, sslCertFileName,
                sslKeystorePass, String.format("MinaXSClient (%s)", instanceName),
                null, hostMapping, logService);
    }

    @Override
    protected ProtocolCodecFactory getProtocolCodecFactory()
    {
        return new MinaXSCodecFactory(logger);
    }

    @Override
    public void messageReceived(IoSession session, Object message)
            throws CommunicationStackException
    {
        if (message instanceof MinaMessage)
        {
            MinaMessage<byte[]> mm = (MinaMessage<byte[]>) message;

            // Only answers are accepted here; a start message (0) or a request (1) falls to
            // default, where it is logged as a warning and throws.
            switch (mm.getType())
            {
                // response and exceptional response
                case 2:
                case 3:
                    notifyHandler(mm, session);
                    return;

                default:
                    String msg = "The MinaXSClient received a message with an unexpected type (%s).";
                    msg = String.format(msg, mm.getType());
                    logger.warning(msg);
                    throw new CommunicationStackException(msg);
            }
        }

        // Reached only for objects that are not a MinaMessage, since every MinaMessage branch
        // above either returns or throws.
        String msg;

        if (message == null)
        {
            msg = "The message is unexpectedly 'null' on client side!";
        }
        else
        {
            msg = "Unexpected message type on client side: '%s' (expected: MinaByteMessage).";
            msg = String.format(msg, message.getClass());
        }

        logger.severe(msg);
        throw new CommunicationStackException(msg);
    }
}
