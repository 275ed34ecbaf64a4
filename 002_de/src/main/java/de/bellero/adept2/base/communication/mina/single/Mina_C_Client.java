/*
 * Client that both sends invocations and serves requests arriving on its own sessions. Received
 * type-1 requests are grouped by invocation id in currentRequests, as in MinaServer, and the first
 * arrival for an id starts a handler on clientPool. Types 2 and 3 are passed to notifyHandler, and
 * other types are rejected. After a type-0 start message is sent, the services are re-exported if
 * the export is a DefaultOneConnServiceExport. exceptionCaught sends errors for messages this
 * client is not handling to AbstractMinaServer's static handler and all others to the parent.
 */
package de.bellero.adept2.base.communication.mina.single;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.communicationservices.Mina_C_CommunicationService;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultOneConnServiceExport;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.mina.AbstractMinaClient;
import de.bellero.adept2.base.communication.mina.AbstractMinaServer;
import de.bellero.adept2.base.communication.mina.MinaInvocationRequestHandler;
import de.bellero.adept2.base.communication.mina.MinaMessage;
import de.bellero.adept2.base.communication.mina.MinaObjectSerialisationCodecFactory;
import de.bellero.adept2.base.communication.mina.ProtocolDecoderException;
import de.bellero.adept2.base.communication.mina.ProtocolEncoderException;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

public class Mina_C_Client extends AbstractMinaClient<InvocationMessage, InvocationReplyMessage>
{
	/**
	 * Both rand and handledException are passed only to AbstractMinaServer.exceptionCaught for the
	 * server-side error path below.
	 */
	protected final Random rand;
	protected final ThreadLocal<Throwable> handledException;
	private final ExecutorService clientPool;
	private final Mina_C_CommunicationService communicationService;
	/**
	 * Maps an invocation id to the (session, message id) pairs waiting for it; guarded by
	 * synchronizing on the map and shared with each request handler.
	 */
	protected final Map<Pair<String, Long>, Collection<Pair<IoSession, Long>>> currentRequests;

	public Mina_C_Client( String instanceName, long timeout,
			boolean useSSL, String sslCertFileName, String sslKeystorePass,
			String clientID,
			Map<String, String> hostMapping,
			Mina_C_CommunicationService communicationService,
			int clientPoolSize )
	throws AbortServiceException
	{
		super(
				timeout, useSSL,
				communicationService.getCertificatePath(),
				sslCertFileName, sslKeystorePass,
				String.format( "Mina_C_Client (%s)", instanceName ),
				clientID, hostMapping,
				communicationService );
		this.communicationService = communicationService;
		rand = new Random();
		handledException = new ThreadLocal<Throwable>();
		// Incoming requests run on this pool of clientPoolSize threads, separate from the I/O
		// threads.
		clientPool = ExecutorTools.createExecutor( clientPoolSize, "Mina_C_ClientPool", logger, false );
		currentRequests = new HashMap<Pair<String, Long>, Collection<Pair<IoSession, Long>>>();
	}
	
	@Override
	protected ProtocolCodecFactory getProtocolCodecFactory()
	{
		return new MinaObjectSerialisationCodecFactory( logger );
	}
	
	@Override
	public void exceptionCaught( IoSession session, Throwable cause )
	{
		MinaMessage<?> mm = null;

		if( cause instanceof ProtocolDecoderException )
		{
			ProtocolDecoderException pde = (ProtocolDecoderException) cause;
			mm = pde.getMinaMessage();
		}
		else if( cause instanceof ProtocolEncoderException )
		{
			ProtocolEncoderException pde = (ProtocolEncoderException) cause;
			mm = pde.getMinaMessage();
		}
		else
		{
			// Without an encoder or decoder exception, the message comes from a session attribute
			// keyed by the current thread and may be null.
			mm = (MinaMessage<?>) session.getAttribute( Thread.currentThread() );
		}

		// A known message this client is not handling is treated as a request it serves, so it
		// takes the server-side path, labelled "client". A null message or one this client is
		// handling goes to the parent.
		if( null != mm && !isCurrentlyHandling( mm.getID() ) )
		{
			AbstractMinaServer.exceptionCaught( session, cause, mm, handledException, rand, "client", name, logger );
		}
		else
		{
			super.exceptionCaught( session, cause, mm );
		}
	}
	
