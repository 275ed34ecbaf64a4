/*
 * A JAX-WS service client that finds a WSDL resource bundled on the classpath once, when the class
 * loads, and hands out typed proxies for the FileroAPISOAPSoap port. The static initializer looks
 * up the resource; if it is missing, it stores a WebServiceException instead of failing class
 * loading. Constructors without a URL go through __getWsdlLocation, which throws that stored
 * exception, while constructors given a URL skip it.
 */
package com.torrovex.jaxws;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "FileroAPISOAP", 
                  wsdlLocation = "/wsdl/Filero.API.SOAP.wsdl",
                  targetNamespace = "http://filero.com") 
public class FileroAPISOAP extends Service {

    private final static URL FILEROAPISOAP_WSDL_LOCATION;
    private final static WebServiceException FILEROAPISOAP_EXCEPTION;
    private final static QName FILEROAPISOAP_QNAME = new QName("http://filero.com", "FileroAPISOAP");

    static {
        // The leading slash makes the lookup start at the classpath root rather than this class's
        // package; the result is null when the resource is absent.
        FILEROAPISOAP_WSDL_LOCATION = FileroAPISOAP.class.getResource("/wsdl/Filero.API.SOAP.wsdl");
        WebServiceException e = null;
        if (FILEROAPISOAP_WSDL_LOCATION == null) {
            e = new WebServiceException("Cannot find '/wsdl/Filero.API.SOAP.wsdl' wsdl. Place the resource correctly in the classpath.");
        }
        // Holding the exception here keeps class initialization from failing, so constructors that
        // take an explicit URL still work without the bundled WSDL.
        FILEROAPISOAP_EXCEPTION = e;
    }

    public FileroAPISOAP(URL wsdlLocation) {
        super(wsdlLocation, FILEROAPISOAP_QNAME);
    }

    public FileroAPISOAP(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public FileroAPISOAP() {
        super(__getWsdlLocation(), FILEROAPISOAP_QNAME);
    }
    
    public FileroAPISOAP(WebServiceFeature ... features) {
        super(__getWsdlLocation(), FILEROAPISOAP_QNAME, features);
    }

    public FileroAPISOAP(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, FILEROAPISOAP_QNAME, features);
    }

    public FileroAPISOAP(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     *
     * @return
     *     returns FileroAPISOAPSoap
     */
    @WebEndpoint(name = "FileroAPISOAPSoap")
    public FileroAPISOAPSoap getFileroAPISOAPSoap() {
        // The port name must match a port in the loaded WSDL under the same namespace, or getPort
        // throws a WebServiceException.
        return super.getPort(new QName("http://filero.com", "FileroAPISOAPSoap"), FileroAPISOAPSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns FileroAPISOAPSoap
     */
    @WebEndpoint(name = "FileroAPISOAPSoap")
    public FileroAPISOAPSoap getFileroAPISOAPSoap(WebServiceFeature... features) {
        return super.getPort(new QName("http://filero.com", "FileroAPISOAPSoap"), FileroAPISOAPSoap.class, features);
    }

    // Throws the deferred exception if the bundled WSDL resource was not found.
    private static URL __getWsdlLocation() {
        // The same stored exception instance is rethrown on every construction that has no URL.
        if (FILEROAPISOAP_EXCEPTION != null) {
            throw FILEROAPISOAP_EXCEPTION;
        }
        return FILEROAPISOAP_WSDL_LOCATION;
    }

}
