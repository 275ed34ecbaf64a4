package de.bellero.adept2.base.communication.netty.xs;

import de.bellero.adept2.base.communication.serialisation.XStreamTools;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Sharable as it holds no per-channel state; each call creates its own Deflater.
 */
@ChannelHandler.Sharable
public class XStreamEncoder extends MessageToByteEncoder<Serializable>
{

	/**
	 * Just 4 0x0 values intended as placeholder for the length of the frame transmitted,
	 * which will be computed on transmission side and then replaced in the stream.
	 *
	 * @see io.netty.handler.codec.LengthFieldBasedFrameDecoder
	 */
	private static final byte[] LENGTH_PLACEHOLDER = new byte[4];

	/**
	 * The XStream instance to use for serialisation.
	 */
	protected final XStreamTools<Serializable, Serializable> xStream;


	public XStreamEncoder(final XStreamTools<Serializable, Serializable> xStream)
	{
		this.xStream = xStream;
	}


	@Override
	protected void encode(
			final ChannelHandlerContext ctx,
			final Serializable msg,
			final ByteBuf out) throws Exception
	{
		// The frame may not start at index 0 of out, so the length is written relative to startIdx
		// and excludes its own 4 bytes: 100 compressed bytes advance the index by 104 and store
		// 100.
		final int startIdx = out.writerIndex();
		try (final ByteBufOutputStream bout = new ByteBufOutputStream(out))
		{
			// Write placeholder for overall length at first to detect errors, only write correct length at the end
			bout.write(LENGTH_PLACEHOLDER);

			// Use compression
			final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
			// Closing this stream finishes the deflate data, so the decoder's InflaterInputStream
			// reaches its end.
			try (final OutputStream deflaterStream = new DeflaterOutputStream(bout, deflater))
			{
				this.xStream.serialise(msg, deflaterStream);
				deflaterStream.flush();
			}
			bout.flush();
		}

		// Write correct overall length to the stream head
		out.setInt(startIdx, out.writerIndex() - startIdx - LENGTH_PLACEHOLDER.length);
	}

}
