package de.bellero.adept2.base.communication.mina;

import java.util.logging.Logger;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Codec factory for {@link MinaMessage}s transferred with Java object serialisation.
 */
public class MinaObjectSerialisationCodecFactory implements ProtocolCodecFactory
{
  /** The encoder, shared by all sessions. */
  private final MinaObjectSerialisationEncoder encoder;

  /** The decoder, shared by all sessions (it keeps its state in the session). */
  private final MinaObjectSerialisationDecoder decoder;

  /**
   * Creates the factory.
   * 
   * @param logger
   *          The logger used by the encoder and the decoder.
   */
  public MinaObjectSerialisationCodecFactory(Logger logger)
  {
    // The same instances are returned for every session, so they must not keep per-connection
    // state in fields.
    this.encoder = new MinaObjectSerialisationEncoder(logger);
    this.decoder = new MinaObjectSerialisationDecoder(logger);
    // Since the decoder is shared, this object size limit applies to every session.
    this.decoder.setMaxObjectSize(MinaConstants.MAX_OBJECT_SIZE);
  }

  @Override
  public ProtocolEncoder getEncoder(IoSession session)
  {
    return this.encoder;
  }

  @Override
  public ProtocolDecoder getDecoder(IoSession session)
  {
    return this.decoder;
  }
}
