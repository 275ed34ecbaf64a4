package de.bellero.adept2.base.communication.mina;

import java.util.logging.Logger;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.serialization.ObjectSerializationDecoder;

/**
 * A specialised version of Apache Mina's ObjectSerializationDecoder which
 * deserialises with the context class loader of the thread creating the
 * decoder and logs the decoded MinaMessages.
 */
public class MinaObjectSerialisationDecoder extends ObjectSerializationDecoder
{
  /** The class loader that is being used for deserialisation. */
  private final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

  /** The logger. */
  protected final Logger    logger;

  /**
   * Creates a new Object decoder.
   * 
   * @param logger
   *          The logger used both by the MINA codec and the communication
   *          framework.
   */
  public MinaObjectSerialisationDecoder(Logger logger)
  {
    this.logger = logger;
  }

  @Override
  protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws org.apache.mina.filter.codec.ProtocolDecoderException
  {
    // Frames use a 4-byte length prefix. Returning false keeps the buffered bytes and waits for
    // more data; a prefix of 100 needs 104 bytes before decoding starts.
    if (!in.prefixedDataAvailable(4, getMaxObjectSize()))
    {
      return false;
    }

    Object message;
    try
    {
      // The loader was captured when the decoder was built, not taken from the I/O thread that
      // runs this method.
      message = in.getObject(this.classLoader);
    }
    catch (ClassNotFoundException cnfe)
    {
      // This wraps the error in MINA's decoder exception, which carries no MinaMessage, so the
      // handler cannot reply by request ID.
      throw new org.apache.mina.filter.codec.ProtocolDecoderException(cnfe);
    }

    if (message instanceof MinaMessage<?>)
    {
      MinaMessage<?> mm = (MinaMessage<?>) message;
      String type;
      switch (mm.getType())
      {
        case MinaConstants.START_MESSAGE :
          type = "start";
          break;
        case MinaConstants.REQUEST_MESSAGE :
          type = "request";
          break;
        case MinaConstants.RESPONSE_MESSAGE :
          type = "response";
          break;
        case MinaConstants.EXCEPTIONAL_RESPONSE_MESSAGE :
          type = "exceptional response";
          break;
        default :
          String msg = "The MinaMessage has an unexpected message type %s!";
          msg = String.format(msg, mm.getType());
          this.logger.warning(msg);
          // The package's own exception keeps the decoded message, so exceptionCaught can answer
          // with its ID.
          throw new ProtocolDecoderException(mm, msg);
      }

      String msg = String.format("Decoded %s message with ID (%s).", type, mm.getID());
      this.logger.finest(msg);
    }

    // Objects that are not a MinaMessage are passed on unchanged; the handler decides what to do
    // with them.
    out.write(message);

    return true;
  }
}
