package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.invocation.InvocationSkeleton;
import de.bellero.adept2.base.communication.mina.MinaClient;
import de.bellero.adept2.base.communication.mina.MinaServer;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

/**
 * This is the MINA communication service. MINA is a multi purpose asynchronous network
 * application framework that can be used with various network communication transport methods (www.mina.apache.org).
 * For example it supports in-virtual-machine, file and TCP/IP communication.
 * 
 * 
 */
public class MinaCommunicationService
	extends AbstractMinaCommunicationService<InvocationMessage, InvocationReplyMessage> {

	/**
	 * The registry instance name, passed to both the MINA server and the client.
	 */
	private final String instanceName;

	/**
	 * Creates a new {@link MinaCommunicationService}.
	 * 
	 * @param config
	 *            The configuration
	 * @param reg
	 *            The service registry
	 * @throws ConfigurationException
	 *             in case of configuration problems
	 */
	public MinaCommunicationService( Configuration config, Registry reg ) throws ConfigurationException{
		super( config, reg );
		// Cached once, because init() needs it for both server and client.
		instanceName = reg.getInstanceName();
	}

	@Override
	public void init( URI [] localExportedUris, URI [] globalExportedUris ) throws AbortServiceException{
		// The server must exist before super.init(), since the base init uses the server field.
		server =
			new MinaServer( instanceName,
				serverHostIP, port, useSSL, sslCertFilePath, sslCertFileName, sslKeystorePass,
				this, serverPoolSize );
		super.init( localExportedUris, globalExportedUris );

		// Unlike the XStream variant, messages travel as InvocationMessage objects without any XML
		// step.
		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor = createSkeletonCommStackInterceptor();

		// Incoming invocations go straight into the invocation skeleton.
		setSkeletonCommStack(
			new InvocationSkeleton( this, interceptor, suppressServerStack, sspAnnotCache, this ) );

		// The client uses the host mapping to reach remote servers, and the server stays separate
		// from it.
		setStubCommStack(
			new MinaClient( instanceName,
				clientTimeout, useSSL, sslCertFilePath, sslCertFileName, sslKeystorePass, hostMapping, this ) );
	}
}
