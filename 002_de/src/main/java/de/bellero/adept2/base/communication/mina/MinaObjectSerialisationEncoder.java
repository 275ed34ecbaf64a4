/*
 * Extends MINA's object-serialization encoder. Before encoding, it rejects any object that is not
 * Serializable. For a MinaMessage, it also checks the type code and logs the message ID at FINEST.
 * Every accepted object is then passed to the parent encoder, and the constructor lifts the
 * parent's object size limit.
 */
package de.bellero.adept2.base.communication.mina;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.logging.Logger;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.serialization.ObjectSerializationEncoder;

@SuppressWarnings("rawtypes")
public class MinaObjectSerialisationEncoder extends ObjectSerializationEncoder
{
	private final Logger logger;
	
	public MinaObjectSerialisationEncoder( Logger logger )
	{
		this.logger = logger;
		// With the maximum at Integer.MAX_VALUE, the parent's size check no longer rejects large
		// serialized objects.
		setMaxObjectSize( Integer.MAX_VALUE );
	}
	
	@Override
	public void encode( IoSession session, Object message, ProtocolEncoderOutput out ) throws Exception
	{
		// The check runs before the parent encoder sees the object, so a non-serializable object
		// fails at once with a NotSerializableException as the cause.
		if( !( message instanceof Serializable ) )
			throw new org.apache.mina.filter.codec.ProtocolEncoderException( new NotSerializableException() );
		
		if( message instanceof MinaMessage<?> )
		{
			MinaMessage<?> mm = (MinaMessage<?>) message;
			String type;
			switch( mm.getType() )
			{
				case 0:
					type = "start";
					break;

				case 1:
					type = "request";
					break;

				case 2:
					type = "response";
					break;

				case 3:
					type = "exceptional response";
					break;

				// A type outside 0 to 3 is logged and thrown as this package's
				// ProtocolEncoderException, which carries mm. The exceptionCaught handlers read it
				// back from the exception to route the failure.
				default:
					String msg = String.format( "The MinaMessage has an unexpected message type %s!", mm.getType() );
					logger.warning( msg );
					throw new ProtocolEncoderException( mm, msg );
			}
			String msg = String.format( "Encode %s message with ID (%s).", type, mm.getID() );
			logger.finest( msg );
		}
		super.encode( session, message, out );
	}
}
