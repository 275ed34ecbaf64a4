package de.bellero.adept2.base.communication.mina;

/**
 * The constants for the MINA communication stack.
 */
public class MinaConstants
{
  /** Start message. */
  public static final byte START_MESSAGE                   = 0;
  /** Request message. */
  public static final byte REQUEST_MESSAGE                 = 1;
  /** Successful invocation response message. */
  public static final byte RESPONSE_MESSAGE                = 2;

  /** Unsuccessful invocation response message. */
  public static final byte EXCEPTIONAL_RESPONSE_MESSAGE    = 3;

  /** The name of the client id attribute. */
  public static final String MINA_SESSION_ATTRIB_CLIENT_ID = "ClientID";

  /**
   * The maximum size of an object transferred via MINA.
   * <p>
   * The size is inclusive the transferred data itself and a 4-byte size header.
   */
  public static final int MAX_OBJECT_SIZE                  = Integer.MAX_VALUE;
}
