/*
 * Server side for invocation messages. Each incoming MinaMessage is grouped by the invocation id
 * of its InvocationMessage. Only the first arrival for an id starts a MinaInvocationRequestHandler
 * on serverPool. Later arrivals with the same id are only added to that id's set of (session,
 * message id) pairs. The handler receives the same shared map. Anything that is not a MinaMessage
 * is logged as severe and thrown.
 */
package de.bellero.adept2.base.communication.mina;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.communicationservices.MinaCommunicationService;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.util.types.Pair;

import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;

@SuppressWarnings( "rawtypes" )
public class MinaServer extends AbstractMinaServer<InvocationMessage, InvocationReplyMessage>
{
	/**
	 * Maps an invocation id to the set of (session, MinaMessage id) pairs that asked for it;
	 * access is guarded by synchronizing on the map itself.
	 */
	protected final Map<Pair<String, Long>, Collection<Pair<IoSession, Long>>> currentRequests;

	public MinaServer( String instanceName, InetAddress serverHostIP, int port,
			boolean useSSL, String sslCertFilePath,
			String sslCertFileName, String sslKeystorePass,
			MinaCommunicationService communicationService,
			int serverPoolSize)
	{
		super(
				serverHostIP, port,
				useSSL, sslCertFilePath, sslCertFileName, sslKeystorePass,
				String.format( "Mina_Server (%s)", instanceName ),
				communicationService,
				serverPoolSize);
		currentRequests = new HashMap<Pair<String, Long>, Collection<Pair<IoSession, Long>>>();
	}

	@Override
	public ProtocolCodecFactory getProtocolCodecFactory()
	{
		return new MinaObjectSerialisationCodecFactory( logger );
	}

	@SuppressWarnings( "unchecked" )
	@Override
	public void messageReceived( IoSession session, Object message ) throws CommunicationStackException
	{
		if( message instanceof MinaMessage )
		{
			MinaMessage<InvocationMessage> mm = (MinaMessage<InvocationMessage>) message;

			if( logger.isLoggable( Level.FINEST ) )
			{
				String msg = "The MinaServer received a message with the ID '%s'.";
				logger.finest( String.format( msg, mm.getID() ) );
			}

			Collection<Pair<IoSession, Long>> sessions;
			// The lock makes the contains-then-put step atomic; without it, two concurrent
			// arrivals for one invocation id could both start a handler.
			synchronized( currentRequests )
			{

				Pair<String, Long> invId = mm.getMessage().getInvocationId();
				if( currentRequests.containsKey( invId ) )
				{
					sessions = currentRequests.get( invId );
					sessions.add( Pair.pair( session, mm.getID() ) );
					// Setting this to null marks that a handler for this invocation id already
					// exists, so no new one is submitted below.
					sessions = null;
				}
				else
				{
					sessions = new HashSet<Pair<IoSession, Long>>();
					sessions.add( Pair.pair( session, mm.getID() ) );
					currentRequests.put( invId, sessions );
				}
			}
			// A non-null value means this message created the entry, so exactly one handler is
			// started per new invocation id.
			if( null != sessions )
			{
				serverPool.execute( new MinaInvocationRequestHandler( communicationService.getProtocolName(), mm.getID(), mm.getMessage(), session, currentRequests, communicationService.getSkeletonCommunicationStack(), communicationService ) );
			}
			return;
		}

		String msg;
		{
			// A null message and a wrong type get different texts but are both logged as severe
			// and thrown.
			if( message == null )
				msg = "The message is unexpectedly 'null' on server side!";
			else
				msg = String.format( "Unexpected message type on server side: '%s' (expected: MinaMessage).", message.getClass() );
		}
		logger.severe( msg );
		throw new CommunicationStackException( msg );
	}
}
