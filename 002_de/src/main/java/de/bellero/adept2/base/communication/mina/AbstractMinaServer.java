package de.bellero.adept2.base.communication.mina;

import de.bellero.adept2.base.communication.CommunicationStackException;
import de.bellero.adept2.base.communication.communicationservices.AbstractMinaCommunicationService;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.threading.ExecutorTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.FilterEvent;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.RecoverableProtocolDecoderException;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * An abstract base class for easy construction of Mina servers or skeletons
 * that perform the work.
 * 
 * @param <I>
 *          The type of the request messages.
 * @param <O>
 *          The type of the response messages.
 */
public abstract class AbstractMinaServer<I, O> implements IoHandler
{
  /** The logger. */
  protected final Logger                                 logger;

  /** Non-cryptographic random in order to not cause log file flooding. */
  protected final Random                                 rand;

  /** True if the server uses SSL. */
  private final boolean                                  useSSL;
  /** The file path to the ssl certificate. */
  private String                                         sslCertFilePath;
  /** The file name of the ssl certificate. */
  private String                                         sslCertFileName;
  /** The keystore password of the certificate. */
  private char[]                                         sslKeystorePass;

  /**
   * The name of the server. It is used by the thread pool and in exception
   * messages.
   */
  private final String                                   name;

  /** Stores the exceptions that are being handled for individual threads. */
  protected final ThreadLocal<Throwable>                 handledException;

  /** The host adress this server is bound to. */
  private final InetAddress                              serverHostIP;
  /** The port of the server. */
  private int                                            port;

  /** The communication service. */
  protected final AbstractMinaCommunicationService<I, O> communicationService;

  /** The maximum number of executors in the pool. */
  protected final int                                    serverPoolSize;

  /** The thread pool. */
  protected ExecutorService                              serverPool;
  /** The Mina thread pool for NIO. */
  private IoAcceptor                                     acceptor;

  /**
   * Creates a new server. Do not forget to call {@link #init()} in order to
   * start the server.
   * 
   * @param serverHostIP
   *          The host adress this server is bound to.
   * @param port
   *          The base port of the Mina server skeleton.
   * @param useSSL
   *          The ssl setting for certificate based ssl communication with the
   *          skeleton.
   * @param sslCertFilePath
   *          The file path of the ssl certificate (if ssl is activated).
   * @param sslCertFileName
   *          The file name of the ssl certificate (if ssl is activated).
   * @param sslKeystorePass
   *          The keystore password of the certificate (if ssl is activated).
   * @param name
   *          The name of the server. It is used by the thread pool and in
   *          exception messages.
   * @param communicationService
   *          The communication stack service. It is used for getting the
   *          logger.
   * @param serverPoolSize
   *          The maximum number of executors in the pool.
   */
  public AbstractMinaServer(InetAddress serverHostIP, int port, boolean useSSL, String sslCertFilePath, String sslCertFileName, String sslKeystorePass, String name, AbstractMinaCommunicationService<I, O> communicationService,
                            int serverPoolSize)
  {
    // A null communicationService fails here with a NullPointerException, before any field is set.
    this.logger = communicationService.getClassSpecificJulLogger(getClass());
    // Used only to tag two related log entries with a shared number, so a non-cryptographic
    // generator is enough.
    this.rand = new Random();

    this.useSSL = useSSL;
    // With SSL off, the certificate arguments are ignored and may be null. With SSL on,
    // sslKeystorePass must not be null, since toCharArray() is called on it.
    if (useSSL == false)
    {
      this.sslCertFilePath = null;
      this.sslCertFileName = null;
      this.sslKeystorePass = null;
    }
    else
    {
      this.sslCertFilePath = sslCertFilePath;
      this.sslCertFileName = sslCertFileName;
      // Kept as a char array only until init() has loaded the key store; init() then sets the
      // field to null.
      this.sslKeystorePass = sslKeystorePass.toCharArray();
    }

    this.name = name;
    // One ThreadLocal per server. It holds the exception that a thread is currently sending back,
    // so a second failure during that send can be detected.
    this.handledException = new ThreadLocal<Throwable>();

    this.serverHostIP = serverHostIP;
    // init() overwrites this with the port actually bound, so a value of 0 lets the operating
    // system choose and getPort() reports the result.
    this.port = port;
    this.communicationService = communicationService;
    this.serverPoolSize = serverPoolSize;
  }

