package de.bellero.adept2.base.communication.mina;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;

/**
 * Class for coding a Mina message.
 * <p>
 * The MINA based communication stack relies on Java object serialisation.
 * This class implements the messages being used for the communication with
 * MINA.
 * 
 * @param <T>
 *          The type of the message in case it is not an exception.
 */
public class MinaMessage<T> implements Serializable
{
  /**
   * The UID for serialisation.
   */
  private static final long serialVersionUID = 3177683624821904873L;

  /** The id of the method call. */
  private final long        id;

  /**
   * Type of the Mina message. The possible types are defined in
   * {@link MinaConstants}.
   */
  private final byte        type;

  /** ID of the client sending results to this server. */
  private final String      clientID;

  /** The request message or method return. */
  private final T           message;

  /** The exception in case of an exceptional response. */
  private final Exception   exception;

  /**
   * Creates a <code>MinaMessage</code>.
   * 
   * @param type
   *          Type of the Mina message.
   * @param clientID
   *          The client ID for to identify the client stub.
   */
  public MinaMessage(byte type, String clientID)
  {
    // A start message carries only the client ID. The ID -1 marks it as having no request ID.
    ArgChecks.notNull(clientID, "MinaMessage.clientID");

    this.type = type;
    this.clientID = clientID;

    this.id = -1;
    this.message = null;
    this.exception = null;
  }

  /**
   * Creates a <code>MinaMessage</code>.
   * 
   * @param type
   *          Type of the Mina message.
   * @param id
   *          The ID of this message.
   * @param message
   *          The serialisable message being sent.
   */
  public MinaMessage(byte type, long id, T message)
  {
    ArgChecks.notNull(message, "MinaMessage.message");

    this.id = id;
    this.type = type;
    this.message = message;

    // clientID stays null, so getClientIDBytes() fails with a NullPointerException on messages
    // built by this constructor.
    this.clientID = null;
    this.exception = null;
  }

  /**
   * Creates a <code>MinaMessage</code> response for the request with the
   * specified ID and the exception thrown.
   * <p>
   * <b>Do not use this in case there is a serialisation problem!</b> Instead
   * use {@link #MinaMessage(long, Exception, Object)} if you already know that
   * you cannot compute a valid return message.
   * 
   * @param id
   *          The ID of this message.
   * @param exception
   *          The exception.
   */
  public MinaMessage(long id, Exception exception)
  {
    ArgChecks.notNull(exception, "MinaMessage.exception");

    this.id = id;
    // The type is always the exceptional response type, whatever the caller intends.
    this.type = MinaConstants.EXCEPTIONAL_RESPONSE_MESSAGE;
    this.exception = exception;

    this.clientID = null;
    this.message = null;
  }

  /**
   * Same as {@link #MinaMessage(long, Exception)}, but with an already
   * serialised exception.
   * 
   * @param id
   *          The ID of this message.
   * @param exception
   *          The exception.
   * @param serialisedException
   *          The serialised exception as replacement if exception is not
   *          serialisable.
   */
  public MinaMessage(long id, Exception exception, T serialisedException)
  {
    ArgChecks.notNull(exception, "MinaMessage.exception");
    ArgChecks.notNull(serialisedException, "MinaMessage.serialisedException");

    this.id = id;
    this.type = MinaConstants.EXCEPTIONAL_RESPONSE_MESSAGE;
    this.exception = exception;

    this.clientID = null;
    // The message field holds the serialised replacement, and the original exception is carried
    // alongside it.
    this.message = serialisedException;
  }

  /**
   * @return Returns the ID of the request message.
   */
  public long getID()
  {
    return this.id;
  }

  /**
   * @return Returns the type of the Mina message.
   */
  public byte getType()
  {
    return this.type;
  }

  /**
   * Gets the client identifier.
   * 
   * @return The identifier of the client that is supposed to handle the
   *         relevant method calls sent from this server skeleton.
   */
  public String getClientID()
  {
    return this.clientID;
  }

  /**
   * @return Returns the byte representation of the client ID string. This can
   *         for example be used as byte buffer in Mina messages.
   */
  public byte[] getClientIDBytes()
  {
    // UTF-8 encoded; for example "ab" gives 2 bytes. This is valid only for messages built with
    // the start-message constructor, since the others leave clientID null.
    return this.clientID.getBytes(GlobalProperties.getUtf8Charset());
  }

  /**
   * For client calls, this is the request to send to the server. On server
   * side, this is the method return.
   * <p>
   * The stored type depends on the usage context.
   * 
   * @return Gets the message.
   */
  public T getMessage()
  {
    return this.message;
  }

  /**
   * @return Gets the exceptional response as alternative for the actual
   *         response message.
   */
  public Exception getException()
  {
    return this.exception;
  }
}
