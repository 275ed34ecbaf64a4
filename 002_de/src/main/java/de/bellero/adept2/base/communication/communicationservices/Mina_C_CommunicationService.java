package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.GlobalRegistryServiceProvider;
import de.bellero.adept2.base.communication.GlobalServiceExportConsumer;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultOneConnServiceExport;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.invocation.InvocationSkeleton;
import de.bellero.adept2.base.communication.mina.single.Mina_C_Client;
import de.bellero.adept2.base.communication.mina.single.Mina_C_Server;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.util.function.Supplier;

import org.apache.commons.configuration2.Configuration;

/**
 * This is the one-connection-based MINA communication service. MINA is a multi purpose asynchronous network
 * application framework that can be used with various network communication transport methods (www.mina.apache.org).
 * For example it supports in-virtual-machine, file and TCP/IP communication.
 * 
 * 
 */
public class Mina_C_CommunicationService
	extends AbstractMinaCommunicationService<InvocationMessage, InvocationReplyMessage>
	implements GlobalServiceExportConsumer {

	/**
	 * Null for a server; for a client it is set to "<uuid>:0" in init().
	 */
	private String clientId;
	/**
	 * Volatile because it is read without the lock in requiresGlobalServiceExport() and cleared
	 * under the lock.
	 */
	private volatile boolean globalExportServiceRequired;

	private final String instanceName;

	/**
	 * Creates a new {@link Mina_C_CommunicationService}.
	 * 
	 * @param config
	 *            The configuration
	 * @param reg
	 *            The service registry
	 * @throws ConfigurationException
	 *             in case of configuration problems
	 */
	public Mina_C_CommunicationService( Configuration config, Registry reg ) throws ConfigurationException{
		super( config, reg );

		// An empty string marks a client before init() assigns the real id; a missing "Client"
		// property makes getBoolean fail.
		clientId = config.getBoolean( "Client" ) ? "" : null;
		// Only clients need a global export, which is supplied later through setExportService.
		globalExportServiceRequired = null != clientId;
		instanceName = reg.getInstanceName();
	}

	// Start Start / Stop methods ****************************************************************************************

	@Override
	public void init( URI [] localExportedUris, URI [] globalExportedUris ) throws AbortServiceException{

		CommunicationStack<InvocationMessage, InvocationReplyMessage> client;
		if( null != clientId ){
			// create random uuid, as there is no port to distinguish clients with
			extHost = UUIDTools.createRandomUUID().toString();
			// A client does not listen on any port, so port 0 together with the UUID forms its id.
			port = 0;
			clientId = extHost + ":" + port;
			// A client has no server; server-side calls run over this single connection.
			client = new Mina_C_Client( instanceName, clientTimeout, useSSL,
				sslCertFileName, sslKeystorePass, clientId, hostMapping, this, clientPoolSize );
		}
		else{
			Mina_C_Server serv =
				new Mina_C_Server( instanceName, serverHostIP, port, clientTimeout, useSSL, sslCertFilePath,
					sslCertFileName, sslKeystorePass, this, serverPoolSize );
			// A server answers over its own connections, so it supplies the matching client.
			client = serv.getCorrespondingClient();
			server = serv;
		}

		super.init( localExportedUris, globalExportedUris );

		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor = createSkeletonCommStackInterceptor();

		setSkeletonCommStack(
			new InvocationSkeleton( this, interceptor, suppressServerStack, sspAnnotCache, this ) );

		// For a client this is the one-connection client; for a server it is the server's
		// corresponding client.
		setStubCommStack( client );
	}

	// end Start / Stop methods ******************************************************************************************

	@Override
	public void shutdown( boolean emergency ){
		super.shutdown( emergency );

		// Only the global one-connection export owns resources that need closing here.
		if( serviceExport instanceof DefaultOneConnServiceExport ){
			((DefaultOneConnServiceExport) serviceExport).shutdown( emergency );
		}
	}

	// implementation GlobalServiceExportConsumer ***********************************************************************

	@Override
	public boolean requiresGlobalServiceExport(){
		// Read without synchronisation, which relies on the field being volatile.
		return globalExportServiceRequired;
	}

	/**
	 * Allows to set the export (and a corresponding service / workflow cluster) for global exports. This implementation
	 * only creates the export if this is a client and no global export has been set yet.
	 * 
	 * @param sfProvider
	 *            a provider for {@link SessionFactory session factories} if necessary
	 * @param clusterName
	 *            the name of the global cluster to connect to
	 * @param globRegProvider
	 *            a provider for a global registry. May be asked if needed.
	 * @throws ServiceNotKnownException
	 *             in case the global registry service was needed and there is no
	 *             {@link GlobalRegistryServiceProvider} globRegProvider available.
	 * @see #requiresGlobalServiceExport()
	 */
	@Override
	public synchronized void setExportService( Supplier<SessionFactory> sfProvider, String clusterName,
		GlobalRegistryServiceProvider globRegProvider )
		throws ServiceNotKnownException {
		// Runs only once per client, because the flag is cleared after the export is created;
		// servers never create it.
		if( requiresGlobalServiceExport() ){
			// The client id lets the global side route calls back over this client's connection.
			serviceExport = new DefaultOneConnServiceExport( this, sfProvider, clusterName, clientId, globRegProvider,
				getADEPT2RemoteObjectIdentifierFactory(), registry, this );

			// the global export is set now
			globalExportServiceRequired = false;
		}
	}

	// end GlobalServiceExportConsumer **********************************************************************************
}
