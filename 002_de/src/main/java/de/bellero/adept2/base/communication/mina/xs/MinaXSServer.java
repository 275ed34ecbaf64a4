/*
 * Server side of the XS MINA transport: it installs the XS codec and turns each decoded
 * MinaMessage into a MinaRequestHandler task run on serverPool instead of in this callback. The
 * task gets the protocol name, skeleton stack and service from communicationService, plus the
 * message id, payload and session to answer on.
 */
package de.bellero.adept2.base.communication.mina.xs;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.communicationservices.MinaXSCommunicationService;
import de.bellero.adept2.base.communication.mina.AbstractMinaServer;
import de.bellero.adept2.base.communication.mina.MinaMessage;
import de.bellero.adept2.base.communication.mina.MinaRequestHandler;

import java.net.InetAddress;
import java.util.logging.Level;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

public class MinaXSServer extends AbstractMinaServer<byte[], byte[]>
{
    public MinaXSServer(String instanceName, InetAddress serverHostIP,
            int port, boolean useSSL, String sslCertFilePath,
            String sslCertFileName, String sslKeystorePass,
            MinaXSCommunicationService communicationService, int serverPoolSize)
    {
        // The display name is "MinaXSServer (<instanceName>)"; serverPoolSize is passed on to the
        // superclass.
        super(serverHostIP, port, useSSL, sslCertFilePath, sslCertFileName,
                sslKeystorePass, String.format("MinaXSServer (%s)", instanceName),
                communicationService, serverPoolSize);
    }

    @Override
    public ProtocolCodecFactory getProtocolCodecFactory()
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

            // The level check skips building the format string when FINEST logging is off.
            if (logger.isLoggable(Level.FINEST))
            {
                String msg = "The MinaXSServer received a message with the ID '%s'.";
                logger.finest(String.format(msg, mm.getID()));
            }

            // The message type is not checked here; every MinaMessage becomes a request task.
            serverPool.execute(new MinaRequestHandler<>(
                    communicationService.getProtocolName(), mm.getID(),
                    mm.getMessage(), session,
                    communicationService.getSkeletonCommunicationStack(),
                    communicationService));
        }
        else
        {
            // Null and foreign objects are both logged as severe and rejected with a
            // CommunicationStackException.
            String msg;

            if (message == null)
            {
                msg = "The message is unexpectedly 'null' on server side!";
            }
            else
            {
                msg = "Unexpected message type on server side: '%s' (expected: MinaMessage).";
                msg = String.format(msg, message.getClass());
            }

            logger.severe(msg);
            throw new CommunicationStackException(msg);
        }
    }
}
