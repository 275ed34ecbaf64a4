package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.invocation.InvocationSkeleton;
import de.bellero.adept2.base.communication.mina.xs.MinaXSClient;
import de.bellero.adept2.base.communication.mina.xs.MinaXSServer;
import de.bellero.adept2.base.communication.serialisation.XStreamDeserialiserSerialiser;
import de.bellero.adept2.base.communication.serialisation.XStreamSerialiserDeserialiser;
import de.bellero.adept2.base.communication.serialisation.XStreamTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.ConfigurationTools;

import java.net.URI;
import java.util.Collection;

import org.apache.commons.configuration2.Configuration;

/**
 * This is the MINA communication service which communicates with XML documents created by XStream. MINA is a multi purpose asynchronous network
 * application framework that can be used with various network communication transport methods (www.mina.apache.org).
 * For example it supports in-virtual-machine, file and TCP/IP communication. Invocations and their replies are
 * serialised with XStream, restricted to the configured allowed types.
 *
 */

@ConfigurationDescription( properties =
	@Property( name = MinaXSCommunicationService.CONF_ALLOWED_WILDCARD_TYPES, defaultNull = true,
		description = "The list of types that are allowed to be transferred by XStream. "
			+ "The list elements have to be wildcards on the package/class names." ) )
public class MinaXSCommunicationService extends AbstractMinaCommunicationService<byte[], byte[]> {


	/**
	 * Wildcard patterns on package or class names; without a value the list is null.
	 */
	protected static final String CONF_ALLOWED_WILDCARD_TYPES = "XStream.AllowedWildcardTypes";

	/**
	 * Can be null if the property is unset; it is passed unchanged to both XStream tools.
	 */
	private final Collection<String> allowedWildcardTypes;

	/**
	 * Creates a new {@link MinaXSCommunicationService}.
	 * 
	 * @param config
	 *            The configuration
	 * @param reg
	 *            The service registry
	 * @throws ConfigurationException
	 *             in case of configuration problems
	 */
	public MinaXSCommunicationService( Configuration config, Registry reg ) throws ConfigurationException {
		super( config, reg );
		// Read once at construction; changes after that do not affect the serialisers.
		allowedWildcardTypes = ConfigurationTools.getList( config, CONF_ALLOWED_WILDCARD_TYPES );
	}

	@Override
	public void init( URI [] localExportedUris, URI [] globalExportedUris ) throws AbortServiceException {
		String instName = registry.getInstanceName();
		// The client is built before super.init() but only installed at the end, wrapped in a
		// serialiser.
		MinaXSClient client = new MinaXSClient( instName,
			clientTimeout, useSSL, sslCertFilePath, sslCertFileName, sslKeystorePass, hostMapping, this );
		// Must be set before super.init(), as with the other MINA services.
		server =
			new MinaXSServer( instName,
				serverHostIP, port, useSSL, sslCertFilePath, sslCertFileName, sslKeystorePass, this,
				serverPoolSize );
		super.init( localExportedUris, globalExportedUris );

		// Type order here is reply then invocation, because the skeleton side deserialises
		// invocations and serialises replies.
		XStreamTools<InvocationReplyMessage, InvocationMessage> xStreamDS =
			new XStreamTools<>( this, allowedWildcardTypes );

		CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor = createSkeletonCommStackInterceptor();

		InvocationSkeleton skeleton = new InvocationSkeleton( this,
			interceptor, suppressServerStack, sspAnnotCache, this );
		// Incoming bytes are deserialised, handed to the skeleton, and the reply is serialised
		// back to bytes.
		setSkeletonCommStack(
			new XStreamDeserialiserSerialiser<>( skeleton, xStreamDS, this ) );

		// Reverse type order for the client side, which serialises invocations and deserialises
		// replies.
		XStreamTools<InvocationMessage, InvocationReplyMessage> xStreamSD =
			new XStreamTools<>( this, allowedWildcardTypes );
		// The stub stack works on byte arrays, so only the allowed wildcard types can pass through
		// XStream.
		setStubCommStack(
			new XStreamSerialiserDeserialiser<>( client, xStreamSD, this ) );
	}

}
