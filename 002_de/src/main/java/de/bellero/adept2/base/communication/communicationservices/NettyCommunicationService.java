/*
 * Builds a Netty-based communication service that both serves and sends invocations. The
 * constructor only hands the configuration to the superclass, which supplies the fields used here,
 * such as clientTimeout, ssl, useXStream, allowedWildcardTypes and the pool sizes. init runs in a
 * fixed order: it creates the server, calls the superclass init, installs an InvocationSkeleton as
 * the skeleton stack for incoming calls, and installs an initialised NettyClient as the stub stack
 * for outgoing calls.
 */
package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.CommStackInterceptor;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.invocation.InvocationSkeleton;
import de.bellero.adept2.base.communication.netty.NettyClient;
import de.bellero.adept2.base.communication.netty.NettyServer;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;

import java.net.URI;

import org.apache.commons.configuration2.Configuration;

/**
 * Communication service with JSON/XStream (de)serialisation and Netty client/server infrastructure.
 */
public class NettyCommunicationService extends AbstractNettyCommunicationService {
    /**
     * Creates the communication service.
     * 
     * @param configuration configuration of this communication service
     * @param registryWrapper registry wrapper of the instance
     * @throws ConfigurationException configuration problems
     */
    public NettyCommunicationService(Configuration configuration, Registry registryWrapper) throws ConfigurationException {
        super(configuration, registryWrapper);
    }

    /** {@inheritDoc} */
    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
        String name = String.format("NettyServer (%s)", instanceName);

        // The server field is assigned before super.init is called, so the superclass
        // initialisation runs with the server already in place.
        server = new NettyServer(name, clientTimeout, getProtocolName(), serverHostIp, port, ssl, useXStream, allowedWildcardTypes,
                serverAcceptorSize, this);

        super.init(localExportedUris, globalExportedUris);

        CommStackInterceptor<InvocationMessage, InvocationMessage, InvocationReplyMessage, InvocationReplyMessage> interceptor = createSkeletonCommStackInterceptor();
        // The skeleton is set directly with no serialiser stack around it, because the Netty
        // server itself takes useXStream and allowedWildcardTypes.
        this.setSkeletonCommStack(new InvocationSkeleton(this, interceptor, suppressServerStack, sspAnnotCache, this));

        name = String.format("NettyClient (%s)", instanceName);
        // The client uses the same timeout, SSL setting, serialisation choice and wildcard types
        // as the server, plus hostMapping and clientPoolSize.
        NettyClient client = new NettyClient(name, null, clientTimeout, ssl, useXStream, allowedWildcardTypes, hostMapping,
                clientPoolSize, this);
        // The client is initialised before it becomes the stub stack, so it is set up before any
        // outgoing call can use it.
        client.init();
        this.setStubCommStack(client);
    }
}
