package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.handler.ServerHandler;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Triple;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.concurrent.Future;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;

/**
 * The Netty server of a communication service: it listens on the configured address and port and
 * answers the received requests with the {@link ServerLogic}.
 */
public class NettyServer extends AbstractNettyPeer implements Server {

	/** The name of the protocol (the scheme of the communication service). */
	protected final String protocolName;

	/** The address to listen on. */
	protected final InetAddress serverHostIp;

	/** The configured port; 0 selects a free one. */
	protected final int configuredPort;

	/** The logic answering the requests; set with the skeleton communication stack. */
	protected volatile ServerLogic serverLogic;

	/** The group accepting connections. */
	protected final EventLoopGroup acceptors;

	/** The group handling the accepted connections. */
	protected final EventLoopGroup workers;

	/** The threads of the group accepting connections. */
	protected final ExecutorService acceptorThreads;

	/** The threads of the group handling the accepted connections. */
	protected final ExecutorService workerThreads;

	/** The channel listening for connections, set by {@link #init()}. */
	protected Channel serverChannel;

	/**
	 * Creates the server.
	 *
	 * @param name
	 *            the name of the server
	 * @param timeout
	 *            the timeout in milliseconds
	 * @param protocolName
	 *            the name of the protocol
	 * @param serverHostIp
	 *            the address to listen on
	 * @param port
	 *            the port to listen on, 0 for a free one
	 * @param ssl
	 *            the directory, file name and password of the key store for SSL, <code>null</code>
	 *            for no SSL
	 * @param useXStream
	 *            whether to serialise with XStream instead of Java object serialisation
	 * @param xStreamWildCards
	 *            the types XStream may transfer
	 * @param acceptorPoolSize
	 *            the number of threads handling the connections
	 * @param logService
	 *            the log service
	 */
	public NettyServer(String name, int timeout, String protocolName, InetAddress serverHostIp, int port,
		Triple<String, String, String> ssl, boolean useXStream, Collection<String> xStreamWildCards, int acceptorPoolSize,
		LogService logService) {
		super(name, timeout, ssl, useXStream, xStreamWildCards, acceptorPoolSize, logService);
		this.protocolName = protocolName;
		this.serverHostIp = ArgChecks.notNull(serverHostIp, "serverHostIp");
		this.configuredPort = port;
		// The acceptor group has one event loop, so exactly one thread serves it.
		this.acceptorThreads = ExecutorTools.createCachedExecutor(1, 1, name + "-Acceptor", logger);
		// At most acceptorPoolSize threads, matching the number of event loops of the worker
		// group.
		this.workerThreads = ExecutorTools.createCachedExecutor(1, acceptorPoolSize, name + "-ServerNio", logger);
		this.acceptors = new NioEventLoopGroup(1, acceptorThreads);
		this.workers = new NioEventLoopGroup(acceptorPoolSize, workerThreads);
	}

	/**
	 * Binds the server to its address and port.
	 *
	 * @return the port the server listens on
	 */
	@Override
	public int init() throws ConfigurationException {
		super.init();

		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(acceptors, workers);
		bootstrap.channel(NioServerSocketChannel.class);
		// The child handler is built for each accepted connection. It fails while no server logic
		// is set, so setSkeletonCommStack must be called before connections arrive.
		bootstrap.childHandler(createChannelInitialiser());
		// Keepalive applies to the accepted connections, not to the listening socket.
		bootstrap.childOption(ChannelOption.SO_KEEPALIVE, Boolean.TRUE);

		InetSocketAddress address = new InetSocketAddress(serverHostIp, configuredPort);
		ChannelFuture bind = bootstrap.bind(address);
		try {
			// The timeout is in milliseconds. Both a timeout and a failed bind raise the
			// exception; on a timeout the cause is null.
			if (!bind.await(timeout) || !bind.isSuccess()) {
				String msg = "The server '%s' could not be bound to '%s'.";
				throw new ConfigurationException(String.format(msg, name, address), bind.cause());
			}
		} catch (InterruptedException ie) {
			// The interrupt flag is restored before the exception is thrown, so callers still see
			// the interrupt.
			Thread.currentThread().interrupt();
			String msg = "Interrupted while binding the server '%s' to '%s'.";
			throw new ConfigurationException(String.format(msg, name, address), ie);
		}
		serverChannel = bind.channel();
		// The port is read back from the bound channel, so with port 0 the caller learns the port
		// actually chosen.
		int port = ((InetSocketAddress) serverChannel.localAddress()).getPort();

		if (logger.isLoggable(Level.INFO)) {
			logger.info(String.format("The server '%s' listens on '%s:%d'.", name, serverHostIp.getHostAddress(), port));
		}
		return port;
	}