	@Override
	public void messageSent( IoSession session, Object message ) throws CommunicationStackException
	{
		// The parent's handling runs first; the re-export happens only after that returns
		// normally.
		super.messageSent( session, message );
		// type 0: start message
		if( message instanceof MinaMessage && 0 == ( (MinaMessage<?>) message ).getType() )
		{
			ADEPT2ServiceExport servExp = communicationService.getADEPT2ServiceExport();
			// Re-exporting happens only for DefaultOneConnServiceExport; other export types are
			// left as they are.
			if( servExp instanceof DefaultOneConnServiceExport )
				( (DefaultOneConnServiceExport) servExp ).reexportAll();
		}
	}
	
	@SuppressWarnings( "unchecked" )
	@Override
	public void messageReceived( IoSession session, Object message ) throws CommunicationStackException
	{
		if( message instanceof MinaMessage )
		{
			switch( ( (MinaMessage<?>) message ).getType() )
			{
				// request
				case 1:
					MinaMessage<InvocationMessage> mm = (MinaMessage<InvocationMessage>) message;
					
					if( logger.isLoggable( Level.FINEST ) )
					{
						String msg = "The Mina_C_Client received a request message with the ID '%s'.";
						logger.finest( String.format( msg, mm.getID() ) );
					}
	
					Collection<Pair<IoSession, Long>> sessions;
					// Same atomic check-and-insert as in MinaServer, so only the first request for
					// an invocation id submits a handler.
					synchronized( currentRequests )
					{
						Pair<String, Long> invId = mm.getMessage().getInvocationId();
						if( currentRequests.containsKey( invId ) )
						{
							sessions = currentRequests.get( invId );
							sessions.add( Pair.pair( session, mm.getID() ) );
							// Null marks a duplicate; the request is only recorded for the handler
							// that is already running.
							sessions = null;
						}
						else
						{
							sessions = new HashSet<Pair<IoSession, Long>>();
							sessions.add( Pair.pair( session, mm.getID() ) );
							currentRequests.put( invId, sessions );
						}
					}
					
					if( null != sessions )
					{
						clientPool.execute( new MinaInvocationRequestHandler( communicationService.getProtocolName(), mm.getID(), mm.getMessage(), session, currentRequests, communicationService.getSkeletonCommunicationStack(), communicationService ) );
					}
					break;
					
				// response and exceptional response
				case 2:
				// Types 2 and 3 share the same path, because notifyHandler deals with both normal
				// and exceptional responses.
				case 3:
					{
						notifyHandler( (MinaMessage<InvocationReplyMessage>) message, session );
					}
					break;
	
				// Type 0 and any unknown type are logged as warnings and thrown back to the
				// caller.
				default:
					String msg = String.format( "The Mina_C_Client received a message with an unexpected type (%s).", ( (MinaMessage<?>) message ).getType() );
					logger.warning( msg );
					throw new CommunicationStackException( msg );
			}
			return;
		}
		String msg;
		// A null message and a wrong type produce different texts but end the same way, as a
		// severe log entry and a thrown exception.
		if( message == null )
			msg = "The message is unexpectedly 'null' on client side!";
		else
			msg = String.format( "Unexpected message type on client side: '%s' (expected: MinaMessage).", message.getClass() );
		logger.severe( msg );
		throw new CommunicationStackException( msg );
	}
	
	@Override
	protected void shutdownStackLayer()
	{
		// shut down the pool
		clientPool.shutdown();
		super.shutdownStackLayer();
		ExecutorTools.awaitTermination( clientPool );
	}
	
}
