/*
 * Serves the org model manager as a SOAP web service. All state is static and shared: a registry
 * of named delegates, the sets of names whose requests or responses get schema validation, a
 * lazily loaded schema, the session factory, the service URIs and a handler for remote iterators
 * of qualified agents. init must run first, because request handling and shutdown read the fields
 * it sets; exportService and unregisterService then add and remove delegates by name. For each
 * request, invokeMethod picks a branch by operation name, reads the parameter elements in a fixed
 * order, calls one facade of the delegate or the iterator handler, and writes either a return
 * element or a fault element into the SOAP body.
 */
package de.bellero.adept2.xml1.core.orgmodelmanager;

import de.bellero.adept2.base.communication.webservice.WSProviderInitData;
import de.bellero.adept2.base.communication.webservice.WsCsTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.PasswordPolicyException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.scripts.ScriptException;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.security.SecMarshaller;
import de.bellero.adept2.xml1.base.security.SecUnmarshaller;
import de.bellero.adept2.xml1.base.service.AbstractWebServiceProvider;
import de.bellero.adept2.xml1.base.sessionmanagement.SMMarshaller;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;
import de.bellero.adept2.xml1.model.common.CMNMarshaller;
import de.bellero.adept2.xml1.model.common.collection.RemoteIteratorHandler;
import de.bellero.adept2.xml1.model.orgmodel.OMMarshaller;
import de.bellero.adept2.xml1.model.scripts.SCMMarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;
import de.bellero.adept2.xml1.util.UtilMarshaller;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.soap.Node;
import javax.xml.soap.SOAPBody;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Web service provider for the org model manager.
 */
@WebServiceProvider
public class OrgModelManagerWebService extends AbstractWebServiceProvider<OrgModelManager> {

	/**
	 * Endpoint descriptor supplied to the JAX-WS run-time. Declares the
	 * service to be loaded and gives further information, like the
	 * implementation class.
	 */
	protected final static String ENDPOINT_DECLARATION = "<endpoints xmlns=\"http://java.sun.com/xml/ns/jax-ws/ri/runtime\" version=\"2.0\">" + //$NON-NLS-1$
			"<endpoint name=\"OrgModelManager/%1$s\" " + //$NON-NLS-1$
			"implementation=\"de.bellero.adept2.xml1.core.orgmodelmanager.OrgModelManagerWebService\" " + //$NON-NLS-1$
			"wsdl=\"WEB-INF/wsdl/core/orgmodelmanager/Service.wsdl\" " + //$NON-NLS-1$
			"service=\"{http://bellero.de/adept2/xml1/core/orgmodelmanager}OrgModelManager\" " + //$NON-NLS-1$
			"port=\"{http://bellero.de/adept2/xml1/core/orgmodelmanager}OrgModelManagerSOAPPort\" " + //$NON-NLS-1$
			"url-pattern=\"%%1$s\" />" + //$NON-NLS-1$
			"<endpoint name=\"OrgPolicyScriptHandler/%1$s\" " + //$NON-NLS-1$
			"implementation=\"de.bellero.adept2.xml1.core.orgmodelmanager.DummyOrgPolicyScriptHandlerService\" " + //$NON-NLS-1$
			"wsdl=\"WEB-INF/wsdl/core/orgmodelmanager/OrgPolicyScriptHandler.wsdl\" " + //$NON-NLS-1$
			"service=\"{http://bellero.de/adept2/xml1/core/orgmodelmanager}OrgPolicyScriptHandler\" " + //$NON-NLS-1$
			"port=\"{http://bellero.de/adept2/xml1/core/orgmodelmanager}OrgPolicyScriptHandlerSOAPPort\" " + //$NON-NLS-1$
			"url-pattern=\"%%1$sOrgPolicyScriptHandler/\" />" + //$NON-NLS-1$
			"</endpoints>"; //$NON-NLS-1$

	/**
	 * Returns the endpoint descriptor supplied to the JAX-WS run-time when
	 * this service should be used.
	 *
	 * @param simpleServiceName
	 *            the name of the service under which the delegate has been
	 *            registered with <code>exportService</code>.
	 * @return an endpoint descriptor for the JAX-WS run-time.
	 */
	public static String prepareExport(String simpleServiceName) {
		// String.format replaces every %1$s with the service name, and each %%1$s becomes a
		// literal %1$s, so the returned descriptor still holds a placeholder for the URL pattern.
		// For example, "main" gives the endpoint names "OrgModelManager/main" and
		// "OrgPolicyScriptHandler/main", with the url patterns "%1$s" and
		// "%1$sOrgPolicyScriptHandler/". Both endpoints therefore share one base path, and the
		// script handler endpoint sits under it.
		return String.format(ENDPOINT_DECLARATION, simpleServiceName);
	}

	/** The logger for this class. */
	protected final static Logger logger = LoggerTools.getLogger(OrgModelManagerWebService.class);

	/** Maps the names of the services to their corresponding delegates. */
	final static Map<String, OrgModelManager> delegates = new HashMap<>();
	/** Points out the services for which the requests shall be validated. */
	final static Set<String> valReqServices = new HashSet<>();
	/** Points out the services for which the responses shall be validated. */
	final static Set<String> valRespServices = new HashSet<>();

	/** Handler for iterators of qualified agents. */
	static RemoteIteratorHandler<List<QualifiedAgent>> qaIterators;

	/** The schema to use for request / response validation. */
	static volatile Schema schema;

	/** The init data provided when BelleRo is ready for export. */
	static WSProviderInitData wsCSData;

	/** Points to the session factory provided by the runtime. */
	static SessionFactory sf;

	/** The URI(s) the web service is reachable at. */
	static URI[] uris;

	/**
	 * Initialises the service. Will be called before export the first time.
	 * 
	 * @param initData
	 *            init data provided from BelleRo at runtime.
	 */
	public static void init(WSProviderInitData initData) {
		// Every later step depends on these four assignments: the session factory for
		// unmarshalling each session token, the URIs for marshalling client session factories, the
		// init data for encoding and decoding URI schemes, and the handler for every iterator
		// operation and for shutdown. If init runs a second time, a new iterator handler replaces
		// the old one, and iterators registered with the old handler can no longer be reached
		// through this class.
		wsCSData = initData;
		// The object returned by the init data's get method is stored as the session factory that
		// every session-token unmarshalling call in invokeMethod receives.
		sf = initData.get();
		uris = initData.getServiceURIs();
		// The handler lives as long as this class does. polResResolvePolicyIterator puts iterators
		// into it, and the qualifiedAgentRemoteIterator operations look them up again by UUID.
		qaIterators = new RemoteIteratorHandler<>();
	}

