/*
 * Decoder exception that also carries the MinaMessage being processed, so exceptionCaught handlers
 * can route the failure by its ID.
 */
package de.bellero.adept2.base.communication.mina;

public class ProtocolDecoderException extends org.apache.mina.filter.codec.ProtocolDecoderException
{
	private static final long serialVersionUID = 6618354542730891633L;
	
	protected MinaMessage<?> mm;
	
	public ProtocolDecoderException( MinaMessage<?> mm, String message )
	{
		super( message );
		this.mm = mm;
	}
	
	public MinaMessage<?> getMinaMessage()
	{
		return mm;
	}
}
