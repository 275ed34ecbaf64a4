/*
 * Shared base for Netty clients and servers that builds each channel's pipeline: optional SSL, an
 * object serialiser and deserialiser, a logging handler and the peer-specific handler. The
 * serialiser pair is the object-stream codec unless the deprecated constructor enables XStream.
 * init() decides which handlers can be shared: a handler whose class is marked @Sharable is kept
 * and reused by every channel, otherwise each channel gets a new instance from the getter.
 * Subclasses provide the SSL context and the peer handler, and may set peerHandler to share one
 * handler across channels.
 */
package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.netty.common.NettyMessage;
import de.bellero.adept2.base.communication.netty.handler.LoggingHandler;
import de.bellero.adept2.base.communication.netty.serialisation.OosObjectDecoder;
import de.bellero.adept2.base.communication.netty.serialisation.OosObjectEncoder;
import de.bellero.adept2.base.communication.netty.xs.XStreamDecoder;
import de.bellero.adept2.base.communication.netty.xs.XStreamEncoder;
import de.bellero.adept2.base.communication.serialisation.XStreamTools;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContext;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractNettyPeer
{
    protected final Logger logger;
    protected final LogService logService;

    protected final String name;
    protected final int timeout;

    protected final Triple<String, String, String> ssl;

    /**
     * Null when XStream is off; the serialiser and deserialiser getters choose their codec by
     * this.
     */
    protected final XStreamTools<Serializable, Serializable> xStream;

    protected final int peerPoolSize;

    /**
     * Shared handlers cached by init(); null means a new instance is created for each channel.
     */
    private ChannelHandler serialiser;
    private ChannelHandler deserialiser;
    private ChannelHandler loggingHandler;

    /**
     * The main handler depends on server or client.
     */
    protected ChannelHandler peerHandler;


    public AbstractNettyPeer(String name, int timeout,
            Triple<String, String, String> ssl, int peerPoolSize,
            LogService logService)
    {
        this(name, timeout, ssl, false, null, peerPoolSize, logService);
    }

    @Deprecated
    public AbstractNettyPeer(String name, int timeout,
            Triple<String, String, String> ssl, boolean useXStream,
            Collection<String> xStreamWildCards, int peerPoolSize,
            LogService logService)
    {
        // The logger is obtained for the runtime subclass, so log output is attributed to the
        // concrete client or server class.
        this.logger = logService.getClassSpecificJulLogger(getClass());
        this.logService = logService;

        this.name = name;
        this.timeout = timeout;
        this.ssl = ssl;

        if (useXStream)
        {
            this.xStream = new XStreamTools<Serializable, Serializable>(
                    logService, xStreamWildCards);
        }
        else
        {
            this.xStream = null;
        }

        this.peerPoolSize = peerPoolSize;
    }

    /**
     * Keeps the serialiser, deserialiser and logging handler for reuse in
     * all channels if they are sharable.
     * 
     * @return -1
     * @throws ConfigurationException
     */
    public int init() throws ConfigurationException
    {
        // On the first init each getter runs while its field is still null, so it returns a fresh
        // instance, which is kept only if its class carries @Sharable.
        ChannelHandler current = getSerialiser().getSecond();
        if (!current.getClass().isAnnotationPresent(ChannelHandler.Sharable.class))
        {
            current = null;
        }
        this.serialiser = current;

        current = getDeserialiser().getSecond();
        if (!current.getClass().isAnnotationPresent(ChannelHandler.Sharable.class))
        {
            current = null;
        }
        this.deserialiser = current;

        current = getLoggingHandler().getSecond();
        if (!current.getClass().isAnnotationPresent(ChannelHandler.Sharable.class))
        {
            current = null;
        }
        this.loggingHandler = current;

        return -1;
    }

    protected Pair<String, ChannelHandler> getSerialiser()
    {
        String handlerName = "Serialiser";

        // The handler name gets a "_shared" suffix when the cached instance is used, for example
        // "Serialiser_shared" instead of "Serialiser".
        ChannelHandler serialiser = this.serialiser;

        if (null == serialiser)
        {
            if (null == xStream)
                serialiser = new OosObjectEncoder();
            else
                serialiser = new XStreamEncoder(xStream);
        }
        else
            handlerName += "_shared";

        return new Pair<String, ChannelHandler>(handlerName, serialiser);
    }

    protected Pair<String, ChannelHandler> getDeserialiser()
    {
        String handlerName = "Deserialiser";

        ChannelHandler deserialiser = this.deserialiser;

        if (null == deserialiser)
        {
            if (null == xStream)
                deserialiser = new OosObjectDecoder(Integer.MAX_VALUE);
            else
                deserialiser = new XStreamDecoder(Integer.MAX_VALUE, xStream);
        }
        else
            handlerName += "_shared";

        return new Pair<String, ChannelHandler>(handlerName, deserialiser);
    }

    protected Pair<String, ChannelHandler> getLoggingHandler()
    {
        String handlerName = "Logger";

        ChannelHandler handler = this.loggingHandler;

        if (null == handler)
            handler = new LoggingHandler(logService, name);
        else
            handlerName += "_shared";

        return new Pair<String, ChannelHandler>(handlerName, handler);
    }

    protected Pair<String, ChannelHandler> getPeerHandler()
            throws CommunicationStackException
    {
        String handlerName = "InvocationHandler";

        ChannelHandler handler = this.peerHandler;

        // peerHandler is never set in this class. If a subclass sets it, that one instance is
        // added to every channel; otherwise createPeerHandler runs once per channel.
        if (null == handler)
            handler = createPeerHandler();
        else
            handlerName += "_shared";

        return new Pair<String, ChannelHandler>(handlerName, handler);
    }

    protected abstract SslContext createSslContext()
            throws ConfigurationException;

    protected abstract ChannelHandler createPeerHandler()
            throws CommunicationStackException;

    protected ChannelInitializer<SocketChannel> createChannelInitialiser()
    {
        // initChannel runs for each new socket channel, so createSslContext and any non-shared
        // getters run once per connection.
        return new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception
            {
                String handlerName = null;

                ChannelPipeline p = ch.pipeline();

                SslContext sslContext = createSslContext();
                // A null context means no SSL; the serialiser then goes first in the pipeline.
                if (null != sslContext)
                {
                    handlerName = "SSL";
                    p.addFirst(handlerName, sslContext.newHandler(ch.alloc()));
                }

                // Pipeline order: SSL (optional), serialiser, deserialiser, logging, peer handler
                Pair<String, ChannelHandler> pair = getSerialiser();
                // Each handler is added after the previous one by name, so names must be distinct
                // within the pipeline, since Netty rejects a duplicate name. Inbound data passes
                // SSL, then the deserialiser, logging and the peer handler. Outbound writes from
                // the peer handler pass logging, then the serialiser and SSL, because Netty skips
                // handlers that do not handle the given direction.
                String newHandlerName = pair.getFirst();
                if (null == handlerName)
                    p.addFirst(newHandlerName, pair.getSecond());
                else
                    p.addAfter(handlerName, newHandlerName, pair.getSecond());
                // handlerName tracks the last handler added, which is the anchor for the next
                // addAfter.
                handlerName = newHandlerName;

                pair = getDeserialiser();
                newHandlerName = pair.getFirst();
                p.addAfter(handlerName, newHandlerName, pair.getSecond());
                handlerName = newHandlerName;

                pair = getLoggingHandler();
                newHandlerName = pair.getFirst();
                p.addAfter(handlerName, newHandlerName, pair.getSecond());
                handlerName = newHandlerName;

                // getPeerHandler may throw a CommunicationStackException, which propagates out of
                // initChannel.
                pair = getPeerHandler();
                newHandlerName = pair.getFirst();
                p.addAfter(handlerName, newHandlerName, pair.getSecond());
            }
        };
    }

    /**
     * Returns without waiting; callers must use the returned future to learn whether the write
     * succeeded.
     */
    public static <T> ChannelFuture writeMessage(NettyMessage<T> nm,
            Channel channel)
    {
        // Asynchronous operation
        return channel.writeAndFlush(nm);
    }

    /**
     * Flushes pending writes, closes the channel and waits at most timeout milliseconds for the
     * close to complete. Each of the three checked failures is only logged as a warning, so none
     * reaches the caller; id appears in every message to tie it to related log entries.
     */
    public static void closeChannel(Channel channel, long timeout, long id,
            String name, Logger logger)
    {
        try
        {
            channel.flush().close().get(timeout, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ie)
        {
            String msg = "Interrupted while waiting to close channel '%s' of '%s' due to another exception. "
                    + "Channel might not be closed. ID for related log messages: %d.";
            msg = String.format(msg, channel, name, id);

            logger.log(Level.WARNING, msg, ie);
        }
        catch (ExecutionException ee)
        {
            String msg = "An exception occurred while closing the channel '%s' of '%s' due to another exception. "
                    + "Channel might not be closed. ID for related log messages: %d.";
            msg = String.format(msg, channel, name, id);

            // The cause is logged rather than the ExecutionException wrapper.
            logger.log(Level.WARNING, msg, ee.getCause());
        }
        catch (TimeoutException te)
        {
            String msg = "An timeout occurred while closing the channel '%s' of '%s' due to another exception. "
                    + "Channel might not be closed. ID for related log messages: %d.";
            msg = String.format(msg, channel, name, id);

            logger.log(Level.WARNING, msg, te);
        }
    }
}