	/**
	 * Exports a delegate to this web service.
	 * 
	 * @param simpleServiceName
	 *            the name under which to export the service.
	 * @param delegate
	 *            the delegate.
	 * @param validRequests
	 *            request validation? (if true, the request to the service are
	 *            validated against the schema)
	 * @param validResponses
	 *            response validation? (if true, the responses of the service
	 *            are validated against the schema)
	 * 
	 * @throws AbortServiceException
	 *             if the schema cannot be loaded.
	 */
	public static void exportService(String simpleServiceName, OrgModelManager delegate, boolean validRequests,
			boolean validResponses) throws AbortServiceException {
		// put replaces any delegate already stored under the same name. Because this happens
		// before the schema is loaded, a schema load failure below still leaves the delegate
		// registered, although its name is then added to neither validation set.
		delegates.put(simpleServiceName, delegate);

		// The schema is needed only when at least one direction is validated. Re-exporting a name
		// with both flags false does not take it out of either set, because only unregisterService
		// removes names from them.
		if (validRequests || validResponses) {
			// One schema is loaded at most once and shared by every exported name. The field is
			// volatile, so other threads see the new value once it is assigned. After that, later
			// exports reuse it instead of reading it again.
			if (schema == null) {
				try {
					schema = AbstractWebServiceProvider.getSchema(OrgModelManagerWebService.class);
				} catch (SAXException saxe) {
					String msg = "Could not load the schema for exporting the org model manager '%s' as web service. Aborting."; //$NON-NLS-1$
					// The SAXException stays the cause, and the message names the service whose
					// export failed, so the caller can tell which export aborted.
					throw new AbortServiceException(String.format(msg, simpleServiceName), saxe);
				}
			}
			// Each flag is recorded on its own, so a name can be validated on requests only, on
			// responses only, or both. getSchema reads these sets per call.
			if (validRequests)
				valReqServices.add(simpleServiceName);
			if (validResponses)
				valRespServices.add(simpleServiceName);
		} else if (valReqServices.isEmpty() && valRespServices.isEmpty())
			schema = null;
	}

	/**
	 * Unregisters the service.
	 * 
	 * @param simpleServiceName
	 *            the name of the service.
	 */
	public static void unregisterService(String simpleServiceName) {
		// All three removals are needed, because getSchema checks the sets independently of the
		// delegate map. The shared schema is kept even when both sets become empty here, and only
		// a later exportService with both flags false clears it.
		delegates.remove(simpleServiceName);
		valReqServices.remove(simpleServiceName);
		valRespServices.remove(simpleServiceName);
	}

	/**
	 * Shutdown method.
	 */
	public static void shutdown() {
		// This uses the handler created in init, so shutdown must not be called before init.
		qaIterators.shutdown();
	}

	@Override
	protected OrgModelManager getDelegate(String simpleServiceName) {
		// Returns null for a name that was never exported or has been unregistered.
		return delegates.get(simpleServiceName);
	}

