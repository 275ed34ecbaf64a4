/*
 * Answers activity state notification calls as a web service endpoint while discarding their
 * content. The shared base provider does the request handling and calls back for the logger,
 * namespace, schema and the actual operation, which here does nothing.
 */
package de.bellero.adept2.xml1.core.runtimemanager;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.xml1.base.service.AbstractDummyListenerProvider;

import java.util.logging.Logger;

import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceProvider;

import org.w3c.dom.Element;

@WebServiceProvider
public class DummyActStateNotificationService extends AbstractDummyListenerProvider {

    protected static final Logger logger = LoggerTools.getLogger(DummyActStateNotificationService.class);
    /**
     * Loaded once per service instance from the base class, keyed by this class.
     */
    protected final Schema schema = AbstractDummyListenerProvider.getSchema(DummyActStateNotificationService.class);

    /*
     * @see de.bellero.adept2.xml1.base.service.AbstractDummyListenerProvider#
     * getLogger()
     */
    @Override
    protected Logger getLogger() {
        return logger;
    }

    /*
     * @see de.bellero.adept2.xml1.base.service.AbstractDummyListenerProvider#
     * getNamespaceURI()
     */
    @Override
    protected String getNamespaceURI() {
        // Matches the namespace the activity state listener stub sends, so its requests resolve to
        // this endpoint.
        return "http://bellero.de/adept2/xml1/core/runtimemanager";
    }

    /*
     * @see de.bellero.adept2.xml1.base.service.AbstractDummyListenerProvider#
     * getSchema(boolean)
     */
    @Override
    protected Schema getSchema(boolean response) {
        // The response flag is ignored, so requests and responses are checked against the same
        // schema.
        return schema;
    }

    /*
     * @see
     * de.bellero.adept2.xml1.base.service.AbstractDummyListenerProvider#invokeMethod
     * (java.lang.String, org.w3c.dom.Element, org.w3c.dom.Element)
     */
    @Override
    protected void invokeMethod(String operationName, Element params, Element result) {
        // do nothing
    }

}