	@Override
	public void setSkeletonCommStack(int processorPoolSize, CommunicationStack<InvocationMessage, InvocationReplyMessage> skelCommStack) {
		// At least two processors are required.
		ArgChecks.min(processorPoolSize, 2.0, "processorPoolSize");
		ArgChecks.notNull(skelCommStack, "skelCommStack");

		// Volatile, so event loop threads see the new logic. Handlers already created keep the
		// logic they were given.
		serverLogic = new ServerLogic(name, protocolName, processorPoolSize, skelCommStack, timeout, logger);
	}

	@Override
	protected ChannelHandler createPeerHandler() throws CommunicationStackException {
		if (null == serverLogic) {
			String msg = "The server '%s' does not accept connections before it can answer requests.";
			throw new CommunicationStackException(String.format(msg, name));
		}
		return new ServerHandler(name, timeout, serverLogic, logService);
	}

	@Override
	protected SslContext createSslContext() throws ConfigurationException {
		SslContext ret = null;

		// Without SSL configuration this returns null. The triple holds directory, keystore file name
		// and keystore password, in that order.
		if (null != ssl) {
			char[] keystorePass = ssl.getThird().toCharArray();
			// Example: directory "conf" and file "server.jks" give "conf/server.jks" where the
			// separator is "/".
			String fileDir = ssl.getFirst().concat(File.separator).concat(ssl.getSecond());

			KeyManagerFactory kmf;
			try (FileInputStream fis = new FileInputStream(new File(fileDir))) {
				// The key store must have the JVM's default type, and its password also unlocks
				// the key.
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				keyStore.load(fis, keystorePass);

				kmf = SecurityTools.getKeyManagerFactoryInstance();
				kmf.init(keyStore, keystorePass);
			} catch (KeyStoreException e) {
				String msg = "A KeyStoreException occurred while trying to initialise the KeyManager.";
				throw new ConfigurationException(msg, e);
			} catch (FileNotFoundException e) {
				String msg = "A FileNotFoundException occurred while trying to read the SSL certificate file '%s'.";
				throw new ConfigurationException(String.format(msg, fileDir), e);
			} catch (NoSuchAlgorithmException e) {
				String msg = "A NoSuchAlgorithmException occurred while trying to get the KeyManager.";
				throw new ConfigurationException(msg, e);
			} catch (UnrecoverableKeyException e) {
				String msg = "An UnrecoverableKeyException occurred while trying to initialise the KeyManager.";
				throw new ConfigurationException(msg, e);
			} catch (CertificateException e) {
				String msg = "A CertificateException occurred while trying to load the SSL certificate into the key store.";
				throw new ConfigurationException(msg, e);
			} catch (IOException e) {
				String msg = "An IOException occurred while trying to load the SSL certificate into the key store.";
				throw new ConfigurationException(msg, e);
			}

			try {
				ret = SslContextBuilder.forServer(kmf).build();
			} catch (SSLException e) {
				String msg = "A SSLException occurred while trying to build the SSL context.";
				throw new ConfigurationException(msg, e);
			}
		}
		return ret;
	}

	@Override
	public void shutdown(boolean emergency) {
		// The listening channel is closed first, so no new connections arrive during shutdown.
		if (null != serverChannel) {
			closeChannel(serverChannel, timeout, getServerLogicRandom(), name, logger);
		}
		// Quiet period in seconds: none in an emergency, otherwise 1 second to let pending tasks
		// run. Each group is given at most 30 seconds.
		long quiet = emergency ? 0L : 1L;
		Future<?> a = acceptors.shutdownGracefully(0L, 30L, TimeUnit.SECONDS);
		Future<?> w = workers.shutdownGracefully(quiet, 30L, TimeUnit.SECONDS);
		// Request processing is ended while the groups wind down. Their futures are awaited only
		// afterwards.
		if (null != serverLogic) {
			// Blocks until the processing threads have ended.
			ExecutorTools.awaitTermination(serverLogic.shutdown(emergency));
		}
		// Each wait is bounded to 30 seconds and ignores interrupts, so shutdown cannot hang on a
		// group.
		a.awaitUninterruptibly(30L, TimeUnit.SECONDS);
		w.awaitUninterruptibly(30L, TimeUnit.SECONDS);
		// the groups have ended their loops; their threads are not needed anymore
		acceptorThreads.shutdown();
		workerThreads.shutdown();
		if (logger.isLoggable(Level.INFO)) {
			logger.info(String.format("The server '%s' has been shut down.", name));
		}
	}

	/**
	 * @return an identifier of related log messages
	 */
	private long getServerLogicRandom() {
		// Without server logic, nanoTime serves as the identifier instead.
		return null != serverLogic ? serverLogic.getRandomLong() : System.nanoTime();
	}
}
