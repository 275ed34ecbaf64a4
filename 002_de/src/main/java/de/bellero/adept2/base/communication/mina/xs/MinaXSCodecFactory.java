package de.bellero.adept2.base.communication.mina.xs;

import java.util.logging.Logger;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Codec factory for MINA messages whose requests and responses are byte arrays serialised by
 * XStream.
 */
public class MinaXSCodecFactory implements ProtocolCodecFactory
{
    /** The encoder, shared by all sessions. */
    private final MinaXSEncoder encoder;

    /** The decoder, shared by all sessions (it keeps its state in the session). */
    private final MinaXSDecoder decoder;

    /**
     * Creates the factory.
     * 
     * @param logger
     *            The logger used by the encoder and the decoder.
     */
    public MinaXSCodecFactory(Logger logger)
    {
        // The same instances are returned for every session, so they must not keep per-connection
        // state in fields.
        this.encoder = new MinaXSEncoder(logger);
        this.decoder = new MinaXSDecoder(logger);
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
