package de.bellero.adept2.xml1.core.worklistmanager;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.xml1.base.service.AbstractDummyListenerProvider;

import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceProvider;

import org.w3c.dom.Element;

/**
 *	A dummy WS implementation for listening to client worklist updates. It
 *	does not do anything with the invoked methods.
 */
@WebServiceProvider()
public class DummyCWUListenerService extends AbstractDummyListenerProvider {

	/**		The logger used by objects of this class */
	final static protected Logger logger	= LoggerTools.getLogger(DummyCWUListenerService.class);

	/**		The XML schema for the requests and responses */
	final protected Schema schema;


    /**
     *  Constructs a new object
     */
    public DummyCWUListenerService() {
    	// The schema is obtained once per instance and returned for requests and responses alike.
    	schema = AbstractDummyListenerProvider.getSchema(DummyCWUListenerService.class);
    }

    
    // Interface methods of AbstractDummyListenerProvider --------------------------------------------------
    
    @Override
    protected Logger getLogger() {
    	return logger;
    }
    
    @Override
    protected String getNamespaceURI() {
    	return "http://bellero.de/adept2/xml1/core/worklistmanager";
    }
    
    @Override
    protected Schema getSchema(boolean response) {
    	return schema;
    }
    
    /**
     * Incoming notifications are accepted and discarded; the response element is left as supplied.
     */
    @Override
    protected void invokeMethod(String operationName, Element method, Element response) {
    	// Nothing to do!
    }
    
    /**
	 *	{@inheritDoc}
	 *	<p>
	 *	Responses use the worklist model namespace.
	 */
    @Override
	protected QName getResponseQName(String methodName) {
    	// For example "updateWorklist" gives the local part "updateWorklistResponse".
    	String localPart = String.format("%s%s", methodName, "Response");
    	return new QName("http://bellero.de/adept2/xml1/model/worklistmodel", localPart);
    }
    
    /**
	 *	{@inheritDoc}
	 *	<p>
	 *	Return values use the worklist model namespace.
	 */
    @Override
	protected QName getReturnQName(String methodName) {
    	// The same element name is used for every method.
    	return new QName("http://bellero.de/adept2/xml1/model/worklistmodel", "return");
    }
    
    
}