	@Override
	protected String getServiceTypeName() {
		// The simple class name, "OrgModelManager", of the delegate interface.
		return OrgModelManager.class.getSimpleName();
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected String getNamespaceURI() {
		// The namespace of this service's own operations. The iterator operations below instead
		// pass explicit namespaces to createReturnElement.
		return "http://bellero.de/adept2/xml1/core/orgmodelmanager";
	}

	@Override
	protected Schema getSchema(String simpleServiceName, boolean response) {
		// The shared schema is handed out only for the requested direction. For example, a name
		// exported with validRequests true and validResponses false gets the schema for
		// getSchema(name, false) and null for getSchema(name, true). Unknown names always get
		// null.
		Schema ret = null;
		if (response && valRespServices.contains(simpleServiceName))
			ret = schema;
		else if (!response && valReqServices.contains(simpleServiceName))
			ret = schema;
		return ret;
	}

	/**
	 * One if/else chain compares operationName with each supported name. Each branch reads its
	 * parameters as sibling elements, starting at params and stepping forward, so the order of
	 * reads must match the order of elements in the request. Checked exceptions from unmarshalling
	 * or from the delegate become fault elements in the given body, each in a namespace chosen by
	 * exception type. Because this method declares no checked exceptions, any call placed outside
	 * a try block can only throw unchecked exceptions, and those leave the method uncaught.
	 */
	@Override
	protected void invokeMethod(OrgModelManager delegate, String instanceName, String operationName, Element params,
			SOAPBody body) {
		// No value is given here. Each branch assigns ret only on the paths that write a return or
		// fault element, and some successful paths write nothing at all.
		Element ret;

		// Expects the session token, then the current password, then the new password. A
		// successful change adds no return element to the body; only the three caught failures
		// write a fault element.
		if ("clAdminChangePassword".equals(operationName)) {
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				// cur pw
				params = XMLHelperTools.nextElement(params);
				// The password is taken as the raw text content of the element, with no trimming
				// or decoding.
				String oldPassword = params.getTextContent();
				// new pw
				params = XMLHelperTools.nextElement(params);
				String newPassword = params.getTextContent();

				try {
					// AuthenticationException, PasswordPolicyException and DataSourceException are
					// each turned into their own fault below. The first two use the security
					// namespace, the last the util namespace.
					delegate.getClientAdministration().changePassword(session, oldPassword, newPassword);
				} catch (AuthenticationException ae) {
					ret = logAndCreateFaultElement(ae, instanceName, "http://bellero.de/adept2/xml1/base/security",
							operationName, body);
					// The fault element is passed as both element arguments of the marshaller, the
					// same pattern every fault in this method uses.
					SecMarshaller.marshalAuthenticationException(ae, ret, ret);
				} catch (PasswordPolicyException ppe) {
					ret = logAndCreateFaultElement(ppe, instanceName, "http://bellero.de/adept2/xml1/base/security",
							operationName, body);
					// A password policy violation has no marshaller of its own here, so it is
					// written with the general security-exception marshaller, in the same
					// namespace as authentication failures.
					SecMarshaller.marshalSecurityException(ppe, ret, ret);
				} catch (DataSourceException dse) {
					ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, body);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				// A ClassNotFoundException raised while unmarshalling the session token is
				// re-wrapped as an IOException carrying only its message, not its cause. It is
				// then reported through the basic fault exactly like a real I/O failure.
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("clAdminGetMailAddress".equals(operationName)) {
			// Only the session token is read. A null mail address produces no return element, so
			// an empty body tells the caller there is no address.
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				try {
					String mailAddress = delegate.getClientAdministration().getMailAddress(session);
					if (mailAddress != null) {
						// The return element is created only after the address has been fetched,
						// so a DataSourceException never leaves a half-built return element
						// behind.
						ret = createReturnElement(operationName, body);
						ret.setTextContent(mailAddress);
					}
				} catch (DataSourceException dse) {
					ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, body);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("clAdminChangeMailAddress".equals(operationName)) {
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				// mail address
				params = XMLHelperTools.nextElement(params);
				// The new address is the text of the element right after the session token. It
				// goes to the delegate as is, and the resulting rich agent is sent back.
				String mailAddress = params.getTextContent();

				try {
					RichAgent agent = delegate.getClientAdministration().changeMailAddress(session, mailAddress);
					ret = createReturnElement(operationName, body);
					// The updated rich agent returned by the delegate is the whole response, so
					// the client gets the changed record without a second call.
					SMMarshaller.marshalRichAgent(agent, ret, ret);
				} catch (DataSourceException dse) {
					ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, body);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("clAdminGetPreferredLocale".equals(operationName)) {
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				try {
					// Like the mail address query, a null locale yields an empty body rather than
					// an empty return element.
					Locale locale = delegate.getClientAdministration().getPreferredLocale(session);
					if (locale != null) {
						ret = createReturnElement(operationName, body);
						BasicMarshaller.marshalLocale(locale, ret, ret);
					}
				} catch (DataSourceException dse) {
					ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, body);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("clAdminChangePreferredLocale".equals(operationName)) {
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				// locale
				params = XMLHelperTools.nextElement(params);
				// The locale element is optional. When no element follows the session token,
				// params is null and changePreferredLocale receives null instead of failing to
				// unmarshal.
				Locale locale = (params != null ? BasicUnmarshaller.unmarshalLocale(params) : null);

				try {
					RichAgent agent = delegate.getClientAdministration().changePreferredLocale(session, locale);
					ret = createReturnElement(operationName, body);
					// The delegate's rich agent after the change is marshalled as the response, in
					// the same way as for the mail address change.
					SMMarshaller.marshalRichAgent(agent, ret, ret);
				} catch (DataSourceException dse) {
					ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, body);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("secMgrAuthenticateName".equals(operationName)) {
			// request interpretation
			// agent name
			String agentName = params.getTextContent();
			// credentials
			params = XMLHelperTools.nextElement(params);
			// The authentication operations carry no session token; the first element is already
			// the agent name, and the second holds the password as plain text content.
			String password = params.getTextContent();

			// call the client

			try {
				// Returns every qualified agent the name and password authenticate.
				// AuthenticationException and DataSourceException are mapped to faults below;
				// nothing else is caught.
				Collection<QualifiedAgent> list = delegate.getGlobalSecurityManager().authenticate(agentName, password);

				// response creation
				ret = createReturnElement(operationName, body);
				// The whole collection goes into a single return element through the list
				// marshaller.
				SMMarshaller.marshalQualifiedAgentList(list, ret, ret);
			} catch (AuthenticationException ae) {
				ret = logAndCreateFaultElement(ae, instanceName, "http://bellero.de/adept2/xml1/base/security",
						operationName, body);
				SecMarshaller.marshalAuthenticationException(ae, ret, ret);
			} catch (DataSourceException dse) {
				ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, body);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}
		} else if ("secMgrAuthenticateNameData".equals(operationName)) {
			// request interpretation
			// agent name
			String agentName = params.getTextContent();
			// authentication method
			params = XMLHelperTools.nextElement(params);
			// Expects the agent name, the method name, the authentication data as a byte array,
			// and then a callback handler element.
			String method = params.getTextContent();
			// authentication data
			params = XMLHelperTools.nextElement(params);
			try {
				// A failure to decode the byte array is an IOException and ends in the basic fault
				// of the outer catch, before the delegate is called.
				byte[] authData = BasicUnmarshaller.unmarshalByteArray(params);
				// callback handler
				params = XMLHelperTools.getElement(params.getNextSibling());
				// The callback handler element is reached by passing the raw next sibling node of
				// the data element to getElement, rather than by nextElement as in the other
				// steps. The class logger is handed to the unmarshaller.
				AFCallbackHandler afch = SecUnmarshaller.unmarshalAfCallbackHandler(params,
						logger);

				// call the client

				try {
					// This overload takes a method name, raw data and callback handler in place of
					// a password. Here only AuthenticationException is caught from the delegate
					// call.
					Collection<QualifiedAgent> list =
							delegate.getGlobalSecurityManager().authenticate(agentName, method, authData, afch);

					// response creation
					ret = createReturnElement(operationName, body);
					SMMarshaller.marshalQualifiedAgentList(list, ret, ret);
				} catch (AuthenticationException ae) {
					ret = logAndCreateFaultElement(ae, instanceName, "http://bellero.de/adept2/xml1/base/security",
							operationName, body);
					SecMarshaller.marshalAuthenticationException(ae, ret, ret);
				}
			} catch (IOException ioe) {
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		} else if ("secMgrAuthenticateData".equals(operationName)) {
			// request interpretation
			// authentication method
			String method = params.getTextContent();
			// authentication data
			params = XMLHelperTools.nextElement(params);
			try {
				// The same pattern as above, but without an agent name. The method name is the
				// first element, and the delegate works out the agent from the data alone.
				byte[] authData = BasicUnmarshaller.unmarshalByteArray(params);
				// callback handler
				params = XMLHelperTools.getElement(params.getNextSibling());
				AFCallbackHandler afch = SecUnmarshaller.unmarshalAfCallbackHandler(params,
						logger);

				// call the client

				try {
					Collection<QualifiedAgent> list = delegate.getGlobalSecurityManager().authenticate(method, authData, afch);

					// response creation
					ret = createReturnElement(operationName, body);
					SMMarshaller.marshalQualifiedAgentList(list, ret, ret);
				} catch (AuthenticationException ae) {
					ret = logAndCreateFaultElement(ae, instanceName, "http://bellero.de/adept2/xml1/base/security",
							operationName, body);
					SecMarshaller.marshalAuthenticationException(ae, ret, ret);
				}
			} catch (IOException ioe) {
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		} else if ("secMgrAuthenticateAgentName".equals(operationName)) {
			// request interpretation
			// agent name
			String agentName = params.getTextContent();
			// org position id
			params = XMLHelperTools.nextElement(params);
			// Unlike the name-only variant, these operations also read a long org position id
			// before the credentials. The answer is then a client session factory rather than a
			// list of agents.
			long orgPositionID = BasicUnmarshaller.unmarshalLong(params);
			// credentials
			params = XMLHelperTools.nextElement(params);
			String password = params.getTextContent();

			// call the client

			try {
				// Returns a single client session factory for the chosen agent and position.
				ClientSessionFactory csf =
						delegate.getGlobalSecurityManager().authenticate(agentName, orgPositionID, password);

				// The return element is created before marshalling, because the marshaller needs a
				// target. If marshalling throws IOException, the catch detaches ret's parent node
				// from the body before a fault element is added, so the response holds only the
				// fault and no half-filled return.
				ret = createReturnElement(operationName, body);
				try {
					// response creation
					SMMarshaller.marshalClientSessionFactory(csf, uris, ret, ret);
				} catch (IOException ioe) {
					// recreate return
					((Node) ret.getParentNode()).detachNode();
					// This IOException comes from marshalling the session factory together with
					// the URIs stored by init, not from reading the request, so it is caught here
					// rather than in an outer block.
					ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
							operationName, body);
					BasicMarshaller.marshalBasicException(ioe, ret, ret);
				}
			} catch (AuthenticationException ae) {
				ret = logAndCreateFaultElement(ae, instanceName, "http://bellero.de/adept2/xml1/base/security",
						operationName, body);
				SecMarshaller.marshalAuthenticationException(ae, ret, ret);
			} catch (DataSourceException dse) {
				ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, body);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}
		} else if ("secMgrAuthenticateAgentNameData".equals(operationName)) {
			// request interpretation
			// agent name
			String agentName = params.getTextContent();
			// org position id
			params = XMLHelperTools.nextElement(params);
			// Reads the same leading elements as secMgrAuthenticateAgentName, then the method and
			// data elements of the data-based variants.
			long orgPositionID = BasicUnmarshaller.unmarshalLong(params);
			// authentication method
			params = XMLHelperTools.nextElement(params);
			String method = params.getTextContent();
			// authentication data
			params = XMLHelperTools.nextElement(params);
			try {
				// Data decoding and callback handler unmarshalling share the outer IOException
				// catch. Marshalling errors after a successful delegate call are handled by the
				// inner catch that detaches the return element first.
				byte[] authData = BasicUnmarshaller.unmarshalByteArray(params);
				// callback handler
				params = XMLHelperTools.getElement(params.getNextSibling());
				AFCallbackHandler afch = SecUnmarshaller.unmarshalAfCallbackHandler(params,
						logger);

				// call the client

				try {
					// No DataSourceException is caught in this branch. Only
					// AuthenticationException comes back as a fault from the delegate call.
					ClientSessionFactory csf =
							delegate.getGlobalSecurityManager().authenticate(agentName, orgPositionID, method, authData, afch);

					ret = createReturnElement(operationName, body);
					try {
						// response creation
						SMMarshaller.marshalClientSessionFactory(csf, uris, ret, ret);
					} catch (IOException ioe) {
						// recreate return
						((Node) ret.getParentNode()).detachNode();
						ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
								operationName, body);
						BasicMarshaller.marshalBasicException(ioe, ret, ret);
					}
				} catch (AuthenticationException ae) {
					ret = logAndCreateFaultElement(ae, instanceName, "http://bellero.de/adept2/xml1/base/security",
							operationName, body);
					SecMarshaller.marshalAuthenticationException(ae, ret, ret);
				}
			} catch (IOException ioe) {
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		} else if ("secMgrAuthenticateAgentNameSession".equals(operationName)) {
			// request interpretation
			// agent name
			String agentName = params.getTextContent();
			// org position id
			params = XMLHelperTools.nextElement(params);
			long orgPositionID = BasicUnmarshaller.unmarshalLong(params);
			// credentials
			params = XMLHelperTools.nextElement(params);
			String password = params.getTextContent();
			// user session id
			params = XMLHelperTools.nextElement(params);
			// The fourth element is a user session id passed as plain text, which this overload
			// takes in addition to the password.
			String userSessionID = params.getTextContent();

			// call the client

			try {
				// Same fault mapping as secMgrAuthenticateAgentName: authentication failures go to
				// the security namespace and data source failures to the util namespace.
				ClientSessionFactory csf =
						delegate.getGlobalSecurityManager().authenticate(agentName, orgPositionID, password, userSessionID);

				ret = createReturnElement(operationName, body);
				try {
					// response creation
					SMMarshaller.marshalClientSessionFactory(csf, uris, ret, ret);
				} catch (IOException ioe) {
					// recreate return
					((Node) ret.getParentNode()).detachNode();
					ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
							operationName, body);
					BasicMarshaller.marshalBasicException(ioe, ret, ret);
				}
			} catch (AuthenticationException ae) {
				ret = logAndCreateFaultElement(ae, instanceName, "http://bellero.de/adept2/xml1/base/security",
						operationName, body);
				SecMarshaller.marshalAuthenticationException(ae, ret, ret);
			} catch (DataSourceException dse) {
				ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, body);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}
		} else if ("secMgrAuthenticateAgentNameDataSession".equals(operationName)) {
			// request interpretation
			// agent name
			String agentName = params.getTextContent();
			// org position id
			params = XMLHelperTools.nextElement(params);
			long orgPositionID = BasicUnmarshaller.unmarshalLong(params);
			// authentication method
			params = XMLHelperTools.nextElement(params);
			String method = params.getTextContent();
			// authentication data
			params = XMLHelperTools.nextElement(params);
			try {
				byte[] authData = BasicUnmarshaller.unmarshalByteArray(params);
				// Here the element after the data is reached with nextElement and may be either
				// the callback handler or already the user session id.
				params = XMLHelperTools.nextElement(params);
				AFCallbackHandler afch = null;
				// The callback handler is optional in this operation and is recognised by its tag
				// name. For example, the elements name, position, method, data and session id give
				// afch null, and the session id is read from the fifth element. Adding an
				// afCallbackHandlerData element before the session id makes it the sixth, and
				// params is advanced past the handler.
				if (XMLHelperTools.hasTagName(params, new String[] {"afCallbackHandlerData"})) {
					// callback handler
					afch = SecUnmarshaller.unmarshalAfCallbackHandler(params, logger);
					params = XMLHelperTools.nextElement(params);
				}
				// user session id
				String userSessionID = params.getTextContent();

				// call the client

				try {
					// A null callback handler is passed through as is when the request had none.
					ClientSessionFactory csf =
							delegate.getGlobalSecurityManager().authenticate(agentName, orgPositionID, method, authData, afch, userSessionID);

					ret = createReturnElement(operationName, body);
					try {
						// response creation
						SMMarshaller.marshalClientSessionFactory(csf, uris, ret, ret);
					} catch (IOException ioe) {
						// recreate return
						((Node) ret.getParentNode()).detachNode();
						ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
								operationName, body);
						BasicMarshaller.marshalBasicException(ioe, ret, ret);
					}
				} catch (AuthenticationException ae) {
					ret = logAndCreateFaultElement(ae, instanceName, "http://bellero.de/adept2/xml1/base/security",
							operationName, body);
					SecMarshaller.marshalAuthenticationException(ae, ret, ret);
				}
			} catch (IOException ioe) {
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		} else if ("secMgrAuthenticateAgentCombinedNameData".equals(operationName)) {
			// request interpretation
			// agent name
			String agentName = params.getTextContent();
			// authentication method
			params = XMLHelperTools.nextElement(params);
			// The combined variants use the same reading order as their single-factory
			// counterparts but have no org position id, because the delegate returns one session
			// factory for each matching position.
			String method = params.getTextContent();
			// authentication data
			params = XMLHelperTools.nextElement(params);
			try {
				byte[] authData = BasicUnmarshaller.unmarshalByteArray(params);
				// callback handler
				params = XMLHelperTools.getElement(params.getNextSibling());
				AFCallbackHandler afch = SecUnmarshaller.unmarshalAfCallbackHandler(params,
						logger);

				// call the client

				try {
					// The array of factories is marshalled as one list, again with the URIs stored
					// by init.
					ClientSessionFactory[] csfs =
							delegate.getGlobalSecurityManager().authenticateCombined(agentName, method, authData, afch);

					// The same detach-then-fault sequence as for a single factory removes a partly
					// written list return element when marshalling fails.
					ret = createReturnElement(operationName, body);
					try {
						// response creation
						SMMarshaller.marshalClientSessionFactoryList(csfs, uris, ret, ret);
					} catch (IOException ioe) {
						// recreate return
						((Node) ret.getParentNode()).detachNode();
						ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
								operationName, body);
						BasicMarshaller.marshalBasicException(ioe, ret, ret);
					}
				} catch (AuthenticationException ae) {
					ret = logAndCreateFaultElement(ae, instanceName, "http://bellero.de/adept2/xml1/base/security",
							operationName, body);
					SecMarshaller.marshalAuthenticationException(ae, ret, ret);
				}
			} catch (IOException ioe) {
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		} else if ("secMgrAuthenticateAgentCombinedData".equals(operationName)) {
			// request interpretation
			// authentication method
			String method = params.getTextContent();
			// authentication data
			params = XMLHelperTools.nextElement(params);
			try {
				byte[] authData = BasicUnmarshaller.unmarshalByteArray(params);
				// callback handler
				params = XMLHelperTools.getElement(params.getNextSibling());
				AFCallbackHandler afch = SecUnmarshaller.unmarshalAfCallbackHandler(params,
						logger);

				// call the client

				try {
					// The combined variant without an agent name reads only method, data and
					// callback handler.
					ClientSessionFactory[] csfs = delegate.getGlobalSecurityManager().authenticateCombined(method, authData, afch);

					ret = createReturnElement(operationName, body);
					try {
						// response creation
						SMMarshaller.marshalClientSessionFactoryList(csfs, uris, ret, ret);
					} catch (IOException ioe) {
						// recreate return
						((Node) ret.getParentNode()).detachNode();
						ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
								operationName, body);
						BasicMarshaller.marshalBasicException(ioe, ret, ret);
					}
				} catch (AuthenticationException ae) {
					ret = logAndCreateFaultElement(ae, instanceName, "http://bellero.de/adept2/xml1/base/security",
							operationName, body);
					SecMarshaller.marshalAuthenticationException(ae, ret, ret);
				}
			} catch (IOException ioe) {
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		} else if ("secMgrLogoff".equals(operationName)) {
			// Only the session token is read. A successful logoff writes nothing into the body,
			// and only an AuthenticationException from the delegate is turned into a fault.
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				// call the client

				try {
					delegate.getGlobalSecurityManager().logoff(session);
				} catch (AuthenticationException ae) {
					ret = logAndCreateFaultElement(ae, instanceName, "http://bellero.de/adept2/xml1/base/security",
							operationName, body);
					SecMarshaller.marshalAuthenticationException(ae, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("polResCheckSyntax".equals(operationName)) {
			// request interpretation
			// policy
			String orgPolicy = params.getTextContent();
			// create full report
			params = XMLHelperTools.nextElement(params);
			// The syntax check needs no session. Its first element is the policy text, followed by
			// two booleans read in this order: full report, then reject parameter references.
			boolean createFullReport = BasicUnmarshaller.unmarshalBoolean(params);
			// reject parameter references
			params = XMLHelperTools.nextElement(params);
			// Nothing in this branch is inside a try block, so unmarshalling and checkSyntax can
			// only throw unchecked exceptions here, and those are not turned into fault elements.
			boolean rejectParameterReferences = BasicUnmarshaller.unmarshalBoolean(params);

			// call the client

			OrgPolicyReport report = delegate.getPolicyResolution().checkSyntax(orgPolicy, createFullReport, rejectParameterReferences);

			// The report is always marshalled, whatever it says, because syntax problems are
			// carried inside the report rather than thrown.
			ret = createReturnElement(operationName, body);
			OMMarshaller.marshalOrgPolicyReport(report, ret, ret);
		} else if ("polResCheckResolvability".equals(operationName)) {
			try {
				// request interpretation
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				// policy
				params = XMLHelperTools.nextElement(params);
				String orgPolicy = params.getTextContent();
				// create full report
				params = XMLHelperTools.nextElement(params);
				// The same two booleans as in polResCheckSyntax, read after the session token and
				// the policy text.
				boolean createFullReport = BasicUnmarshaller.unmarshalBoolean(params);
				// reject parameter references
				params = XMLHelperTools.nextElement(params);
				boolean rejectParameterReferences = BasicUnmarshaller.unmarshalBoolean(params);

				// call the client

				try {
					// Unlike the syntax check, this call needs a session and can throw
					// DataSourceException, which becomes a util fault.
					OrgPolicyReport report =
							delegate.getPolicyResolution().checkResolvability(session, orgPolicy, createFullReport, rejectParameterReferences);

					ret = createReturnElement(operationName, body);
					OMMarshaller.marshalOrgPolicyReport(report, ret, ret);
				} catch (DataSourceException dse) {
					ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, body);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("polResResolvePolicy".equals(operationName)) {
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				// policy
				params = XMLHelperTools.nextElement(params);
				// Expects the session token followed by the policy text.
				String orgPolicy = params.getTextContent();

				// call the client

				try {
					// The agents the policy resolves to.
					Collection<QualifiedAgent> agents = delegate.getPolicyResolution().resolvePolicy(session, orgPolicy);

					// A null or empty result writes no return element, so an empty body means no
					// agent matched.
					if (agents != null && agents.size() > 0) {
						ret = createReturnElement(operationName, body);
						SMMarshaller.marshalQualifiedAgentList(agents, ret, ret);
					}
				} catch (PolicyResolutionException pre) {
					ret = logAndCreateFaultElement(pre, instanceName, "http://bellero.de/adept2/xml1/model/orgmodel",
							operationName, body);
					// A policy resolution failure caused by a ScriptException is written with the
					// script exception marshaller, although the fault element is still created in
					// the org model namespace. Any other cause is written as a
					// PolicyResolutionException.
					Throwable cause = pre.getCause();
					// in case of ScriptException special handling
					if (cause instanceof ScriptException)
						SCMMarshaller.marshalScriptException((ScriptException) cause, ret, ret);
					else
						OMMarshaller.marshalPolicyResolutionException(pre, ret, ret);
				} catch (DataSourceException dse) {
					ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, body);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("polResResolvePolicyIterator".equals(operationName)) {
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				// policy
				params = XMLHelperTools.nextElement(params);
				String orgPolicy = params.getTextContent();

				// call the client

				try {
					// The iterator variant returns a remote iterator over lists of qualified
					// agents instead of a full collection.
					RemoteIterator<List<QualifiedAgent>> agentsIt =
							delegate.getPolicyResolution().resolvePolicyIterator(session, orgPolicy);

					// The iterator is parked in the shared handler, and only its UUID goes back to
					// the client. The later qualifiedAgentRemoteIterator operations take that UUID
					// as their first element to fetch results from this same handler.
					UUID iteratorID = qaIterators.add(agentsIt);
					ret = createReturnElement(operationName, body);
					BasicMarshaller.marshalUUID(iteratorID, ret);
				} catch (PolicyResolutionException pre) {
					ret = logAndCreateFaultElement(pre, instanceName, "http://bellero.de/adept2/xml1/model/orgmodel",
							operationName, body);
					// No ScriptException special case exists in this branch. Every
					// PolicyResolutionException is marshalled directly.
					OMMarshaller.marshalPolicyResolutionException(pre, ret, ret);
				} catch (DataSourceException dse) {
					ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, body);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("polResIsMemberOrgPosID".equals(operationName)) {
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				// position id
				params = XMLHelperTools.nextElement(params);
				// The position id element comes before the policy in this overload.
				long orgPositionID = BasicUnmarshaller.unmarshalLong(params);
				// policy
				params = XMLHelperTools.nextElement(params);
				String orgPolicy = params.getTextContent();

				// call the client

				try {
					// Membership is checked for an org position id; the two following branches
					// check for an agent user name and for both together.
					boolean isMember = delegate.getPolicyResolution().isMember(session, orgPositionID, orgPolicy);

					ret = createReturnElement(operationName, body);
					// The boolean is written straight into the return element with the
					// two-argument marshaller, the same as in the other membership checks.
					BasicMarshaller.marshalBoolean(isMember, ret);
				} catch (PolicyResolutionException pre) {
					ret = logAndCreateFaultElement(pre, instanceName, "http://bellero.de/adept2/xml1/model/orgmodel",
							operationName, body);
					OMMarshaller.marshalPolicyResolutionException(pre, ret, ret);
				} catch (DataSourceException dse) {
					ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, body);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("polResIsMemberAgentName".equals(operationName)) {
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				// agent
				params = XMLHelperTools.nextElement(params);
				String agentUserName = params.getTextContent();
				// policy
				params = XMLHelperTools.nextElement(params);
				String orgPolicy = params.getTextContent();

				// call the client

				try {
					// Same fault mapping as the position-id check, with an agent user name in
					// place of the position id.
					boolean isMember = delegate.getPolicyResolution().isMember(session, agentUserName, orgPolicy);

					ret = createReturnElement(operationName, body);
					BasicMarshaller.marshalBoolean(isMember, ret);
				} catch (PolicyResolutionException pre) {
					ret = logAndCreateFaultElement(pre, instanceName, "http://bellero.de/adept2/xml1/model/orgmodel",
							operationName, body);
					OMMarshaller.marshalPolicyResolutionException(pre, ret, ret);
				} catch (DataSourceException dse) {
					ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, body);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("polResIsMemberIDName".equals(operationName)) {
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				// position id
				params = XMLHelperTools.nextElement(params);
				long orgPositionID = BasicUnmarshaller.unmarshalLong(params);
				// agent
				params = XMLHelperTools.nextElement(params);
				String agentUserName = params.getTextContent();
				// policy
				params = XMLHelperTools.nextElement(params);
				String orgPolicy = params.getTextContent();

				// call the client

				try {
					// Order of elements: session token, position id, agent user name, policy.
					boolean isMember = delegate.getPolicyResolution().isMember(session, orgPositionID, agentUserName, orgPolicy);

					ret = createReturnElement(operationName, body);
					BasicMarshaller.marshalBoolean(isMember, ret);
				} catch (PolicyResolutionException pre) {
					ret = logAndCreateFaultElement(pre, instanceName, "http://bellero.de/adept2/xml1/model/orgmodel",
							operationName, body);
					OMMarshaller.marshalPolicyResolutionException(pre, ret, ret);
				} catch (DataSourceException dse) {
					ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, body);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("polResRegisterOrgPolicyHandler".equals(operationName)) {
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				// location script type
				params = XMLHelperTools.nextElement(params);
				String scriptType = params.getTextContent();
				// location URIs
				params = XMLHelperTools.nextElement(params);
				// Expects the session token, the script type, an array of handler URIs and then
				// two booleans, replace and append.
				URI[] orgURIs = BasicUnmarshaller.unmarshalURIArray(params);

				// encode the uris correctly
				URI[] orgPolicyScriptService = new URI[orgURIs.length];
				// Each URI is passed through the init data's encodedScheme into a new array of the
				// same length and order. One URI that cannot be encoded aborts the whole request:
				// the WebServiceException is unchecked and is not caught by the outer catches, so
				// no fault element is written.
				for (int i = 0; i < orgURIs.length; i++) {
					try {
						orgPolicyScriptService[i] = wsCSData.encodedScheme(orgURIs[i]);
					} catch (URISyntaxException urise) {
						String msg = "The designated URI of the OrgPolicyScriptHandler web service '%s' cannot be encoded. Cannot register it for script policy resolution. Use a valid URI."; //$NON-NLS-1$
						throw new WebServiceException(String.format(msg, orgURIs[i]), urise);
					}
				}
				// replace OrgPolicyScriptHandler at location
				params = XMLHelperTools.nextElement(params);
				// The replace and append flags follow the URI array and are passed to the delegate
				// unchanged.
				boolean replace = BasicUnmarshaller.unmarshalBoolean(params);
				// append OrgPolicyScriptHandler at location
				params = XMLHelperTools.nextElement(params);
				boolean append = BasicUnmarshaller.unmarshalBoolean(params);

				// call the client

				List<URI[]> res =
						delegate.getPolicyResolution().registerOrgPolicyScriptService(session, scriptType, orgPolicyScriptService, replace, append);
				// A null or empty result writes no return element.
				if (null != res && 0 < res.size()) {
					// decode the resulting URIs correctly
					for (URI[] uris : res) {
						// Inside this loop the name uris refers to each array in the result, not
						// to the static service URIs, and the arrays are changed in place before
						// marshalling.
						if (null != uris)
							for (int i = 0; i < uris.length; ++i) {
								// Only URIs whose scheme equals the init data's scheme are
								// decoded; every other URI is returned as the delegate gave it.
								if (wsCSData.getScheme().equals(uris[i].getScheme())) {
									try {
										// The decoded URI replaces the element in the same slot,
										// so the marshalled result keeps the delegate's order.
										uris[i] = WsCsTools.decodedScheme(uris[i]);
									} catch (URISyntaxException urise) {
										String msg = "Failed to decode URI '%s'. This may be a problem as soon as the corresponding stub is called. For now I just ignore this and return the URI without decoding it."; //$NON-NLS-1$
										// A decoding failure is only logged at info level. The
										// undecoded URI stays in the result and the request still
										// succeeds.
										logger.info(String.format(msg, uris[i]));
									}
								}
							}
					}

					ret = createReturnElement(operationName, body);
					BasicMarshaller.marshalURIListArray(res, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("polResUnregisterOrgPolicyHandler".equals(operationName)) {
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				// location script type
				params = XMLHelperTools.nextElement(params);
				String scriptType = params.getTextContent();
				// location URIs
				params = XMLHelperTools.nextElement(params);
				// Reads session token, script type and URI array, like registration but without
				// the replace and append flags.
				URI[] orgURIs = BasicUnmarshaller.unmarshalURIArray(params);

				// encode the uris correctly
				URI[] orgPolicyScriptService = new URI[orgURIs.length];
				// The URIs are encoded exactly as for registration, and a failure again escapes as
				// an uncaught WebServiceException.
				for (int i = 0; i < orgURIs.length; i++) {
					try {
						orgPolicyScriptService[i] = wsCSData.encodedScheme(orgURIs[i]);
					} catch (URISyntaxException urise) {
						String msg = "The designated URI of the OrgPolicyScriptHandler web service '%s' cannot be  encoded. Cannot unregister it from script policy resolution. Use a valid URI."; //$NON-NLS-1$
						throw new WebServiceException(String.format(msg, orgURIs[i]), urise);
					}
				}

				// call the client

				List<URI[]> res =
						delegate.getPolicyResolution().unregisterOrgPolicyScriptService(session, scriptType, orgPolicyScriptService);
				// Unlike registration, the URIs returned here are marshalled without decoding
				// their schemes.
				if (null != res && 0 < res.size()) {
					ret = createReturnElement(operationName, body);
					BasicMarshaller.marshalURIListArray(res, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("modExpGetRichAgent".equals(operationName)) {
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				// agent
				params = XMLHelperTools.nextElement(params);
				// Expects the session token followed by one qualified agent element.
				QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(params);

				// call the client

				try {
					// OrgModelException is marshalled into an org model fault and
					// DataSourceException into a util fault.
					RichAgent ra = delegate.getModelExplorer().getRichAgent(session, agent);

					ret = createReturnElement(operationName, body);
					SMMarshaller.marshalRichAgent(ra, ret, ret);
				} catch (OrgModelException ome) {
					ret = logAndCreateFaultElement(ome, instanceName, "http://bellero.de/adept2/xml1/model/orgmodel",
							operationName, body);
					OMMarshaller.marshalOrgModelException(ome, ret, ret);
				} catch (DataSourceException dse) {
					ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, body);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("modExpGetRichAgents".equals(operationName)) {
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				// agent
				params = XMLHelperTools.nextElement(params);
				// The plural variant reads a list of qualified agents from the element after the
				// session token.
				List<QualifiedAgent> agents = SMUnmarshaller.unmarshalQualifiedAgentList(params);

				// call the client

				try {
					// Returns a map from each requested agent to its rich agent.
					Map<QualifiedAgent, RichAgent> ras = delegate.getModelExplorer().getRichAgent(session, agents);
					// A null or empty map writes no return element.
					if (ras != null && ras.size() > 0) {
						ret = createReturnElement(operationName, body);
						SMMarshaller.marshalQualifiedRichAgentMap(ras, ret, ret);
					}
				} catch (OrgModelException ome) {
					ret = logAndCreateFaultElement(ome, instanceName, "http://bellero.de/adept2/xml1/model/orgmodel",
							operationName, body);
					OMMarshaller.marshalOrgModelException(ome, ret, ret);
				} catch (DataSourceException dse) {
					ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, body);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("synchroniseModel".equals(operationName)) {
			// Only the session token is read, and a successful synchronisation writes nothing into
			// the body. Only failures to unmarshal the token are reported as faults.
			try {
				// SC
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				// call the client

				delegate.synchroniseModel(session);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, body);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}
		} else if ("qualifiedAgentRemoteIteratorGetNext".equals(operationName)) {
			// iterator id
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			// count
			params = XMLHelperTools.nextElement(params);
			// The iterator operations carry no session token. The first element is the UUID handed
			// out by polResResolvePolicyIterator, and the second is the number of agents to fetch.
			int count = BasicUnmarshaller.unmarshalInteger(params);

			try {
				// Fetches up to count agents from the iterator registered under the UUID.
				Collection<QualifiedAgent> next = qaIterators.getNext(iteratorID, count);

				// The return element is created in the session management namespace, not in this
				// service's own, which is why the namespace is passed explicitly.
				ret = createReturnElement("http://bellero.de/adept2/xml1/base/sessionmanagement", operationName, body);
				SMMarshaller.marshalQualifiedAgentList(next, ret, ret);
			} catch (DataSourceException dse) {
				ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, body);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				ret = logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
						operationName, body);
				// A DataConsistencyException from the handler is written with the common-model
				// marshaller, in the common-model namespace.
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}
		} else if ("qualifiedAgentRemoteIteratorGetNextFrom".equals(operationName)) {
			// iterator id
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			// count
			params = XMLHelperTools.nextElement(params);
			int count = BasicUnmarshaller.unmarshalInteger(params);
			// start
			params = XMLHelperTools.nextElement(params);
			// The start position is read as a third element, after the UUID and the count.
			int start = BasicUnmarshaller.unmarshalInteger(params);

			try {
				// The same as getNext, but from the given start position.
				Collection<QualifiedAgent> next = qaIterators.getNext(iteratorID, count, start);

				ret = createReturnElement("http://bellero.de/adept2/xml1/base/sessionmanagement", operationName, body);
				SMMarshaller.marshalQualifiedAgentList(next, ret, ret);
			} catch (DataSourceException dse) {
				ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, body);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				ret = logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
						operationName, body);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}
		} else if ("qualifiedAgentRemoteIteratorGetPrevious".equals(operationName)) {
			// iterator id
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			// count
			params = XMLHelperTools.nextElement(params);
			int count = BasicUnmarshaller.unmarshalInteger(params);

			try {
				// Steps backward through the same iterator. Faults are mapped exactly as for the
				// forward calls.
				Collection<QualifiedAgent> prev = qaIterators.getPrevious(iteratorID, count);

				ret = createReturnElement("http://bellero.de/adept2/xml1/base/sessionmanagement", operationName, body);
				SMMarshaller.marshalQualifiedAgentList(prev, ret, ret);
			} catch (DataSourceException dse) {
				ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, body);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				ret = logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
						operationName, body);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}
		} else if ("qualifiedAgentRemoteIteratorGetAll".equals(operationName)) {
			// iterator id
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// Only the UUID is read; all agents of the iterator come back in one list.
				Collection<QualifiedAgent> all = qaIterators.getAll(iteratorID);

				ret = createReturnElement("http://bellero.de/adept2/xml1/base/sessionmanagement", operationName, body);
				SMMarshaller.marshalQualifiedAgentList(all, ret, ret);
			} catch (DataSourceException dse) {
				ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, body);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				ret = logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
						operationName, body);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}
		} else if ("qualifiedAgentRemoteIteratorIsSnapshot".equals(operationName)) {
			// iterator id
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// The flag methods use the collection namespace for their return element, and only
				// DataSourceException is caught.
				boolean isSnapshot = qaIterators.isSnapshot(iteratorID);

				ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, body);
				BasicMarshaller.marshalBoolean(isSnapshot, ret);
			} catch (DataSourceException dse) {
				ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, body);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}
		} else if ("qualifiedAgentRemoteIteratorIsForwardOnly".equals(operationName)) {
			// iterator id
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// Same shape as the snapshot query, with the forward-only flag of the iterator.
				boolean isForwardOnly = qaIterators.isForwardOnly(iteratorID);

				ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, body);
				BasicMarshaller.marshalBoolean(isForwardOnly, ret);
			} catch (DataSourceException dse) {
				ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, body);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}
		} else if ("qualifiedAgentRemoteIteratorGetRemainingAliveTime".equals(operationName)) {
			// iterator id
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			// Not wrapped in try, so getRemainingAliveTime throws no checked exception, and its
			// long value is written unchanged.
			long remAliveTime = qaIterators.getRemainingAliveTime(iteratorID);

			ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, body);
			BasicMarshaller.marshalLong(remAliveTime, ret);
		} else if ("qualifiedAgentRemoteIteratorKeepAlive".equals(operationName)) {
			// iterator id
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			// alive time
			params = XMLHelperTools.nextElement(params);
			// The requested alive time follows the UUID as a long and is passed to keepAlive
			// unchanged.
			long aliveTime = BasicUnmarshaller.unmarshalLong(params);

			try {
				// keepAlive returns the remaining alive time after the extension, and that value
				// is what the client receives.
				long remAliveTime = qaIterators.keepAlive(iteratorID, aliveTime);

				ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, body);
				BasicMarshaller.marshalLong(remAliveTime, ret);
			} catch (DataSourceException dse) {
				ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, body);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}
		} else if ("qualifiedAgentRemoteIteratorDrop".equals(operationName)) {
			// iterator id
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// After a successful drop, createEmptyResponse writes an empty response in the
				// collection namespace rather than returning nothing.
				qaIterators.drop(iteratorID);
				// signal just "normal" termination
				createEmptyResponse("http://bellero.de/adept2/xml1/model/common/collection", operationName, body);
			} catch (DataSourceException dse) {
				ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, body);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}
		} else {
			// A name matching none of the branches is not answered with a fault element; the
			// unchecked WebServiceException leaves invokeMethod with the operation name in its
			// message.
			String msg = "The operation '%s' is not valid for the OrgModelManager web service."; //$NON-NLS-1$
			throw new WebServiceException(String.format(msg, operationName));
		}
	}
}
