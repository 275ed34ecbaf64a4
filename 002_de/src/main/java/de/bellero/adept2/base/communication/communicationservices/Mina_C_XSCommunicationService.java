package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.GlobalRegistryServiceProvider;
import de.bellero.adept2.base.communication.GlobalServiceExportConsumer;
import de.bellero.adept2.base.communication.defaultimplementation.DefaultOneConnServiceExport;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.invocation.InvocationSkeleton;
import de.bellero.adept2.base.communication.mina.single.xs.Mina_C_XSClient;
import de.bellero.adept2.base.communication.mina.single.xs.Mina_C_XSServer;
import de.bellero.adept2.base.communication.serialisation.XStreamDeserialiserSerialiser;
import de.bellero.adept2.base.communication.serialisation.XStreamSerialiserDeserialiser;
import de.bellero.adept2.base.communication.serialisation.XStreamTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.util.Collection;
import java.util.function.Supplier;

import org.apache.commons.configuration2.Configuration;

/**
 * {@link AbstractMinaCommunicationService}-based {@link CommunicationService} using Apache-Mina for server and client and
 * XStream for serialisation and deserialisation.
 */
@ConfigurationDescription(properties = {
		@Property(name = "XStream.AllowedWildcardTypes", defaultNull = true,
				description = "The list of types that are allowed to be transferred by XStream. The list elements have to be wildcards on the package/class names.") })
public class Mina_C_XSCommunicationService extends AbstractMinaCommunicationService<byte[], byte[]>
		implements GlobalServiceExportConsumer {
	/** Configuration property for allowed XStream types (their package/class names). Optional. */
	protected static final String CONF_ALLOWED_WILDCARD_TYPES = "XStream.AllowedWildcardTypes";

	/** The allowed types that are allowed to be transferred over XStream. */
	private final Collection<String> allowedWildcardTypes;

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
	public Mina_C_XSCommunicationService(Configuration configuration, Registry registryWrapper) throws ConfigurationException {
		super(configuration, registryWrapper);

		allowedWildcardTypes = ConfigurationTools.getList(configuration, CONF_ALLOWED_WILDCARD_TYPES);
		// The value only marks client mode (null means server); the real identifier is assigned in
		// init.
		clientId = configuration.getBoolean("Client") ? "" : null;
		// Only a client needs a global service export; in server mode it is never required.
		globalExportServiceRequired = null != clientId;
	}

	/** {@inheritDoc} */
	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		String instName = registry.getInstanceName();

		// stubCommStack gets the client-part
		CommunicationStack<byte[], byte[]> client;

		// A non-null clientId means client mode: only a client is created and no server is
		// assigned; otherwise the server is built and its own client is reused for outgoing calls.
		if (null != clientId) {
			// don't bind port and we update the client ID with nothing but a UUID
			extHost = UUIDTools.createRandomUUID().toString();
			port = 0;
			// The empty placeholder from the constructor becomes "<uuid>:0", which is the
			// identifier later handed to the one-connection service export.
			clientId = extHost + ":" + port;
			client = new Mina_C_XSClient(instName, clientTimeout, useSSL, sslCertFileName, sslKeystorePass, clientId, hostMapping,
					this, clientPoolSize);
		} else {
			Mina_C_XSServer serv = new Mina_C_XSServer(instName, serverHostIP, port, clientTimeout, useSSL, sslCertFilePath,
					sslCertFileName, sslKeystorePass, this, serverPoolSize);
			client = serv.getCorrespondingClient();
			this.server = serv;
		}

		// Runs after the server (in server mode) and the host and port are set, because the base
		// initialisation works from these fields.
		super.init(localExportedUris, globalExportedUris);

		// Incoming calls are deserialised into InvocationMessages, passed to the skeleton, and the
		// InvocationReplyMessage is serialised back; both directions use the same allowed wildcard
		// types.
		XStreamTools<InvocationReplyMessage, InvocationMessage> xStreamDS = new XStreamTools<>(this, allowedWildcardTypes);
		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor = createSkeletonCommStackInterceptor();
		InvocationSkeleton skeleton = new InvocationSkeleton(this, interceptor, suppressServerStack, sspAnnotCache, this);
		this.setSkeletonCommStack(new XStreamDeserialiserSerialiser<InvocationMessage, InvocationReplyMessage>(skeleton, xStreamDS,
				this));

		// A separate XStreamTools instance with the reversed type parameters serialises outgoing
		// InvocationMessages and deserialises the replies on the stub side.
		XStreamTools<InvocationMessage, InvocationReplyMessage> xStreamSD = new XStreamTools<>(this, allowedWildcardTypes);
		this.setStubCommStack(new XStreamSerialiserDeserialiser<InvocationMessage, InvocationReplyMessage>(client, xStreamSD,
				this));
	}

	/** {@inheritDoc} */
	@Override
	public void shutdown(boolean emergency) {
		// The base shutdown runs first; the one-connection export exists only if setExportService
		// created it, so in server mode it is skipped.
		super.shutdown(emergency);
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
			// Cleared only after the export is assigned, so readers of the volatile flag never see
			// false while the export is still missing.
			globalExportServiceRequired = false;
		}
	}
}
