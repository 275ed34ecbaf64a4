package de.bellero.adept2.base.communication.netty.serialisation;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Encodes objects with Java object serialisation, each as frame prefixed with its length.
 *
 * @see OosObjectDecoder
 */
@ChannelHandler.Sharable
public class OosObjectEncoder extends MessageToByteEncoder<Serializable> {

	/**
	 * Just 4 0x0 values intended as placeholder for the length of the frame transmitted, which will
	 * be computed on transmission side and then replaced in the stream.
	 */
	private static final byte[] LENGTH_PLACEHOLDER = new byte[4];

	@Override
	protected void encode(final ChannelHandlerContext ctx, final Serializable msg, final ByteBuf out) throws Exception {
		// The frame starts at the current writer index, not necessarily at 0, so the length is
		// patched relative to it.
		final int startIdx = out.writerIndex();
		try (final ByteBufOutputStream bout = new ByteBufOutputStream(out)) {
			// Write placeholder for overall length at first, only write correct length at the end
			bout.write(LENGTH_PLACEHOLDER);
			// Closing the object stream flushes everything into out before the length is set. The
			// length excludes the 4 placeholder bytes, e.g. 120 bytes written in total give 116.
			try (final ObjectOutputStream oout = new ObjectOutputStream(bout)) {
				oout.writeObject(msg);
				oout.flush();
			}
		}

		// Write correct overall length to the stream head
		out.setInt(startIdx, out.writerIndex() - startIdx - LENGTH_PLACEHOLDER.length);
	}
}
