package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.GlobalRegistryServiceProvider;
import de.bellero.adept2.base.communication.GlobalServiceExportConsumer;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultOneConnServiceExport;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.invocation.InvocationSkeleton;
import de.bellero.adept2.base.communication.netty.NettyOneConnClient;
import de.bellero.adept2.base.communication.netty.NettyOneConnServer;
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
 * {@link CommunicationService} using <a href =
 *      "https://netty.io/">Netty</a> for server and client and JSON or XStream for (de)serialisation, keeping one bi-directional
 * connection per client (and the server).
 */
public class NettyOneConnCommunicationService extends AbstractNettyCommunicationService implements GlobalServiceExportConsumer {
	/**
	 * If set this service acts as a client with the identified associated to it.
	 * 
	 * <p>
	 * For this use only (global and local) {@link #requiresGlobalServiceExport()} gives <code>true</code>, only a client
	 * will be started (obviously), the client will not bind a port (<code>[bindingHost]:0</code> will be used) and <em>not</em>
	 * be IP-registered, the client will send a message signaling its membership right after establishing the connection and
	 * the exportedObjectURIs for the subcommunication service (see {@link #init(URI[], URI[])}) must be empty.
	 * </p>
	 */
	private String clientId;

	/** False if a global service export is available (or not needed). */
	private volatile boolean globalExportServiceRequired;

	/**
	 * Creates the communication service.
	 * 
	 * @param configuration configuration of this communication service
	 * @param registryWrapper registry wrapper of the instance
	 * @throws ConfigurationException configuration problems
	 */
	public NettyOneConnCommunicationService(Configuration configuration, Registry registryWrapper) throws ConfigurationException {
		super(configuration, registryWrapper);

		// The value only marks client mode (null means server); the real identifier is assigned in
		// init.
		clientId = configuration.getBoolean("Client") ? "" : null;
		globalExportServiceRequired = null != clientId;
	}

	/** {@inheritDoc} */
	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		CommunicationStack<InvocationMessage, InvocationReplyMessage> client;

		if (null != clientId) {
			// Checked before extHost is replaced: the log host follows the UUID only if it was the
			// same as the old external host.
			boolean changeLogHost = extHost.equals(logHost);
			// don't bind port and we update the client ID with nothing but a UUID
			extHost = UUIDTools.createRandomUUID().toString();
			port = 0;
			// Becomes "<uuid>:0"; the same identifier is passed to the client and later to the
			// one-connection service export.
			clientId = extHost + ":" + port;
			if (changeLogHost)
				logHost = extHost;

			String name = String.format("NettyOneConnClient (%s)", instanceName);
			NettyOneConnClient nowc = new NettyOneConnClient(name, getProtocolName(), clientId, clientTimeout, ssl, useXStream,
					allowedWildcardTypes, hostMapping, clientPoolSize, this);
			client = nowc;
			// In client mode the single NettyOneConnClient is both the stub stack and the server,
			// because one bi-directional connection carries both directions.
			server = nowc;
		} else {
			String name = String.format("NettyOneConnServer (%s)", instanceName);
			NettyOneConnServer serv = new NettyOneConnServer(name, clientTimeout, getProtocolName(), serverHostIp, port, ssl,
					useXStream, allowedWildcardTypes, serverAcceptorSize, hostMapping, clientTimeout, this);
			// In server mode outgoing calls go through the server's own one-connection client
			// instead of opening separate connections.
			client = serv.getOneConnClient();
			this.server = serv;
		}

		// Runs after server, host and port are set, because the base initialisation works from
		// these fields.
		super.init(localExportedUris, globalExportedUris);

		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor = createSkeletonCommStackInterceptor();
		this.setSkeletonCommStack(new InvocationSkeleton(this, interceptor, suppressServerStack, sspAnnotCache, this));

		this.setStubCommStack(client);
	}

	/** {@inheritDoc} */
	@Override
	public void shutdown(boolean emergency) {
		super.shutdown(emergency);
		// The one-connection export exists only if setExportService created it in client mode; in
		// server mode this is skipped.
		if (this.serviceExport instanceof DefaultOneConnServiceExport)
			((DefaultOneConnServiceExport) this.serviceExport).shutdown(emergency);
	}

	/** {@inheritDoc} */
	@Override
	public boolean requiresGlobalServiceExport() {
		return globalExportServiceRequired;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setExportService(Supplier<SessionFactory> sfProvider, String clusterName,
			GlobalRegistryServiceProvider globRegProvider) throws ServiceNotKnownException {
		// Synchronized together with the flag reset so that only the first call creates the
		// export; later calls do nothing.
		if (requiresGlobalServiceExport()) {
			this.serviceExport = new DefaultOneConnServiceExport(this, sfProvider, clusterName, clientId, globRegProvider,
					getADEPT2RemoteObjectIdentifierFactory(), registry, this);
			globalExportServiceRequired = false;
		}
	}
}
