/*
 * Web service provider for the org model manager namespace that handles no operation, because
 * invokeMethod leaves the result element untouched. The schema is loaded once per instance in the
 * constructor.
 */
package de.bellero.adept2.xml1.core.orgmodelmanager;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.xml1.base.service.AbstractDummyListenerProvider;

import java.util.logging.Logger;

import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceProvider;

import org.w3c.dom.Element;

@WebServiceProvider
public class DummyOrgPolicyScriptHandlerService extends AbstractDummyListenerProvider {

    protected final static Logger logger = LoggerTools.getLogger(DummyOrgPolicyScriptHandlerService.class);

    protected final Schema schema;

    public DummyOrgPolicyScriptHandlerService() {
        this.schema = AbstractDummyListenerProvider.getSchema(DummyOrgPolicyScriptHandlerService.class);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected String getNamespaceURI() {
        return "http://bellero.de/adept2/xml1/core/orgmodelmanager";
    }

    /**
     * The same schema is returned for requests and responses, whatever the flag says.
     */
    @Override
    protected Schema getSchema(boolean response) {
        return this.schema;
    }

    @Override
    protected void invokeMethod(String operationName, Element params, Element result) {
        // dummy provider, no operations are handled
    }

}
