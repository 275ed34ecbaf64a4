/*
 * Splits the inbound byte stream into frames using a 4-byte length prefix, then inflates each
 * frame and deserialises the result with XStreamTools.
 */
package de.bellero.adept2.base.communication.netty.xs;

import de.bellero.adept2.base.communication.serialisation.XStreamTools;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.io.InputStream;
import java.io.Serializable;
import java.util.zip.InflaterInputStream;

public class XStreamDecoder extends LengthFieldBasedFrameDecoder
{

	/**
	 * The XStream instance to use for deserialisation.
	 */
	protected final XStreamTools<Serializable, Serializable> xStream;


	public XStreamDecoder(
			final int maxObjectSize,
			final XStreamTools<Serializable, Serializable> xStream)
	{
		// The frame is capped at maxObjectSize, and the length field sits at offset 0 and is 4
		// bytes long. There is no adjustment and 4 bytes are stripped, so the length counts only
		// the payload and the returned frame excludes the header.
		super(maxObjectSize, 0, 4, 0, 4);
		this.xStream = xStream;
	}


	@Override
	protected Object decode(
			final ChannelHandlerContext ctx,
			final ByteBuf in) throws Exception
	{
		// null means a full frame is not yet buffered; Netty calls decode again when more bytes
		// arrive.
		final ByteBuf frame = (ByteBuf) super.decode(ctx, in);
		if (null == frame) {
			return null;
		}

		// Use decompression
		try (final InputStream byteStream = new ByteBufInputStream(frame, true);
				final InputStream inflater = new InflaterInputStream(byteStream))
		{
			return this.xStream.deserialise(inflater);
		}
	}

}
