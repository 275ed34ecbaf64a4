/*
 * Base for Netty clients that send InvocationMessage requests and return InvocationReplyMessage
 * replies. Both process and shutdown are delegated to a ClientCommStackTerminator built in the
 * constructor. The terminator receives the shutdown flag, channel cache and handler registry held
 * here, so subclasses and the terminator share that state. Subclasses supply the transport itself:
 * opening a channel to a host and port, and shutting the client down.
 */
package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.common.CurrentHandlers;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import io.netty.channel.Channel;
import io.netty.util.concurrent.Future;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractNettyClient extends AbstractNettyPeer implements
        CommunicationStack<InvocationMessage, InvocationReplyMessage>
{
    protected static final int SHORT_TIMEOUT = 10000;

    protected final AtomicBoolean shutdown = new AtomicBoolean();

    /**
     * A concurrent map of channels keyed by a string, and a registry of handlers typed to
     * InvocationReplyMessage; these same instances are given to the terminator.
     */
    protected final ConcurrentMap<String, Channel> channelCache = new ConcurrentHashMap<String, Channel>();
    protected final CurrentHandlers<InvocationReplyMessage> handlers = new CurrentHandlers<InvocationReplyMessage>();

    private final CommunicationStack<InvocationMessage, InvocationReplyMessage> commStackTerminator;


    protected AbstractNettyClient(String name, String clientId, int timeout,
            Triple<String, String, String> ssl,
            Map<String, String> hostMapping, int clientPoolSize,
            LogService logService)
    {
        // The non-deprecated constructor turns XStream off, so the peer uses the object-stream
        // serialiser and deserialiser.
        this(name, clientId, timeout, ssl, false, null, hostMapping,
                clientPoolSize, logService);
    }

    @Deprecated
    protected AbstractNettyClient(String name, String clientId, int timeout,
            Triple<String, String, String> ssl, boolean useXStream,
            Collection<String> xStreamWildCards,
            Map<String, String> hostMapping, int clientPoolSize,
            LogService logService)
    {
        super(name, timeout, ssl, useXStream, xStreamWildCards, clientPoolSize,
                logService);

        // The terminator is also handed this instance, the client id and the host mapping, none of
        // which are kept as fields here.
        commStackTerminator = new ClientCommStackTerminator(this, name,
                clientId, timeout, shutdown, hostMapping, channelCache,
                handlers, logService);
    }

    protected abstract Channel createChannelTo(String host, int port)
            throws CommunicationStackException;

    protected abstract Pair<Future<?>, ExecutorService> shutdownClient();

    @Override
    public InvocationReplyMessage process(URI remoteIdentifier,
            InvocationMessage input) throws CommunicationStackException
    {
        return commStackTerminator.process(remoteIdentifier, input);
    }

    @Override
    public void shutdown()
    {
        commStackTerminator.shutdown();
    }
}
