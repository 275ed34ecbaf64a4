/*
 * Web service endpoint for instance state notifications that accepts every operation and does
 * nothing with its content. It only supplies the logger, namespace and schema that its abstract
 * base class asks for, and its invokeMethod body is empty.
 */
package de.bellero.adept2.xml1.core.executionmanager;

import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.xml1.base.service.AbstractDummyListenerProvider;

import java.util.logging.Logger;

import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceProvider;

import org.w3c.dom.Element;

/**
 * Service implementation that accepts notifications but irgnores their content.
 * 
 */
@WebServiceProvider
public class DummyInstStateNotificationService extends AbstractDummyListenerProvider {

	protected final static Logger logger = LoggerTools.getLogger( DummyInstStateNotificationService.class );

	/**
	 * Loaded once per object at construction; getSchema(boolean) returns it for requests and
	 * responses alike and ignores the flag.
	 */
	protected final Schema schema = getSchema( DummyInstStateNotificationService.class );


	@Override
	protected
	Logger getLogger() {
		return logger;
	}

	@Override
	protected
	String getNamespaceURI() {
		return "http://bellero.de/adept2/xml1/core/executionmanager";
	}

	@Override
	protected
	Schema getSchema( boolean response ) {
		return schema;
	}

	@Override
	protected
	void invokeMethod( String operation, Element data, Element rval ) {
		// nothing to do here
	}
}
