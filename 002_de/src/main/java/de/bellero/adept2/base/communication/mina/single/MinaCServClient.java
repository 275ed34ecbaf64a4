/*
 * Client half of a C server. It is built with the server's codec factory and with the session and
 * handler caches the server shares with it. It passes the message it receives straight to the
 * server's messageReceived, so requests and responses arriving on its sessions go through the
 * server's dispatch.
 */
package de.bellero.adept2.base.communication.mina.single;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.mina.AbstractMinaClient;
import de.bellero.adept2.base.communication.mina.AbstractMinaServer;
import de.bellero.adept2.base.communication.mina.MinaResponseHandler;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.LogService;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.mina.core.session.IoSession;

public class MinaCServClient<I, O> extends AbstractMinaClient<I, O>
{
	private AbstractMinaServer<?, ?> server;
	
	protected MinaCServClient( long timeout, boolean useSSL, String sslCertFilePath,
								String sslCertFileName, String sslKeystorePass, String name,
								AbstractMinaServer<?, ?> server, Map<String, String> hostMapping, ConcurrentMap<String, IoSession> sessionCache, Map<Long, MinaResponseHandler<O>> handlerIDCache, LogService logService )
			throws AbortServiceException
	{
		// Using the server's codec factory makes both halves encode and decode messages the same
		// way on shared sessions.
		super( timeout, useSSL, sslCertFilePath, sslCertFileName, sslKeystorePass, name, null, hostMapping, sessionCache, server, handlerIDCache, server.getProtocolCodecFactory(), false, logService );
		this.server = server;
	}
	
	@Override
	public void messageReceived( IoSession session, Object message ) throws CommunicationStackException
	{
		// All received messages are forwarded without inspection; the server decides how each is
		// handled.
		server.messageReceived( session, message );
	}
}
