package de.bellero.adept2.xml1.core.worklistmanager;

import de.bellero.adept2.base.communication.webservice.AbstractStub;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistListener;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.xml1.model.worklistmodel.WMMarshaller;
import de.bellero.adept2.xml1.util.ws.WebServiceTools;

import java.net.URI;
import java.util.logging.Level;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.validation.Schema;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 *	A WS stub for listening to client worklist updates
 */
public class CWUListenerWSStub extends AbstractStub implements ClientWorklistListener {

    /**	The XML schema for the requests and responses */
    static Schema schema;

    
    /**
     *	Constructs a new object
     *	@param  callbackURI         The URI of the callback
     *	@param  validateRequests    'true' for validating the requests, and 'false' otherwise
     *	@param  validateResponses   'true' for validating the responses, and 'false' otherwise
     *	@throws SOAPException   If a problem occurs creating the SOAP object
     *	@throws SAXException    If a problem occurs parsing the XML-schema files
     */
	public CWUListenerWSStub(URI callbackURI, boolean validateRequests, boolean validateResponses) throws SOAPException, SAXException {
		// The same lazily loaded schema serves both directions; passing null instead disables
		// validation for that direction.
		super(callbackURI, "http://bellero.de/adept2/xml1/core/worklistmanager", "ClientWorklistUpdateListener", validateRequests ? getSchema() : null, validateResponses ? getSchema() : null);
	}


	@Override
    public void worklistUpdated(ClientWorklist worklist, WorklistUpdate update) {
		try {
			// The request element uses the worklist model namespace, not the namespace this stub
			// was constructed with.
			Pair<SOAPBodyElement, SOAPMessage> requestData = createRequest("http://bellero.de/adept2/xml1/model/worklistmodel", "updateWorklist");
			// A null update still sends an updateWorklist request, just without an update child
			// element.
			if(update != null) {
				SOAPBodyElement reqElt = requestData.getFirst();
				Element updateElt = reqElt.addChildElement(new QName("http://bellero.de/adept2/xml1/model/worklistmodel", "update"));
				WMMarshaller.marshalWorklistUpdate(update, updateElt, reqElt);
			}
			// A SOAPException from the invocation is caught below as well, so a failed
			// notification is only logged and never reaches the caller.
			invoke(requestData.getSecond());
		} catch (SOAPException se) {
			// Stays empty for a null update, so the message then reads "the update of the worklist
			// ...".
			String str = "";
			String msg = "There has been a problem creating the SOAP request for notifying the update%s of the worklist %s to '%s'.";
			if(update != null) {
				// Format indices refer to the arguments of the inner format call: 1 is the update
				// count, 2 the initialisation date in milliseconds, 3 the target revision. The
				// result is then inserted as the first argument of the outer message.
				str = " from revision %1$,d (init date: %2$tY-%2$tm-%2$td %2$tH:%2$tM:%2$tS.%2$tL) to revision %3$,d";
				WorklistRevision revision = update.getSourceRevision();
				str = String.format(str, revision.getUpdateCount(), Long.valueOf(revision.getInitialisationDate()), Long.valueOf(update.getTargetRevision())); 
			}
			msg = String.format(msg, str, worklist.getID(), serverQname);
			logger.log(Level.WARNING, msg, se);
		}
	}
	
	
	/**
	 *	Returns the XML-schema
	 *	@return The XML-schema
	 *	@throws SAXException    If a problem occurs parsing the XML-schema files
	 */
	static private Schema getSchema() throws SAXException {
		Class<?> clazz = CWUListenerWSStub.class;
		// Locking on the class object serialises concurrent first calls, so the schema files are
		// parsed at most once per class loading, even when validation is enabled for both
		// directions.
		synchronized(clazz) {
			if(schema == null)
				schema = WebServiceTools.getListenerSchema(CWUListenerWSStub.class);
		}
		return schema;
	}

}
