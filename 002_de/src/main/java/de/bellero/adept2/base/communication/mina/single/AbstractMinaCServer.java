/*
 * Server that owns a MinaCServClient, so outgoing calls can use the connections the server
 * accepts. The server creates both caches and hands them to the client it builds in its
 * constructor. The session cache is shared by both; the handler ID cache is passed to the client.
 * exceptionCaught finds the message involved in a failure and sends the error to the client if the
 * client is handling that ID, otherwise to the server. sessionClosed drops the closed session from
 * the shared cache by its ClientID attribute.
 */
package de.bellero.adept2.base.communication.mina.single;

import de.bellero.adept2.base.communication.communicationservices.AbstractMinaCommunicationService;
import de.bellero.adept2.base.communication.mina.AbstractMinaServer;
import de.bellero.adept2.base.communication.mina.MinaMessage;
import de.bellero.adept2.base.communication.mina.MinaResponseHandler;
import de.bellero.adept2.base.communication.mina.ProtocolDecoderException;
import de.bellero.adept2.base.communication.mina.ProtocolEncoderException;
import de.bellero.adept2.base.configuration.AbortServiceException;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.mina.core.session.IoSession;

public abstract class AbstractMinaCServer<I1, I2, O> extends AbstractMinaServer<I1, O>
{
	// sessions by client ID, shared with the client
	protected final ConcurrentMap<String, IoSession> sessionCache;
	
	// filled and handled by client only
	protected final Map<Long, MinaResponseHandler<O>> handlerIDCache;

	// the client of the C server
	private final MinaCServClient<I2, O> client;

	public AbstractMinaCServer(
			InetAddress serverHostIP, int port, long timeout, boolean useSSL,
			String sslCertFilePath, String sslCertFileName,
			String sslKeystorePass, String name,
			AbstractMinaCommunicationService<I1, O> communicationService,
			int serverPoolSize )
	throws AbortServiceException
	{
		super( serverHostIP, port, useSSL, sslCertFilePath, sslCertFileName, sslKeystorePass, name, communicationService, serverPoolSize );
		sessionCache = new ConcurrentHashMap<String, IoSession>();
		// A plain HashMap, unlike the concurrent session cache; the server only hands it to the
		// client.
		handlerIDCache = new HashMap<Long, MinaResponseHandler<O>>();
		// client is created after the server but uses its information
		client = new MinaCServClient<I2, O>( timeout, useSSL, communicationService.getCertificatePath(), sslCertFileName, sslKeystorePass, name, this, null, sessionCache, handlerIDCache, communicationService );
	}

	/**
	 * Returns the client built in the constructor, which shares this server's session cache.
	 */
	public MinaCServClient<I2, O> getCorrespondingClient()
	{
		return client;
	}

	@Override
	public void exceptionCaught( IoSession session, Throwable cause )
	{
		MinaMessage<?> mm = null;

		// find the encoder / decoder message
		if( cause instanceof ProtocolDecoderException )
		{
			mm = ( (ProtocolDecoderException) cause ).getMinaMessage();
		}
		else if( cause instanceof ProtocolEncoderException )
		{
			mm = ( (ProtocolEncoderException) cause ).getMinaMessage();
		}
		else
		{
			// For other causes, the message is looked up in a session attribute keyed by the
			// current thread; if none is set, mm is null and the server branch handles the error.
			mm = (MinaMessage<?>) session.getAttribute( Thread.currentThread() );
		}
		
		// Only messages whose ID the client is currently handling go to the client; a null message
		// always falls through to the server.
		if( null != mm && client.isCurrentlyHandling( mm.getID() ) )
		{
			client.exceptionCaught( session, cause, mm );
		}
		else
		{
			// not handled by the client, so by the server
			super.exceptionCaught( session, cause, mm );
		}
	}

	@Override
	public void sessionClosed( IoSession session )
	{
		String msg = String.format( "The session (%s) was closed on server side!", session );
		logger.info( msg );

		// Sessions without a ClientID attribute leave the session cache unchanged.
		String key = (String) session.getAttribute( "ClientID" );
		if( key != null )
		{
			sessionCache.remove( key );
			msg = String.format( "Removed the session (%s) with key (%s) from the session cache.", session, key );
			logger.info( msg );
		}
	}
}