  /**
   * Opens a socket to create a connection between the skeleton to the client
   * skeleton.
   * 
   * @throws ConfigurationException
   *           Thrown if the initialization of the server fails.
   */
  public void init() throws ConfigurationException
  {
    // The pool and the acceptor are both created before the try block. emergencyShutdown()
    // dereferences both, so neither may be null when a later step fails.
    this.serverPool = ExecutorTools.createExecutor(this.serverPoolSize, this.name + "-ServerPool", this.logger, false);

    this.acceptor = new NioSocketAcceptor();
    // The cast below holds because the acceptor was created as a NioSocketAcceptor just above.
    if (GlobalProperties.getOsName().toLowerCase(Locale.ENGLISH).contains("windows") == false)
      // The reuse address is not supported for windows
      ((NioSocketAcceptor) this.acceptor).setReuseAddress(true);
    // This instance receives the events of every session accepted here.
    this.acceptor.setHandler(this);

    try
    {
      if (this.useSSL)
      {
        FileInputStream fis = null;
        try
        {
          KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
          // For example, "conf" and "server.jks" give "conf/server.jks" on Unix.
          String fileDir = this.sslCertFilePath.concat(File.separator).concat(this.sslCertFileName);
          // Because the name is cleared here, an SSL server can run init() only once. A second
          // call would pass null to concat().
          this.sslCertFileName = null;

          fis = new FileInputStream(new File(fileDir));
          // The same password unlocks the store here and the private keys in kmf.init() below.
          keyStore.load(fis, this.sslKeystorePass);
          fis.close();

          KeyManagerFactory kmf = SecurityTools.getKeyManagerFactoryInstance();
          kmf.init(keyStore, this.sslKeystorePass);

          // Cleared only after both load() and kmf.init() have used it.
          this.sslKeystorePass = null;

          KeyManager[] keyManager = kmf.getKeyManagers();
          // TODO: make the used protocol available as a configuration setting
          SSLContext context = SecurityTools.getTLSContext();
          // Initialise the SSLContext with the key managers and the default
          // trust managers
          context.init(keyManager, null, new SecureRandom());

          SslFilter filter = new SslFilter(context);
          // This side takes the server role in the TLS handshake.
          filter.setUseClientMode(false);
          this.acceptor.getFilterChain().addLast("sslFilter", filter);
        }
        catch (KeyManagementException e)
        {
          String msg = "A KeyManagementException occurred while trying to initialise the SSLContext.";
          throw new ConfigurationException(msg, e);
        }
        catch (KeyStoreException e)
        {
          String msg = "A KeyStoreException occurred while trying to initialise the KeyManager.";
          throw new ConfigurationException(msg, e);
        }
        catch (FileNotFoundException e)
        {
          String msg = "A FileNotFoundException occurred while trying to read the ssl certificate file.";
          throw new ConfigurationException(msg, e);
        }
        catch (NoSuchAlgorithmException e)
        {
          String msg = "A NoSuchAlgorithmException occurred while trying to get the SSLContext from the KeyManager.";
          throw new ConfigurationException(msg, e);
        }
        catch (CertificateException e)
        {
          String msg = "A CertificateException occurred while trying to load the ssl certificate into the key store.";
          throw new ConfigurationException(msg, e);
        }
        catch (UnrecoverableKeyException e)
        {
          String msg = "An UnrecoverableKeyException occurred while trying to initialise the KeyManager.";
          throw new ConfigurationException(msg, e);
        }
        catch (IOException e)
        {
          String msg = "An IOException occurred while trying to load the ssl certificate into the key store.";
          throw new ConfigurationException(msg, e);
        }
        finally
        {
          try
          {
            if (fis != null)
            {
              fis.close();
            }
          }
          catch (IOException e)
          {
            String msg = "An IOException occurred while trying to close the FileInputStream used to read the ssl certificate.";
            throw new ConfigurationException(msg, e);
          }
        }
      }

      // Filters run in insertion order. The SSL filter comes before the codec, so incoming bytes
      // are decrypted before decoding and outgoing objects are encoded before encryption.
      this.acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(getProtocolCodecFactory()));

      try
      {
        String msg = "Try to bind the port '%s:%d'.";
        msg = String.format(msg, this.serverHostIP, this.port);
        this.logger.info(msg);
        // An IOException from bind() is turned into the ConfigurationException below.
        this.acceptor.bind(new InetSocketAddress(this.serverHostIP, this.port));

        boolean portFound = false;
        // The bound port is read back only when exactly one InetSocketAddress is bound. Any other
        // result throws, and that exception is caught by one of the outer catches, so the socket
        // and pool are still released.
        if (this.acceptor.getLocalAddresses().size() == 1)
        {
          SocketAddress addr = this.acceptor.getLocalAddresses().iterator().next();
          if (addr instanceof InetSocketAddress)
          {
            portFound = true;
            this.port = ((InetSocketAddress) this.acceptor.getLocalAddresses().iterator().next()).getPort();
          }
        }

        if (!portFound)
          throw new InternalServiceException("Unable to get the port from the IoAcceptor!");
      }
      catch (IOException e)
      {
        throw new ConfigurationException("The server socket (" + this.name + " skeleton) could not be started, because port " + "'" + this.serverHostIP + ":" + this.port + "' is already in use. (" + e.toString() + ") Change the port in the configuration (ADEPT2.properties) and try again!");
      }
    }
    catch (ConfigurationException ce)
    {
      // A failed init() leaves no bound socket and no pool threads behind. The original exception
      // is then rethrown unchanged.
      emergencyShutdown();
      throw ce;
    }
    catch (RuntimeException re)
    {
      emergencyShutdown();
      throw re;
    }

