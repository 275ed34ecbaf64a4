/*
 * Encoder exception that also carries the MinaMessage that failed. The exceptionCaught handlers in
 * AbstractMinaCServer and Mina_C_Client read it to choose whether the client or the server side
 * handles the error.
 */
package de.bellero.adept2.base.communication.mina;

public class ProtocolEncoderException extends org.apache.mina.filter.codec.ProtocolEncoderException
{
	private static final long serialVersionUID = 4805623331288498327L;

	protected MinaMessage<?> mm;
	
	public ProtocolEncoderException( MinaMessage<?> mm, String message )
	{
		super( message );
		this.mm = mm;
	}

	public ProtocolEncoderException( MinaMessage<?> mm, String message, Throwable cause )
	{
		super( message, cause );
		this.mm = mm;
	}

	public MinaMessage<?> getMinaMessage()
	{
		return mm;
	}

}
