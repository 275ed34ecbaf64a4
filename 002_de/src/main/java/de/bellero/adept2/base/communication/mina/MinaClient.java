package de.bellero.adept2.base.communication.mina;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.LogService;

import java.util.Map;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

/**
 * Mina client implementation.
 */
public class MinaClient extends AbstractMinaClient<InvocationMessage, InvocationReplyMessage>
{
  /**
   * Creates a mina client for invocations.
   * 
   * @param instanceName
   *          The name of the communication stack instance. It is used for the
   *          name of the client.
   * @param timeout
   *          The timeout for the invocation replies in milliseconds.
   * @param useSSL
   *          Use ssl based on certificates.
   * @param sslCertFilePath
   *          The file path in case ssl is used.
   * @param sslCertFileName
   *          The file name in case ssl is used.
   * @param sslKeystorePass
   *          The keystore password for the certificate if ssl is used.
   * @param hostMapping
   *          The host mapping for local routing.
   * @param logService
   *          The log service.
   * @throws AbortServiceException
   *           Thrown if the instantiation of the client fails.
   */
  public MinaClient(String instanceName, long timeout, boolean useSSL, String sslCertFilePath, String sslCertFileName, String sslKeystorePass,
                    Map<String, String> hostMapping, LogService logService)
                        throws AbortServiceException
  {
    // The client name embeds the instance name, for example "MinaClient (node1)".
    super(timeout, useSSL, sslCertFilePath, sslCertFileName, sslKeystorePass, String.format("MinaClient (%s)", instanceName), null, hostMapping, logService);
  }

  @Override
  protected ProtocolCodecFactory getProtocolCodecFactory()
  {
    // Uses Java object serialisation, the encoding that MinaMessage is built for.
    return new MinaObjectSerialisationCodecFactory(this.logger);
  }

  /**
   * Passes received responses to the waiting handler.
   * 
   * @param session
   *          The Mina IoSession from which the message was received.
   * @param message
   *          The received message.
   */
  @Override
  public void messageReceived(IoSession session, Object message) throws CommunicationStackException
  {
    if (message instanceof MinaMessage<?>)
      switch (((MinaMessage<?>) message).getType())
      {
        // Both response kinds go to the waiting handler. An exceptional response carries its
        // exception instead of a reply.
        case MinaConstants.RESPONSE_MESSAGE :
        case MinaConstants.EXCEPTIONAL_RESPONSE_MESSAGE :
          // Unchecked cast: the payload type is not verified here.
          notifyHandler((MinaMessage<InvocationReplyMessage>) message, session);
          return;
        // Start and request messages are not valid on the client side. MINA reports the thrown
        // exception to the handler's exceptionCaught().
        default :
          String msg = String.format("The Mina_C_Client received a message with an unexpected type (%s).", ((MinaMessage<?>) message).getType());
          this.logger.warning(msg);
          throw new CommunicationStackException(msg);
      }
    else
    {
      String msg;
      if (message == null)
        msg = "The message is unexpectedly 'null' on client side!";
      else
        msg = String.format("Unexpected message type on client side: '%s' (expected: MinaMessage).", message.getClass());
      this.logger.severe(msg);
      throw new CommunicationStackException(msg);
    }
  }
}
