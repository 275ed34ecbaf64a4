package de.bellero.adept2.base.communication.netty.serialisation;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Decodes the frames written by {@link OosObjectEncoder} with Java object deserialisation. Classes
 * are resolved with the context class loader of the thread creating the decoder.
 */
public class OosObjectDecoder extends LengthFieldBasedFrameDecoder {

	/** The class loader that is being used for deserialisation. */
	private final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

	/**
	 * @param maxObjectSize
	 *            the maximum size of a serialised object in bytes
	 */
	public OosObjectDecoder(final int maxObjectSize) {
		// Length field of 4 bytes at offset 0 with no adjustment, and those 4 bytes are stripped,
		// matching the frames of the encoder. Frames above maxObjectSize are rejected by the
		// superclass.
		super(maxObjectSize, 0, 4, 0, 4);
	}

	@Override
	protected Object decode(final ChannelHandlerContext ctx, final ByteBuf in) throws Exception {
		final ByteBuf frame = (ByteBuf) super.decode(ctx, in);
		// null means the frame is not complete yet; the decoder is called again when more bytes
		// arrive.
		if (null == frame) {
			return null;
		}

		// The stream releases the frame on close, so the buffer is freed even if readObject
		// throws.
		try (final InputStream byteStream = new ByteBufInputStream(frame, true);
			final ObjectInputStream oin = new ObjectInputStream(byteStream) {

				@Override
				protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (null != classLoader) {
						try {
							return Class.forName(desc.getName(), false, classLoader);
						} catch (final ClassNotFoundException cnfe) {
							// try the default resolution, e.g. for primitive types
						}
					}
					return super.resolveClass(desc);
				}
			}) {
			return oin.readObject();
		}
	}
}
