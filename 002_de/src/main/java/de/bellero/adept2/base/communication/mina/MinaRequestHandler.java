/*
 * Runnable that handles one incoming request on its own thread. It builds a URI for the remote
 * peer when the session has an IP address and passes that URI and the request to the communication
 * stack. It then writes the result back on the same session as a type-2 MinaMessage with the
 * request's id. Stack exceptions, runtime exceptions and virtual machine errors are each answered
 * with an exception reply through AbstractMinaServer.writeMessage. The last two are then rethrown.
 */
package de.bellero.adept2.base.communication.mina;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.LoggerTools;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.mina.core.session.IoSession;

public class MinaRequestHandler<I, O> implements Runnable
{
	protected static final String VM_ERROR_OUTPUT = "VirtualMachineError in Mina request handler.";

	protected final String prot;
	protected final long id;
	protected final I request;
	protected final IoSession session;
	protected final Logger logger;
	
	private final CommunicationStack<I, O> communicationStack;

	/**
	 * The URI scheme is derived from csInst; for example, csInst "abc" gives prot "abc-client".
	 */
	public MinaRequestHandler( String csInst, long id, I request, IoSession session, CommunicationStack<I, O> communicationStack, LogService logService )
	{
		logger = logService.getClassSpecificJulLogger( this.getClass() );
		this.prot = String.format( "%s-client", csInst );
		this.id = id;
		this.request = request;
		this.session = session;
		this.communicationStack = communicationStack;
	}
	
	@Override
	public void run()
	{
		try
		{
			SocketAddress remAddr = session.getRemoteAddress();
			URI remote = null;
			// The remote URI stays null for non-IP addresses or when URI construction fails, and
			// process then receives null.
			if( remAddr instanceof InetSocketAddress )
			{
				InetSocketAddress addr = (InetSocketAddress) remAddr;
				try
				{
					remote = new URI( prot, null, addr.getAddress().getHostAddress(), addr.getPort(), null, null, null );
				}
				catch( URISyntaxException e )
				{
					// ignore
				}
			}
			
			O message = communicationStack.process( remote, request );
			
			if( logger.isLoggable( Level.FINER ) )
			{
				String msg = "The request handler processed message with id '%s' for session '%s'.";
				logger.finer( String.format( msg, id, session ) );
			}
			replyMessage( message );
		}
		catch( CommunicationStackException cse )
		{
			String msg = "A CommunicationStackException occured during processing and answering a request. Replying with the exception.";
			logger.log( Level.INFO, msg, cse );
			replyException( cse );
		}
		catch( RuntimeException re )
		{
			String msg = String.format( "RuntimeException (%s): %s", re.getClass(), re.getMessage() );
			logger.log( Level.SEVERE, "RuntimeException while handling request", re );
			Exception cse = new CommunicationStackException( msg );
			this.replyException( cse );
			throw re;
		}
		catch( VirtualMachineError vme )
		{
			// The error is logged through the helper and a reply is attempted before the error is
			// rethrown.
			LoggerTools.logVirtualMachineErrorSafely( vme, VM_ERROR_OUTPUT );
			String msg = String.format( "Error (%s): %s", vme.getClass(), vme.getMessage() );
			Exception cse = new CommunicationStackException( msg );
			this.replyException( cse );
			throw vme;
		}
	}

	protected void replyMessage( O message )
	{
		// type 2: response
		AbstractMinaServer.writeMessage( new MinaMessage<O>( (byte) 2, id, message ), session );
	}

	protected void replyException( Exception e )
	{
		AbstractMinaServer.writeMessage( new MinaMessage<O>( id, e ), session );
	}
}