    // At this point port holds the bound port, not necessarily the configured one.
    String msg = String.format("MINA server started on '%s:%s'.", this.serverHostIP, this.port);
    this.logger.info(msg);
  }

  /**
   * Actively closes the server and all open connections.
   */
  public void normalShutdown()
  {
    // The acceptor stops first, so no new work reaches the pool while it drains. shutdown() lets
    // running tasks finish, and dispose(true) then waits for the acceptor's own threads.
    this.acceptor.dispose();
    // By calling awaitTermination, we additionally make sure that the
    // acceptor will also be terminated when this Thread is destroyed.
    this.serverPool.shutdown();
    ExecutorTools.awaitTermination(this.serverPool);

    this.acceptor.dispose(true);

    this.logger.info("Shutdown succeeded! The port '" + this.port + "' should be available again.");
  }

  /**
   * Close the server immediately, when an error occurred during the
   * initialization.
   */
  public void emergencyShutdown()
  {
    // Unlike normalShutdown(), shutdownNow() interrupts running tasks. Both methods require that
    // init() has created the acceptor and the pool.
    this.acceptor.dispose();
    this.serverPool.shutdownNow();
    ExecutorTools.awaitTermination(this.serverPool);
    this.acceptor.dispose(true);
  }

  /**
   * Gets the port of the server.
   * 
   * @return The port of the server.
   */
  public int getPort()
  {
    // Before init() this is the constructor value; afterwards it is the port actually bound.
    return this.port;
  }

  /**
   * Gets the protocol codec factory for the server.
   * 
   * @return Returns the protocol codec factory for the server.
   */
  public abstract ProtocolCodecFactory getProtocolCodecFactory();

  /**
   * Carries out the following steps:
   * <ul>
   * <li>Determines the message ID of the request by searching for the
   * corresponding MinaMessage. This might be a MinaMessage within a
   * ProtocolCodecException or inside the Thread local storage.</li>
   * <li>Sends the exception to the client if possible. Otherwise it closes the
   * session and stores the exception in a log. (Of course this method is thread
   * safe for being called concurrently with several IoSessions. Exceptions
   * caught from the same session are handled sequentially.) <br />
   * For identifying loops, this method realizes the following algorithm:
   * <ul>
   * <li>If no exception is currently being handled for the same session, store
   * the exception in a thread local variable and send it to the client by
   * applying a request-response message update. Finally remove the exception
   * from the thread local variable.</li>
   * <li>If an exception is currently being handled, the IoSession closes on the
   * server side and the caught exception and the one stored in the thread local
   * variable are logged.</li>
   * </ul>
   * This way the exception handling cannot run into an infinite loop and it can
   * also perform nested return calls.</li>
   * </ul>
   * To sum up these steps:
   * <ul>
   * <li>If an exception occurred during the normal method call</li>
   * <ul>
   * <li>call <xmp>session.write(new MinaMessage(mm.getID(), e)) ==></xmp></li>
   * <li><tt>messageSent(IoSession, Object) -> Send of excpetional response</tt</
   * ><br />
   * <tt>&nbsp;\-> </tt><tt>The exception message is not thrown.</tt></li>
   * </ul>
   * <li>If a not-whitelisted exception occurs</li>
   * <ul>
   * <li><tt>Throwable, IoSession) -> Handle uncaught exception (log only).</tt</
   * ></li>
   * <li><tt>sessionClosed() -> Uncaught exception, so the session will be
   * closed. The client will know this when it tries to send a message over this
   * connection.</tt></li>
   * </ul>
   * <li>If an unexpected message is received (no MinaMessage)</li>
   * <ul>
   * <li><tt>messageReceived(IoSession, Object) -> Check type of the
   * Message.</tt</><br />
   * <tt>&nbsp;\-> </tt><tt>Invalid/unknown message type received. Ignoring the
   * message if possible. Practically not relevant, since the application
   * directly controls the client-stub.</tt></li>
   * </ul>
   * <li>If an unexpected message type is received (other than request)</li>
   * <ul>
   * <li><tt>messageReceived(IoSession, Object) -> Check type of the
   * Message.</tt</><br />
   * <tt>&nbsp;\-> </tt><tt>Invalid/unknown message type received. Calling
   * session.write(MinaMessage(ID, Exception)). The
   * session is closed afterwards, because it is not possible to re-synchronize)
   * with the client-stub.</li>
   * <ul>
   * <li><tt>Add log message and send exceptional response</tt></li>
   * <li><tt>messageSent(...) -> Logging of the exceptional response</tt></li>
   * <li><tt>sessionClosed(IoSession) -> Close the session straight away. It is
   * not possible to re-synchronize with the client-stub.</tt></li>
   * <ul>
   * <li><tt>Session ID = ... was closed (by the server?) on skeleton side.</tt</
   * ></li>
   * </ul>
   * </ul>
   * </ul>
   * </ul>
   * 
   * @param session
   *          The Mina IoSession.
   * @param cause
   *          The caught exception.
   */
  public void exceptionCaught(IoSession session, Throwable cause)
  {
    // Depending on the issue, the MinaMessage may be stored at another
    // position.
    MinaMessage<?> mm = null;

    // This is the package's own ProtocolDecoderException, which carries the MinaMessage. MINA's
    // class of the same name is checked separately in the static handler. When neither codec
    // exception applies, the message stored by writeMessage() under the current thread is used,
    // and it may be null.
    if (cause instanceof ProtocolDecoderException)
      // TODO: Distinguish between non-deserializable data on MINA layer
      // and illegal message on service layer (e.g. decoded data is not at
      // necessary)
      mm = ((ProtocolDecoderException) cause).getMinaMessage();
    else if (cause instanceof ProtocolEncoderException)
      mm = ((ProtocolEncoderException) cause).getMinaMessage();
    else
      mm = (MinaMessage<?>) session.getAttribute(Thread.currentThread());

    exceptionCaught(session, cause, mm);
  }

  /**
   * This subroutine of {@link #exceptionCaught(IoSession, Throwable)} has been
   * outsourced for not calling
   * {@link ProtocolDecoderException#getMinaMessage()} twice.
   * 
   * @param session
   *          The session that has been used for the method call.
   * @param cause
   *          The caught exception
   * @param mm
   *          The mina message of the method call. It may be null.
   */
  protected void exceptionCaught(IoSession session, Throwable cause, MinaMessage<?> mm)
  {
    // Passes this server's own ThreadLocal and logger, with the role "server" used in log text.
    exceptionCaught(session, cause, mm, this.handledException, this.rand, "server", this.name, this.logger);
  }

  /**
   * Handles a message received by this server.
   * 
   * @param session
   *          The Mina IoSession from which the message was received.
   * @param message
   *          The received message.
   * @throws CommunicationStackException
   */
  public abstract void messageReceived(IoSession session, Object message) throws CommunicationStackException;

  /**
   * Called by Mina when a message has been sent. It logs the type of the sent
   * message.
   * 
   * @param session
   *          The Mina IoSession.
   * @param message
   *          The message that was sent.
   * @throws CommunicationStackException
   */
  public void messageSent(IoSession session, Object message) throws CommunicationStackException
  {
    String msg;
    Level level;
    // Known message types are logged at FINEST, a MinaMessage with an unknown type at WARNING, and
    // any other object at FINE.
    if (message instanceof MinaMessage<?>)
    {
      MinaMessage<?> mm = (MinaMessage<?>) message;
      switch (mm.getType())
      {
        case MinaConstants.START_MESSAGE :
          msg = String.format("The %s sent a start message with the identifier '%s'", this.name, mm.getClientID());
          level = Level.FINEST;
          break;
        case MinaConstants.REQUEST_MESSAGE :
          // Since the skeleton's task is only to map incoming messages to
          // requests on the invoker and vice versa, the type does not carry
          // any relevant information about the content.
          msg = String.format("The %s sent a request message with the ID '%s'.", this.name, mm.getID());
          level = Level.FINEST;
          break;
        case MinaConstants.RESPONSE_MESSAGE :
          msg = String.format("The %s sent a response message with the ID '%s'.", this.name, mm.getID());
          level = Level.FINEST;
          break;
        case MinaConstants.EXCEPTIONAL_RESPONSE_MESSAGE :
          msg = String.format("The %s sent an exceptional response message with the ID '%s'.", this.name, mm.getID());
          level = Level.FINEST;
          break;
        default :
          msg = String.format("The %s sent a MinaMessage with an unexpected type (%s)", this.name, mm.getType());
          level = Level.WARNING;
          break;
      }
    }
    else
    {
      msg = String.format("The %s sent a message with an unexpected message type (%s)!", this.name, message.getClass().getName());
      level = Level.FINE;
    }

    this.logger.log(level, msg);
  }

  @Override
  public void sessionClosed(IoSession session) throws CommunicationStackException
  {
    String msg = String.format("The session (%s) was closed on side of '%s'!", session, this.name);
    this.logger.info(msg);
  }

  @Override
  public void inputClosed(IoSession ioSession) throws Exception
  {
    // When the peer closes its input, the session is closed at once, without flushing pending
    // writes.
    ioSession.closeNow();
  }

  @Override
  public void event(IoSession session, FilterEvent event) throws Exception
  {
    // Filter events (e.g. of the SSL filter) need no handling; they are only logged.
    String msg = String.format("The session (%s) got the filter event '%s' on side of '%s'.", session, event, this.name);
    logger.finer(msg);
  }

  @Override
  public void sessionCreated(IoSession session) throws CommunicationStackException
  {
    String msg = String.format("The session (%s) was created on side of '%s'!", session, this.name);
    this.logger.fine(msg);
  }

  @Override
  public void sessionIdle(IoSession session, IdleStatus status) throws CommunicationStackException
  {
    String msg = String.format("The session (%s) is idle/in status (%s) on side of '%s'.", session, status, this.name);
    this.logger.finer(msg);
  }

  @Override
  public void sessionOpened(IoSession session) throws CommunicationStackException
  {
    String msg = String.format("The session (%s) was opened on side of '%s'!", session, this.name);
    this.logger.fine(msg);
  }

  /**
   * Save the Mina message in the thread local variable of the current thread
   * (as a backup storage only) and then write it to the other side.
   * 
   * @param <T>
   *          The type of the message.
   * @param mm
   *          A Mina message that needs to be written to the client (this may
   *          also be a MinaMessage with exception).
   * @param session
   *          The session to which to write the message.
   */
  public static <T> WriteFuture writeMessage(MinaMessage<T> mm, IoSession session)
  {
    // The attribute key is the Thread object, so concurrent writes from different threads on one
    // session do not overwrite each other's entry.
    Thread currThread = Thread.currentThread();
    session.setAttribute(currThread, mm);
    try
    {
      // The entry exists only while write() runs. Only exceptions reported on this thread during
      // that call can find the message.
      return session.write(mm);
    }
    finally
    {
      session.removeAttribute(currThread);
    }
  }

  /**
   * Carries out the following steps:
   * <ul>
   * <li>Determines the message ID of the request by searching for the
   * corresponding MinaMessage. This might be a MinaMessage within a
   * ProtocolCodecException or inside the Thread local storage.</li>
   * <li>Sends this exception to the client if possible. Otherwise it logs this
   * exception, closes this IoSession and if an exception is currently being
   * handled for the same session, additionally logs the exception that occured
   * first. (Of course this method is thread safe for being called concurrently
   * with with several IoSessions. Exceptions caught from the same session are
   * handled sequentially.) <br />
   * For identifying loops, this method realizes the following algorithm:
   * <ul>
   * <li>If no exception is currently being handled for the same session, store
   * the exception in a thread local variable and send it to the client by
   * applying a request-response message update. Finally remove the exception
   * from the thread local variable.</li>
   * <li>If an exception is currently being handled, the IoSession closes on the
   * server side and the caught exception (this one) and the one stored in the
   * thread local variable are logged.</li>
   * </ul>
   * This way the exception handling cannot run into an infinite loop and it can
   * also perform nested return calls.</li>
   * </ul>
   * To sum up these steps:
   * <ul>
   * <li>If an exception occurred during the normal method call</li>
   * <ul>
   * <li>call <xmp>session.write(new MinaMessage(mm.getID(), e)) ==></xmp></li>
   * <li><tt>messageSent(IoSession, Object) -> Send of excpetional response</tt</
   * ><br />
   * <tt>&nbsp;\-> </tt><tt>The exception message is not thrown.</tt></li>
   * </ul>
   * <li>If a not-whitelisted exception occurs</li>
   * <ul>
   * <li><tt>Throwable, IoSession) -> Handle uncaught exception (log only).</tt</
   * ></li>
   * <li><tt>sessionClosed() -> Uncaught exception, so the session will be
   * closed. The client will know this when it tries to send a message over this
   * connection.</tt></li>
   * </ul>
   * <li>If an unexpected message is received (no MinaMessage)</li>
   * <ul>
   * <li><tt>messageReceived(IoSession, Object) -> Check type of the
   * Message.</tt</><br />
   * <tt>&nbsp;\-> </tt><tt>Invalid/unknown message type received. Ignoring the
   * message if possible.</tt></li>
   * </ul>
   * <li>If an unexpected message type is received (other than request)</li>
   * <ul>
   * <li><tt>messageReceived(IoSession, Object) -> Check type of the
   * Message.</tt</><br />
   * <tt>&nbsp;\-> </tt><tt>Invalid/unknown message type received. Calling
   * session.write(MinaMessage(ID, Exception)). The
   * session is closed afterwards, because it is not possible to re-synchronize)
   * with the client-stub.</li>
   * <ul>
   * <li><tt>Add log message and send exceptional response</tt></li>
   * <li><tt>messageSent(...) -> Logging of the exceptional response</tt></li>
   * <li><tt>sessionClosed(IoSession) -> Close the session straight away. It
   * is not possible to re-synchronize with the client-stub.</tt></li>
   * <ul>
   * <li><tt>Session ID = ... was closed (by the server?) on skeleton side.</tt</
   * ></li>
   * </ul>
   * </ul>
   * </ul>
   * </ul>
   * 
   * @param session
   *          The Mina IoSession.
   * @param cause
   *          The caught exception.
   * @param mm
   *          A Mina message for the exception handling. May be null.
   * @param currentlyHandled
   *          The thread local storage holding the exception that is allowed to
   *          be thrown.
   * @param rand
   *          A random number generator.
   * @param role
   *          Either "client" or "server" depending on the role of the
   *          exception caller. (Used for logging.)
   * @param name
   *          The name of the communication service invoking the method.
   * @param logger
   *          The class specific logger used by the communication service.
   */
  public static void exceptionCaught(IoSession session, Throwable cause, MinaMessage<?> mm, ThreadLocal<Throwable> currentlyHandled, Random rand, String role, String name, Logger logger)
  {
    // A MinaMessage can carry only an Exception, so an Error or other Throwable is wrapped before
    // it is sent.
    Exception excp = null;
    if (cause instanceof Exception)
      excp = (Exception) cause;
    else
    {
      String msg = "A throwable occurred in the Mina %s '%s'.";
      msg = String.format(msg, role, name);
      excp = new InternalServiceException(msg, cause);
    }

    // A second exception arrived while this thread was still sending the reply for a first one.
    // Replying again could recurse, so both exceptions are logged and the session is closed
    // instead.
    if (null != currentlyHandled.get())
    {
      // Both log lines print the same number, for example 42, so the pair can be found together in
      // the log.
      long id = rand.nextLong();
      String msg = "The Mina %s '%s' caught an exception from session '%s' when already handling another exception from the same session. Closing the sesison. Search the log for %d to find the first exception. The second one is:";
      logger.log(Level.WARNING, String.format(msg, role, name, session, id), cause);
      msg = "The Mina %s '%s' caught an exception from session '%s' when already handling another exception from the same session. Closing the session. Search the log for %d to find the second exception. The first one is:";
      logger.log(Level.WARNING, String.format(msg, role, name, session, id), currentlyHandled.get());
      // closeOnFlush() lets writes that are already queued go out before the session closes.
      session.closeOnFlush();
    }
    else if (mm != null && session.isConnected() && session.isClosing() == false)
    {
      // Set before the write, so a failure during the write is caught by the branch above. It is
      // removed in finally, so the next exception on this thread is treated as a first one.
      currentlyHandled.set(cause);
      try
      {
        // The reply reuses the request's ID so the peer can match it to its call.
        writeMessage(new MinaMessage<Object>(mm.getID(), excp), session);
      }
      finally
      {
        currentlyHandled.remove();
      }
    }
    else
    {
      // IOExceptions are only logged here; this branch does not close the session.
      if (cause instanceof IOException)
      {
        if (logger.isLoggable(Level.INFO))
        {
          String msg = "The Mina %s '%s' caught an IOException for session '%s'. Therefore the session has been closed. This has probably been done on purpose by the sender of the request.";
          msg = String.format(msg, role, name, session);
          logger.log(Level.INFO, msg, cause);
        }
      }
      else if ((cause instanceof org.apache.mina.filter.codec.ProtocolDecoderException && !(cause instanceof RecoverableProtocolDecoderException) && mm == null))
      {
        // This is a ProtocolDecoderException for which we do not know the ID
        // of the corresponding request.
        if (logger.isLoggable(Level.WARNING))
        {
          String msg = "The Mina %s '%s' could not decode a received message. Closing the session '%s'.";
          msg = String.format(msg, role, name, session);
          logger.log(Level.WARNING, msg, cause);
        }
        session.closeOnFlush();
      }
      else
      {
        // Any other exception for which we do not know the ID of the
        // corresponding request.
        if (logger.isLoggable(Level.WARNING))
        {
          // These are only logged; the session stays open.
          String msg = "The Mina %s '%s' caught an exception for session '%s'. The ID of the corresponding request is unavailable.";
          msg = String.format(msg, role, name, session);
          logger.log(Level.WARNING, msg, cause);
        }
      }
    }
  }
}
