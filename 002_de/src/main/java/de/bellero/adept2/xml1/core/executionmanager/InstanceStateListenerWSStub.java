/*
 * Client-side proxy that turns instance state callbacks into SOAP requests to a remote listener
 * web service at the given URI. The stub serves as both the listener and its notification object.
 * Each notification method builds a request for its operation through the inherited createRequest,
 * adds one child element per argument to the operation element, fills it with the shared
 * marshallers and sends the message with invoke. A SOAPException while building the request is
 * rethrown as WebServiceException naming the instance or activity. The listener schema is loaded
 * lazily into a static field shared by all stubs.
 */
package de.bellero.adept2.xml1.core.executionmanager;

import de.bellero.adept2.base.communication.webservice.AbstractStub;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.executionmanager.InstanceStateListener;
import de.bellero.adept2.core.executionmanager.InstanceStateNotification;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.xml1.base.sessionmanagement.SMMarshaller;
import de.bellero.adept2.xml1.model.datamanagement.DTMMarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMMarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;
import de.bellero.adept2.xml1.util.ws.WebServiceTools;

import java.net.URI;
import java.util.Arrays;
import java.util.UUID;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class InstanceStateListenerWSStub
extends AbstractStub
implements InstanceStateListener, InstanceStateNotification {

	/**
	 * Listener schema shared by all stubs; set on first use by getSchema and never reset.
	 */
	static Schema schema;

	/**
	 * Each validation flag decides whether the schema is handed to the base class for requests or
	 * for responses; false passes null instead. Loading the schema can throw SAXException, which
	 * propagates out of the constructor.
	 */
	public InstanceStateListenerWSStub( URI wsURI , boolean validateReqs , boolean validateResps )
	throws SOAPException, SAXException {
		super( wsURI ,
				"http://bellero.de/adept2/xml1/core/executionmanager" ,
				"InstanceStateListener" ,
				validateReqs ? getSchema() : null ,
				validateResps ? getSchema() : null );
	}

	@Override
	public InstanceStateNotification getInstanceStateNotification() {
		// The stub implements both interfaces, so the same object receives the notifications.
		return this;
	}

	@Override
	public void instanceFinished( UUID instanceID , DataContainer dataContainer ) {
		try {
			// createRequest returns the operation's body element, where the arguments go, paired
			// with the whole message that invoke sends.
			Pair<SOAPBodyElement,SOAPMessage> request = createRequest( "instanceFinished" );
			SOAPBodyElement op = request.getFirst();

			Element child = op.addChildElement( getQName( "instanceID" ) );
			BasicMarshaller.marshalUUID( instanceID , child );

			child = op.addChildElement( getQName( "dataContainer" ) );
			// Only instance data containers can be marshalled; any other type, null included,
			// throws RuntimeException after the dataContainer element was added, so no request is
			// sent.
			if( dataContainer instanceof InstanceDataContainer )
				DTMMarshaller.marshalInstanceDataContainer( (InstanceDataContainer)dataContainer , child , op );
			else
				throw new RuntimeException( "At the moment we could only marshal instance data containers!" );

			// invoke runs only after every argument element has been added; an exception before
			// this point means nothing reaches the listener.
			invoke( request.getSecond() );
		}
		catch( SOAPException se ) {
			String msg = "There has been a problem creating the SOAP request for notifying the finishing of the instance '%s'.";
			msg = String.format( msg , instanceID );
			throw new WebServiceException( msg , se );
		}
	}

	@Override
	public void instanceSuspended( UUID instanceID ) {
		try {
			Pair<SOAPBodyElement,SOAPMessage> request = createRequest( "instanceSuspended" );
			SOAPBodyElement op = request.getFirst();

			Element child = op.addChildElement( getQName( "instanceID" ) );
			BasicMarshaller.marshalUUID( instanceID , child );

			invoke( request.getSecond() );
		}
		catch( SOAPException se ) {
			String msg = "There has been a problem creating the SOAP request for notifying the suspending of the instance '%s'.";
			msg = String.format( msg , instanceID );
			throw new WebServiceException( msg , se );
		}

	}

	@Override
	public void instanceResumed( UUID instanceID , URI[] newListener ) {
		try {
			Pair<SOAPBodyElement,SOAPMessage> request = createRequest( "instanceResumed" );
			SOAPBodyElement op = request.getFirst();

			Element child = op.addChildElement( getQName( "instanceID" ) );
			BasicMarshaller.marshalUUID( instanceID , child );

			// A null listener array leaves out the newListener element entirely rather than
			// sending an empty one.
			if( null != newListener ) {
				child = op.addChildElement( getQName( "newListener" ) );
				BasicMarshaller.marshalURIArray( newListener , child , op );
			}

			invoke( request.getSecond() );
		}
		catch( SOAPException se ) {
			String msg = "There has been a problem creating the SOAP request for notifying the resuming of the instance '%s'.";
			msg = String.format( msg , instanceID );
			throw new WebServiceException( msg , se );
		}
	}

	@Override
	public void instanceFailed( UUID instanceID , DataContainer dataContainer , String errorMessage , String state ,
			long errorCode ) {
		try {
			Pair<SOAPBodyElement,SOAPMessage> request = createRequest( "instanceFailed" );
			SOAPBodyElement op = request.getFirst();

			Element child = op.addChildElement( getQName( "instanceID" ) );
			BasicMarshaller.marshalUUID( instanceID , child );

			child = op.addChildElement( getQName( "dataContainer" ) );
			if( dataContainer instanceof InstanceDataContainer )
				DTMMarshaller.marshalInstanceDataContainer( (InstanceDataContainer)dataContainer , child , op );
			else
				throw new RuntimeException( "At the moment we could only marshal instance data containers!" );

			child = op.addChildElement( getQName( "errorMessage" ) );
			child.setTextContent( errorMessage );

			child = op.addChildElement( getQName( "state" ) );
			child.setTextContent( state );
			
			child = op.addChildElement( getQName( "errorCode" ) );
			BasicMarshaller.marshalLong( errorCode , child );


			invoke( request.getSecond() );
		}
		catch( SOAPException se ) {
			String msg = "There has been a problem creating the SOAP request for notifying the failing of the instance '%s' " +
					"with error message '%s', state '%s' and error code %d.";
			msg = String.format( msg , instanceID , errorMessage, state , errorCode );
			throw new WebServiceException( msg , se );
		}
	}

	@Override
	public void autoStartPending( EBPInstanceReference activity , long terminationTime , QualifiedAgent agent ,
			URI[] runtimeManager , boolean rtmResolved ) {
		try {
			Pair<SOAPBodyElement,SOAPMessage> request = createRequest( "autoStartPending" );
			SOAPBodyElement op = request.getFirst();

			Element child = op.addChildElement( getQName( "activity" ) );
			PMMarshaller.marshalEBPInstanceReference( activity , child , op );

			child = op.addChildElement( getQName( "terminationTime" ) );
			BasicMarshaller.marshalLong( terminationTime , child );
			
			child = op.addChildElement( getQName( "agent" ) );
			SMMarshaller.marshalQualifiedAgent( agent , child, op );
			
			// As with listeners, a null runtimeManager array leaves out its element, and the error
			// message below then prints null instead of the array contents.
			if( null != runtimeManager ) {
				child = op.addChildElement( getQName( "runtimeManager" ) );
				BasicMarshaller.marshalURIArray( runtimeManager , child , op );
			}
			
			child = op.addChildElement( getQName( "rtmResolved" ) );
			BasicMarshaller.marshalBoolean( rtmResolved , child );

			invoke( request.getSecond() );
		}
		catch( SOAPException se ) {
			String msg = "There has been a problem creating the SOAP request for " +
					"notifying the pending auto start of activity '%s' in runtime manager '%s'.";
			msg = String.format( msg , activity, null != runtimeManager ? Arrays.toString( runtimeManager ) : null );
			throw new WebServiceException( msg , se );
		}
	}

	private static Schema getSchema()
	throws SAXException {
		Class<InstanceStateListenerWSStub> cls = InstanceStateListenerWSStub.class;
		// Locking on the class object makes concurrent first calls load the schema only once; the
		// method is static so the constructor can call it in its super call before the instance
		// exists.
		synchronized ( cls ) {
			if( schema == null ) {
				schema = WebServiceTools.getListenerSchema( cls );
			}
		}
		return schema;
	}
}
