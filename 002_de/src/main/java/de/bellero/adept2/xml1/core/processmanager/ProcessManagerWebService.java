/*
 * Exposes a ProcessManager as a SOAP provider: invokeMethod picks a branch by operation name,
 * reads parameters from sibling elements in fixed order, calls the delegate's managers, a cached
 * ExecutionHistory or an iterator handler, and writes a return or fault element into the response
 * body. All state is static and shared, so init must run before exportService, and both before
 * requests or shutdown. exportService maps a service name to its delegate, records its validation
 * choices, loads the shared schema and caches the delegate's execution history. Iterator-opening
 * operations return a UUID that later iterator operations send back to page through results.
 */
package de.bellero.adept2.xml1.core.processmanager;

import de.bellero.adept2.base.communication.webservice.WSProviderInitData;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry;
import de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.service.AbstractWebServiceProvider;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;
import de.bellero.adept2.xml1.core.logmanager.logs.EHMarshaller;
import de.bellero.adept2.xml1.core.logmanager.logs.EHUnmarshaller;
import de.bellero.adept2.xml1.model.common.CMNMarshaller;
import de.bellero.adept2.xml1.model.common.collection.RemoteIteratorHandler;
import de.bellero.adept2.xml1.model.processmodel.PMMarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMUnmarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;
import de.bellero.adept2.xml1.util.UtilMarshaller;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.soap.SOAPBody;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Declares no instance fields of its own: every field below is static. All instances therefore
 * share the delegates, validation sets, iterator handlers and cached histories, and a request
 * finds its ProcessManager through getDelegate by simple service name rather than through instance
 * state.
 */
@WebServiceProvider
public class ProcessManagerWebService extends AbstractWebServiceProvider<ProcessManager> {

	/**
	 * Template for a JAX-WS runtime endpoint descriptor. The first String.format pass puts the
	 * simple service name into %1$s, which names the endpoint ProcessManager/<name>. The same pass
	 * turns %%s into a literal %s, so the result still holds one placeholder for the URL pattern,
	 * left for a later format call. For example, formatting with "Main" yields
	 * name="ProcessManager/Main" and url-pattern="%s". The service and port QNames use the
	 * namespace that getNamespaceURI returns.
	 */
	protected static final String				ENDPOINT_DECLARATION	= "<endpoints "
			+ "xmlns=\"http://java.sun.com/xml/ns/jax-ws/ri/runtime\" version=\"2.0\">"
			+ "<endpoint "
			+ "name=\"ProcessManager/%1$s\" "
			+ "implementation=\"de.bellero.adept2.xml1.core.processmanager.ProcessManagerWebService\" "
			+ "wsdl=\"WEB-INF/wsdl/core/processmanager/Service.wsdl\" "
			+ "service=\"{http://bellero.de/adept2/xml1/core/processmanager}ProcessManager\" "
			+ "port=\"{http://bellero.de/adept2/xml1/core/processmanager}ProcessManagerSOAPPort\" "
			+ "url-pattern=\"%%s\" /></endpoints>";

	/**
	 * Static, so every exported service name logs through this one logger, which getLogger hands
	 * to the base class.
	 */
	protected static final Logger				logger					= LoggerTools
			.getLogger(ProcessManagerWebService.class);

	/**
	 * Maps each exported simple service name to the ProcessManager that serves it. exportService
	 * puts entries, unregisterService removes them and getDelegate reads them. Exporting the same
	 * name twice replaces the earlier delegate.
	 */
	static final Map<String, ProcessManager>	delegates				= new HashMap<String, ProcessManager>();

	/**
	 * Names whose incoming requests are validated. getSchema hands out the shared schema for a
	 * request only when the name is in this set. exportService adds names and unregisterService
	 * removes them.
	 */
	static final Set<String>					valReqServices			= new HashSet<String>();
	/**
	 * Counterpart of the request set for outgoing responses. getSchema consults it when its
	 * response flag is true.
	 */
	static final Set<String>					valRespServices			= new HashSet<String>();

	/**
	 * Holds the RemoteIterators over UUID lists opened by tempMgrGetAllTemplateIDsIterator and
	 * tempMgrGetAllTemplateIDsIteratorKind. The uuidRemoteIterator operations reach them through
	 * the UUID that add returned. Null until init runs.
	 */
	static RemoteIteratorHandler<List<UUID>>			idIterators;
	/**
	 * Holds iterators over UUID pairs opened by instMgrGetAllInstanceIDsOfIterator. The
	 * uuidPairRemoteIterator operations serve them.
	 */
	static RemoteIteratorHandler<List<SerialisablePair<UUID, UUID>>>	idPairIterators;
	/**
	 * Holds template-reference iterators opened by tempMgrGetAllTemplateReferencesIterator. The
	 * templateReferenceRemoteIterator operations serve them.
	 */
	static RemoteIteratorHandler<List<TemplateReference>>				templateRefIterators;
	/**
	 * Holds instance-reference iterators opened by instMgrGetAllInstanceReferencesOfIterator. The
	 * instanceReferenceRemoteIterator operations serve them.
	 */
	static RemoteIteratorHandler<List<InstanceReference>>				instanceRefIterators;

	/**
	 * One schema shared by all exported names. The first export that asks for any validation loads
	 * it. An export without validation resets it to null, but only while no name validates
	 * anything. Declared volatile so a schema assigned during an export is visible to request
	 * threads calling getSchema.
	 */
	static volatile Schema														schema;

	/**
	 * Session factory taken from the init data. Every template, instance and history operation
	 * rebuilds the caller's session token from the first request element through it. exportService
	 * also draws its own token from it.
	 */
	static SessionFactory														sf;
	/**
	 * ProcessModelFactory looked up in init. PMUnmarshaller needs it to build Template and
	 * TemplateStatus objects from request XML.
	 */
	static ProcessModelFactory													pmf;
	/**
	 * Kept from init so that exportService can resolve the LogManager service for a delegate.
	 */
	static Registry																registry;
	/**
	 * Service URIs from init. exportService requests its session token for exactly these URIs.
	 */
	static URI[]																uris;

	/**
	 * Keyed by the ProcessManager object, not by service name, so two names exporting the same
	 * delegate share one entry. exportService fills it and every exHist operation reads it. get
	 * returns null for a delegate that never went through exportService.
	 */
	static final Map<ProcessManager, ExecutionHistory>							executionHistories	= new HashMap<ProcessManager, ExecutionHistory>();

	/**
	 * Initialises this web service provider. It requires the initialisation data
	 * to contain the default session factory instance.
	 * 
	 * @param initData
	 *          the initialisation data
	 * @throws ServiceNotKnownException
	 *           if there is no ProcessModelFactory service available in the
	 *           registry
	 */
	public static void init(WSProviderInitData initData) throws ServiceNotKnownException {
		// Every later step relies on the fields set here, so init must finish before
		// exportService, shutdown or any request. exportService calls sf.getSessionToken and
		// registry.getService, and a null field there fails with a NullPointerException.
		sf = initData.get();
		registry = initData.getRegistry();
		uris = initData.getServiceURIs();
		// If this lookup throws ServiceNotKnownException, the four iterator handlers below are
		// never assigned. shutdown and every iterator operation dereference those handler fields
		// directly.
		pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);

		// Created after the model factory lookup succeeds. The iterator-opening branches add to
		// these handlers, and the paging, flag, alive-time and drop branches read from them.
		idIterators = new RemoteIteratorHandler<List<UUID>>();
		idPairIterators = new RemoteIteratorHandler<List<SerialisablePair<UUID, UUID>>>();
		templateRefIterators = new RemoteIteratorHandler<List<TemplateReference>>();
		instanceRefIterators = new RemoteIteratorHandler<List<InstanceReference>>();
	}

	/**
	 * Fills only the service name into the endpoint template, so the returned text still contains
	 * %s for the URL pattern. For example, prepareExport("Main") returns a declaration whose
	 * endpoint is named ProcessManager/Main.
	 */
	public static String prepareExport(String simpleServiceName) {
		return String.format(ENDPOINT_DECLARATION, simpleServiceName);
	}

	/**
	 * Registers a delegate under a simple service name and must run after init. The steps run in
	 * order: map the name, load the schema if either flag is set, record the flags for the name,
	 * then resolve the delegate's execution log manager and cache its ExecutionHistory. An
	 * AbortServiceException from schema loading stops the export before the flags and the history
	 * are recorded.
	 */
	public static void exportService(String simpleServiceName, ProcessManager delegate, boolean validateRequests,
			boolean validateResponses) throws AbortServiceException {

		// Done before anything can fail. A name whose schema load aborts therefore still maps to
		// its delegate, while the flag and history steps are skipped.
		delegates.put(simpleServiceName, delegate);

		if (validateRequests || validateResponses) {
			// The schema is loaded once and reused by later exports. getSchema hands it only to
			// names recorded in the validation sets.
			if (schema == null) {
				try {
					schema = AbstractWebServiceProvider.getSchema(ProcessManagerWebService.class);
				} catch (SAXException saxe) {
					// The %s receives the simple service name, and the SAXException stays attached
					// as the cause.
					String msg = "Could not load the schema for exporting the process manager '%s' as web service. Aborting.";
					throw new AbortServiceException(String.format(msg, simpleServiceName), saxe);
				}
			}

			// A name may land in both sets. Flags only ever add a name here. For example, export
			// "A" with both flags true, then export "A" again with validateRequests false: "A" is
			// still in the request set. An export with both flags false also leaves earlier
			// entries in place.
			if (validateRequests) {
				valReqServices.add(simpleServiceName);
			}
			if (validateResponses) {
				valRespServices.add(simpleServiceName);
			}

		} else if (valReqServices.isEmpty() && valRespServices.isEmpty()) {
			// The shared schema is cleared only when no exported service validates.
			schema = null;
		}

		// Runs whether or not validation is on. The token is obtained for the service URIs from
		// init. The delegate then names its execution log manager by URIs, and the registry
		// resolves those URIs to a LogManager.
		SessionToken session = sf.getSessionToken(uris);
		URI[] execLogMgrURIs = delegate.getExecutionLogManager(session);
		LogManager execLogMgr = registry.getService(session, execLogMgrURIs, LogManager.class);
		// Cached per delegate so that the exHist operations need no registry lookup per request. A
		// second export of the same delegate replaces the entry.
		executionHistories.put(delegate, execLogMgr.getExecutionHistory());
	}

	/**
	 * Removes the name from the delegate map and both validation sets. Afterwards getDelegate
	 * returns null for that name and getSchema returns null in both directions. The shared schema
	 * and the delegate-keyed history cache are not touched here.
	 */
	public static void unregisterService(String simpleServiceName) {
		delegates.remove(simpleServiceName);
		valReqServices.remove(simpleServiceName);
		valRespServices.remove(simpleServiceName);
	}

	/**
	 * Shuts the four handlers down in turn. The fields are dereferenced directly, so init must
	 * have created them.
	 */
	public static void shutdown() {
		idIterators.shutdown();
		idPairIterators.shutdown();
		templateRefIterators.shutdown();
		instanceRefIterators.shutdown();
	}

	// -- the abstract methods from AbstractWebServiceProvider
	@Override
	protected ProcessManager getDelegate(String simpleServiceName) {
		// HashMap lookup: null for a name that was never exported or has been unregistered.
		return delegates.get(simpleServiceName);
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	// -- the actual methods from AbstractWebServiceProvider
	@Override
	protected String getServiceTypeName() {
		// Type name reported to the base class. It matches the ProcessManager prefix of the
		// endpoint name in the declaration template.
		return "ProcessManager";
	}

	@Override
	protected String getNamespaceURI() {
		// Equals the namespace of the service and port QNames in the endpoint declaration. The
		// history and iterator branches below pass other namespaces explicitly when they create
		// their response elements.
		return "http://bellero.de/adept2/xml1/core/processmanager";
	}

	/**
	 * Chooses the validation schema per call. The response flag selects which set to consult, and
	 * a name absent from that set gets null. For example, a name exported with validateRequests
	 * true and validateResponses false gets the shared schema for requests but null for responses.
	 */
	@Override
	protected Schema getSchema(String simpleServiceName, boolean response) {
		Schema ret = null;
		if ((response && valRespServices.contains(simpleServiceName))
				|| (!response && valReqServices.contains(simpleServiceName))) {
			ret = schema;
		}
		return ret;
	}

	/**
	 * Central dispatcher. operationName is compared against each branch in turn with equals.
	 * firstParam is the first parameter element, and each branch consumes parameters in the order
	 * shown, which must match the element order of the message. Caught exceptions become fault
	 * elements in respBody. An unknown operation, or a URI syntax failure while marshalling in
	 * exHistReadPreviousSteps, instead escapes as a WebServiceException.
	 */
	@Override
	protected void invokeMethod(ProcessManager delegate, String instanceName, String operationName,
			Element firstParam, SOAPBody respBody) {
		// Cursor over the parameter elements. Each nextElement call moves it to the following
		// sibling, so every read must be followed by an advance before the next parameter is read.
		Element params = firstParam;

		// Template manager operations. Like every delegated branch, this one reads the session
		// token first, then its arguments, calls the delegate and marshals the result into a
		// return element created in respBody.
		if ("tempMgrGetTemplate".equals(operationName)) {
			try {
				// The session token is the first parameter of every delegated operation. An
				// IOException or ClassNotFoundException anywhere in this try, from unmarshalling
				// or from the delegate call, ends in the basic fault below.
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID templateID = BasicUnmarshaller.unmarshalUUID(params);
				Template template;

				// invoke the correct implementation of the web service
				template = delegate.getTemplateManager().getTemplate(session, templateID);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				PMMarshaller.marshalTemplate(template, ret, ret);
			} catch (ClassNotFoundException cnfe) {
				// ClassNotFoundException is reported as an IOException that carries only its
				// message. The client therefore sees the same basic fault type as for an
				// IOException.
				IOException ioe = new IOException(cnfe.getMessage());
				// Fault elements for these two exception kinds are created in the basic namespace
				// and filled by the basic exception marshaller.
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("tempMgrGetTemplateReference".equals(operationName)) {
			// Same shape as tempMgrGetTemplate, but it fetches and marshals a TemplateReference
			// for the given template ID instead of the full Template.
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID templateID = BasicUnmarshaller.unmarshalUUID(params);
				TemplateReference ref;

				// invoke the correct implementation of the web service
				ref = delegate.getTemplateManager().getTemplateReference(session, templateID);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				PMMarshaller.marshalTemplateReference(ref, ret, ret);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("tempMgrGetTemplateKind".equals(operationName)) {
			// Reads one template ID and asks the template manager for its TemplateKind.
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID templateID = BasicUnmarshaller.unmarshalUUID(params);
				TemplateManager.TemplateKind kind;

				// invoke the correct implementation of the web service
				kind = delegate.getTemplateManager().getTemplateKind(session, templateID);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				// The enum value is written straight into the return element, without going
				// through a model marshaller.
				BasicMarshaller.marshalEnum(kind, ret);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("tempMgrGetAllTemplateReferences".equals(operationName)) {
			// Takes only the session token. The template manager returns every reference visible
			// to it as a collection.
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				Collection<TemplateReference> refs;

				// invoke the correct implementation of the web service
				refs = delegate.getTemplateManager().getAllTemplateReferences(session);

				// No return element is created for an empty collection, so the response carries
				// nothing for this operation. The history operations further down call
				// createEmptyResponse for their empty case instead.
				if (refs.size() > 0) {
					// create a return element in the respBody and pass it to the marshaller
					Element ret = createReturnElement(operationName, respBody);
					PMMarshaller.marshalTemplateReferenceList(refs, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("tempMgrGetAllTemplateReferencesIterator".equals(operationName)) {
			// Iterator form of the previous branch. It reads only the session token.
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				RemoteIterator<List<TemplateReference>> templRefs;

				// invoke the correct implementation of the web service
				templRefs = delegate.getTemplateManager().getAllTemplateReferencesIterator(session);
				// The references are not returned directly. The iterator is registered in
				// templateRefIterators and only its UUID goes back. The client then pages with
				// templateReferenceRemoteIteratorGetNext and related operations, and may release
				// it with templateReferenceRemoteIteratorDrop.
				UUID iteratorID = templateRefIterators.add(templRefs);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				BasicMarshaller.marshalUUID(iteratorID, ret);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("tempMgrGetAllTemplateIDs".equals(operationName)) {
			// Collection form returning plain template IDs instead of references.
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				Collection<UUID> ids;

				// invoke the correct implementation of the web service
				ids = delegate.getTemplateManager().getAllTemplateIDs(session);
				// As with the reference list, an empty ID collection produces no return element at
				// all.
				if (ids.size() > 0) {
					// create a return element in the respBody and pass it to the marshaller
					Element ret = createReturnElement(operationName, respBody);
					BasicMarshaller.marshalUUIDList(ids, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("tempMgrGetAllTemplateIDsKind".equals(operationName)) {
			// The second parameter restricts the IDs to one TemplateKind and selects the
			// two-argument getAllTemplateIDs overload.
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				TemplateManager.TemplateKind kind = PMgrUnmarshaller.unmarshalTemplateKind(params);
				Collection<UUID> ids;

				// invoke the correct implementation of the web service
				ids = delegate.getTemplateManager().getAllTemplateIDs(session, kind);
				if (ids.size() > 0) {
					// create a return element in the respBody and pass it to the marshaller
					Element ret = createReturnElement(operationName, respBody);
					BasicMarshaller.marshalUUIDList(ids, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("tempMgrGetAllTemplateIDsIterator".equals(operationName)) {
			// Opens an iterator over all template IDs instead of returning them at once.
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				RemoteIterator<List<UUID>> ids;

				// invoke the correct implementation of the web service
				ids = delegate.getTemplateManager().getAllTemplateIDsIterator(session);
				// Both ID-iterator branches register into idIterators. The uuidRemoteIterator
				// operations therefore serve iterators from either branch in the same way.
				UUID iteratorID = idIterators.add(ids);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				BasicMarshaller.marshalUUID(iteratorID, ret);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("tempMgrGetAllTemplateIDsIteratorKind".equals(operationName)) {
			// Kind-filtered variant of the iterator above. It reads the kind element after the
			// session token and calls the overload that takes the kind.
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				TemplateManager.TemplateKind kind = PMgrUnmarshaller.unmarshalTemplateKind(params);
				RemoteIterator<List<UUID>> ids;

				// invoke the correct implementation of the web service
				ids = delegate.getTemplateManager().getAllTemplateIDsIterator(session, kind);
				UUID iteratorID = idIterators.add(ids);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				BasicMarshaller.marshalUUID(iteratorID, ret);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("tempMgrStoreNewTemplate".equals(operationName)) {
			// Parameters follow in fixed order: session token, template, template status, then any
			// number of locale elements.
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				Template template = PMUnmarshaller.unmarshalTemplate(pmf, params);
				params = XMLHelperTools.nextElement(params);
				TemplateStatus status = PMUnmarshaller.unmarshalTemplateStatus(pmf, params, null);
				params = XMLHelperTools.nextElement(params);
				// locales stays null, not an empty array, when no locale element follows. Two
				// locale elements give an array of length 2 in request order. The loop stops at
				// the first element not tagged locale.
				Locale[] locales = null;
				List<Locale> localeList = new ArrayList<Locale>();
				while (XMLHelperTools.hasTagName(params, new String[] { "locale" })) {
					Locale preferredLocale = BasicUnmarshaller.unmarshalLocale(params);
					localeList.add(preferredLocale);
					params = XMLHelperTools.nextElement(params);
				}
				if (localeList.size() > 0) {
					locales = localeList.toArray(new Locale[localeList.size()]);
				}
				CheckReport report;

				// invoke the correct implementation of the web service
				report = delegate.getTemplateManager().storeNewTemplate(session, template, status, locales);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				// The CheckReport from the store call is marshalled back as returned, without
				// being inspected here.
				CMNMarshaller.marshalCheckReport(report, ret, ret);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("tempMgrStoreNewTemplates".equals(operationName)) {
			// Batch variant. The template and status arrays are each read from a single element,
			// followed by the same optional locale list as tempMgrStoreNewTemplate.
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				Template[] template = PMUnmarshaller.unmarshalTemplateArray(pmf, params);
				params = XMLHelperTools.nextElement(params);
				TemplateStatus[] status = PMUnmarshaller.unmarshalTemplateStatusArray(pmf, params);
				params = XMLHelperTools.nextElement(params);
				Locale[] locales = null;
				List<Locale> localeList = new ArrayList<Locale>();
				while (XMLHelperTools.hasTagName(params, new String[] { "locale" })) {
					Locale preferredLocale = BasicUnmarshaller.unmarshalLocale(params);
					localeList.add(preferredLocale);
					params = XMLHelperTools.nextElement(params);
				}
				if (localeList.size() > 0) {
					locales = localeList.toArray(new Locale[localeList.size()]);
				}
				CheckReport report;

				// invoke the correct implementation of the web service
				report = delegate.getTemplateManager().storeNewTemplates(session, template, status, locales);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				CMNMarshaller.marshalCheckReport(report, ret, ret);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("tempMgrGetTemplateStatus".equals(operationName)) {
			// Reads one template ID and marshals the TemplateStatus the template manager returns
			// for it.
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID templateID = BasicUnmarshaller.unmarshalUUID(params);
				TemplateStatus status;

				// invoke the correct implementation of the web service
				status = delegate.getTemplateManager().getTemplateStatus(session, templateID);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				PMMarshaller.marshalTemplateStatus(status, ret, ret);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("tempMgrGetAndLockTemplateStatus".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID templateID = BasicUnmarshaller.unmarshalUUID(params);
				TemplateStatus status;
				// The nested try limits LockException handling to the delegate call and
				// marshalling. A LockException becomes a fault in the util namespace, filled by
				// the lock marshaller. IOException and ClassNotFoundException still reach the
				// outer basic-fault handlers.
				try {

					// invoke the correct implementation of the web service
					status = delegate.getTemplateManager().getAndLockTemplateStatus(session, templateID);

					// create a return element in the respBody and pass it to the marshaller
					Element ret = createReturnElement(operationName, respBody);
					PMMarshaller.marshalTemplateStatus(status, ret, ret);
				} catch (LockException le) {
					Element ret = logAndCreateFaultElement(le, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, respBody);
					UtilMarshaller.marshalLockException(le, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("tempMgrSetTemplateStatus".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				// No template ID element is read here: setTemplateStatus receives only the session
				// token and the unmarshalled status.
				TemplateStatus status = PMUnmarshaller.unmarshalTemplateStatus(pmf, params, null);
				// On success nothing is written to respBody. A LockException yields a
				// util-namespace fault, and an InvalidTemplateStateException yields a
				// process-model-namespace fault, each with its own marshaller.
				try {

					// invoke the correct implementation of the web service
					delegate.getTemplateManager().setTemplateStatus(session, status);

					// no return
				} catch (LockException le) {
					Element ret = logAndCreateFaultElement(le, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, respBody);
					UtilMarshaller.marshalLockException(le, ret, ret);
				} catch (InvalidTemplateStateException iste) {
					Element ret = logAndCreateFaultElement(iste, instanceName,
							"http://bellero.de/adept2/xml1/model/processmodel", operationName, respBody);
					PMMarshaller.marshalInvalidTemplateStateException(iste, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("tempMgrUnlockTemplateStatus".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID templateID = BasicUnmarshaller.unmarshalUUID(params);
				// Success writes nothing to respBody. A LockException from the delegate becomes a
				// util-namespace fault.
				try {

					// invoke the correct implementation of the web service
					delegate.getTemplateManager().unlockTemplateStatus(session, templateID);

					// no return
				} catch (LockException le) {
					Element ret = logAndCreateFaultElement(le, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, respBody);
					UtilMarshaller.marshalLockException(le, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("instMgrGetLogicalInstanceID".equals(operationName)) {
			// Instance manager operations start here. The parameter is a log ID, and the delegate
			// maps it to the instance ID that is marshalled back.
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID logID = BasicUnmarshaller.unmarshalUUID(params);
				UUID instanceID;

				// invoke the correct implementation of the web service
				instanceID = delegate.getInstanceManager().getLogicalInstanceID(session, logID);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				BasicMarshaller.marshalUUID(instanceID, ret);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("instMgrGetInstance".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID instanceID = BasicUnmarshaller.unmarshalUUID(params);
				params = XMLHelperTools.nextElement(params);
				// includeTemplate is not passed to the delegate. It is only handed to
				// marshalInstance after the instance has been fetched.
				boolean includeTemplate = BasicUnmarshaller.unmarshalBoolean(params);
				Instance instance;

				// invoke the correct implementation of the web service
				instance = delegate.getInstanceManager().getInstance(session, instanceID);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				PMMarshaller.marshalInstance(instance, ret, ret, includeTemplate);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("instMgrGetInstanceReference".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID instanceID = BasicUnmarshaller.unmarshalUUID(params);
				// Reads one instance ID and returns the InstanceReference the instance manager
				// gives for it.
				InstanceReference ref;

				// invoke the correct implementation of the web service
				ref = delegate.getInstanceManager().getInstanceReference(session, instanceID);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				PMMarshaller.marshalInstanceReference(ref, ret, ret);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("instMgrGetAllInstanceReferencesOf".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				List<UUID> templateIds = BasicUnmarshaller.unmarshalUUIDList(params);
				// The UUID list is copied into an array for findInstanceRefsOf. An empty list
				// gives a zero-length array.
				UUID[] idArray = templateIds.toArray(new UUID[templateIds.size()]);
				params = XMLHelperTools.nextElement(params);
				boolean recursively = BasicUnmarshaller.unmarshalBoolean(params);
				Map<UUID, Set<InstanceReference>> refs;

				// invoke the correct implementation of the web service
				refs = delegate.getInstanceManager().findInstanceRefsOf(session, idArray, recursively, null, null);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				PMMarshaller.marshalUUIDInstanceReferenceListMap(refs, ret, ret);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("instMgrGetAllInstanceReferencesOfIterator".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				List<UUID> templateIds = BasicUnmarshaller.unmarshalUUIDList(params);
				UUID[] idArray = templateIds.toArray(new UUID[templateIds.size()]);
				params = XMLHelperTools.nextElement(params);
				boolean recursively = BasicUnmarshaller.unmarshalBoolean(params);
				RemoteIterator<List<InstanceReference>> instRefs;

				// invoke the correct implementation of the web service
				instRefs = delegate.getInstanceManager().findInstanceRefsOfIterator(session, idArray, recursively,
						null, null);
				// Iterator form of the previous branch, with the same arguments. The
				// instance-reference iterator is registered and only its UUID is returned.
				UUID iteratorID = instanceRefIterators.add(instRefs);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				BasicMarshaller.marshalUUID(iteratorID, ret);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("instMgrGetAllInstanceIDsOf".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				List<UUID> templateIds = BasicUnmarshaller.unmarshalUUIDList(params);
				UUID[] idArray = templateIds.toArray(new UUID[templateIds.size()]);
				params = XMLHelperTools.nextElement(params);
				boolean recursively = BasicUnmarshaller.unmarshalBoolean(params);
				// The UUID-to-set map from the delegate is marshalled with the generic UUID list
				// map marshaller, again without an emptiness check.
				Map<UUID, Set<UUID>> ids;

				// invoke the correct implementation of the web service
				ids = delegate.getInstanceManager().getAllInstanceIDsOf(session, idArray, recursively);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				BasicMarshaller.marshalUUIDListMap(ids, ret, ret);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("instMgrGetAllInstanceIDsOfIterator".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				List<UUID> templateIds = BasicUnmarshaller.unmarshalUUIDList(params);
				UUID[] idArray = templateIds.toArray(new UUID[templateIds.size()]);
				params = XMLHelperTools.nextElement(params);
				boolean recursively = BasicUnmarshaller.unmarshalBoolean(params);
				RemoteIterator<List<SerialisablePair<UUID, UUID>>> ids;

				// invoke the correct implementation of the web service
				ids = delegate.getInstanceManager().getAllInstanceIDsOfIterator(session, idArray, recursively);
				// This delegate call yields pairs of UUIDs, so the iterator goes into
				// idPairIterators rather than idIterators.
				UUID iteratorID = idPairIterators.add(ids);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				BasicMarshaller.marshalUUID(iteratorID, ret);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("instMgrGetInstanceStatus".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID instanceID = BasicUnmarshaller.unmarshalUUID(params);
				// Reads one instance ID and marshals the InstanceStatus returned for it.
				InstanceStatus status;

				// invoke the correct implementation of the web service
				status = delegate.getInstanceManager().getInstanceStatus(session, instanceID);

				// create a return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement(operationName, respBody);
				PMMarshaller.marshalInstanceStatus(status, ret, ret);
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("getExecutionLogManager".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				// The same delegate method that exportService calls to locate the log manager, but
				// here the URIs go to the client. An empty array produces no return element.
				URI[] uri = delegate.getExecutionLogManager(session);

				if (uri.length > 0) {
					// create a return element in the respBody and pass it to the marshaller
					Element ret = createReturnElement(operationName, respBody);
					BasicMarshaller.marshalURIArray(uri, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("exHistReadInstanceHistory".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID logID = BasicUnmarshaller.unmarshalUUID(params);
				params = XMLHelperTools.nextElement(params);
				// Defaults used when an optional element is absent: start entry 0, newerEntries
				// true, at most 100 entries, sortAscending false and no preferred locales.
				long startEntryID = 0L;
				boolean newerEntries = true;
				int maxEntries = 100;
				boolean sortAscending = false;
				Locale[] preferredLocales = new Locale[0];
				List<Locale> preferredLocalesList = new ArrayList<Locale>();
				// Each optional element is tested only at the current cursor position, so they
				// must appear in this order. If a request sends maxEntries before newerEntries,
				// maxEntries is read, the sortAscending and locale checks both fail on
				// newerEntries, and that element stays unread while newerEntries keeps its default
				// true.
				if (XMLHelperTools.hasTagName(params, new String[] { "startEntryID" })) {
					startEntryID = BasicUnmarshaller.unmarshalLong(params);
					params = XMLHelperTools.nextElement(params);
				}
				if (XMLHelperTools.hasTagName(params, new String[] { "newerEntries" })) {
					newerEntries = BasicUnmarshaller.unmarshalBoolean(params);
					params = XMLHelperTools.nextElement(params);
				}
				if (XMLHelperTools.hasTagName(params, new String[] { "maxEntries" })) {
					maxEntries = BasicUnmarshaller.unmarshalInteger(params);
					params = XMLHelperTools.nextElement(params);
				}
				if (XMLHelperTools.hasTagName(params, new String[] { "sortAscending" })) {
					sortAscending = BasicUnmarshaller.unmarshalBoolean(params);
					params = XMLHelperTools.nextElement(params);
				}
				// Zero or more preferredLocales elements. Unlike tempMgrStoreNewTemplate, the
				// absent case passes an empty array rather than null.
				while (XMLHelperTools.hasTagName(params, new String[] { "preferredLocales" })) {
					Locale preferredLocale = BasicUnmarshaller.unmarshalLocale(params);
					preferredLocalesList.add(preferredLocale);
					params = XMLHelperTools.nextElement(params);
				}
				if (preferredLocalesList.size() > 0) {
					preferredLocales = preferredLocalesList.toArray(new Locale[preferredLocalesList.size()]);
				}
				// The history comes from the cache filled by exportService and is looked up by
				// delegate object. This branch does not consult the registry.
				ExecutionHistory execHist = executionHistories.get(delegate);
				// A DataSourceException from the history read becomes a util-namespace fault.
				// IOException and ClassNotFoundException from parsing still go to the outer basic
				// fault.
				try {
					List<ExecutionHistoryEntry> history = execHist.readInstanceHistory(session, logID, startEntryID,
							newerEntries, maxEntries, sortAscending, preferredLocales);
					// Both the return element and the empty response are created in the log
					// manager namespace, through the overloads that take a namespace.
					if (history.size() > 0) {
						// create a return element in the respBody and pass it to the marshaller
						Element ret = createReturnElement("http://bellero.de/adept2/xml1/core/logmanager/logs",
								operationName, respBody);
						EHMarshaller.marshalExecutionHistory(history, ret, ret);
					} else {
						// create an empty response
						createEmptyResponse("http://bellero.de/adept2/xml1/core/logmanager/logs", operationName,
								respBody);
					}
				} catch (DataSourceException dse) {
					Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, respBody);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("exHistReadHistoryFiltered".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				// The filter arrives as a pair of a String and a Serializable array.
				// formatCondition below combines the two into the condition string that
				// readHistory takes.
				Pair<String, Serializable[]> filter = EHUnmarshaller.unmarshalExecutionLogFilterDisjunction(params);
				params = XMLHelperTools.nextElement(params);
				long startEntry = 0L;
				boolean newerEntries = true;
				// Defaults differ from exHistReadInstanceHistory: maxEntries is 0 and
				// sortAscending is true. startEntry 0 and newerEntries true are the same.
				int maxEntries = 0;
				boolean sortAscending = true;
				Locale[] preferredLocales = new Locale[0];
				List<Locale> preferredLocalesList = new ArrayList<Locale>();
				if (XMLHelperTools.hasTagName(params, new String[] { "startEntryID" })) {
					startEntry = BasicUnmarshaller.unmarshalLong(params);
					params = XMLHelperTools.nextElement(params);
				}
				if (XMLHelperTools.hasTagName(params, new String[] { "newerEntries" })) {
					newerEntries = BasicUnmarshaller.unmarshalBoolean(params);
					params = XMLHelperTools.nextElement(params);
				}
				if (XMLHelperTools.hasTagName(params, new String[] { "maxEntries" })) {
					maxEntries = BasicUnmarshaller.unmarshalInteger(params);
					params = XMLHelperTools.nextElement(params);
				}
				if (XMLHelperTools.hasTagName(params, new String[] { "sortAscending" })) {
					sortAscending = BasicUnmarshaller.unmarshalBoolean(params);
					params = XMLHelperTools.nextElement(params);
				}
				while (XMLHelperTools.hasTagName(params, new String[] { "preferredLocales" })) {
					Locale preferredLocale = BasicUnmarshaller.unmarshalLocale(params);
					preferredLocalesList.add(preferredLocale);
					params = XMLHelperTools.nextElement(params);
				}
				if (preferredLocalesList.size() > 0) {
					preferredLocales = preferredLocalesList.toArray(new Locale[preferredLocalesList.size()]);
				}
				ExecutionHistory execHist = executionHistories.get(delegate);
				try {
					// formatCondition and readHistory run inside the same try, so a
					// DataSourceException from either produces the util fault.
					String formatCondition = execHist.formatCondition(session, filter.getFirst(), filter.getSecond());
					List<ExecutionHistoryEntry> history = execHist.readHistory(session, formatCondition, startEntry,
							newerEntries, maxEntries, sortAscending, preferredLocales);
					if (history.size() > 0) {
						// create a return element in the respBody and pass it to the marshaller
						Element ret = createReturnElement("http://bellero.de/adept2/xml1/core/logmanager/logs",
								operationName, respBody);
						EHMarshaller.marshalExecutionHistory(history, ret, ret);
					} else {
						// create an empty response
						createEmptyResponse("http://bellero.de/adept2/xml1/core/logmanager/logs", operationName,
								respBody);
					}
				} catch (DataSourceException dse) {
					Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, respBody);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("exHistCountInstanceHistoryEntries".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID logID = BasicUnmarshaller.unmarshalUUID(params);
				ExecutionHistory execHist = executionHistories.get(delegate);
				try {
					// The count is always returned, including 0. There is no empty-response path
					// in this branch.
					long count = execHist.countInstanceHistoryEntries(session, logID);

					// create a return element in the respBody and pass it to the marshaller
					Element ret = createReturnElement("http://bellero.de/adept2/xml1/core/logmanager/logs",
							operationName, respBody);
					BasicMarshaller.marshalLong(count, ret);
				} catch (DataSourceException dse) {
					Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, respBody);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("exHistReadPreviousSteps".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID logID = BasicUnmarshaller.unmarshalUUID(params);
				params = XMLHelperTools.nextElement(params);
				// Node ID and iteration are two int parameters after the log ID, read in that
				// order.
				int nodeID = BasicUnmarshaller.unmarshalInteger(params);
				params = XMLHelperTools.nextElement(params);
				int iteration = BasicUnmarshaller.unmarshalInteger(params);
				ExecutionHistory execHist = executionHistories.get(delegate);
				try {
					LogEntrySet history = execHist.readPreviousSteps(session, logID, nodeID, iteration);
					// A null set and a set with zero entries both lead to the empty response.
					if (null != history && history.getEntryCount() > 0) {
						// create a return element in the respBody and pass it to the marshaller
						Element ret = createReturnElement("http://bellero.de/adept2/xml1/core/logmanager/logs",
								operationName, respBody);
						try {
							// This marshaller can throw URISyntaxException. It is not reported as
							// a fault element but rethrown as a WebServiceException that leaves
							// invokeMethod.
							EHMarshaller.marshalExecutionHistory(history, ret, ret);
						} catch (URISyntaxException urise) {
							// The %,d conversions group digits in the default locale, so node
							// 12345 appears as 12,345 in an English locale. %s takes the log ID.
							String msg = "Cannot marshal the execution history for "
									+ "reading the previous steps of node %,d, iteration %,d "
									+ "from instance with log ID '%s'. Please check the "
									+ "execution history on the server!";
							throw new WebServiceException(String.format(msg, nodeID, iteration, logID), urise);
						}
					} else {
						// create an empty response
						createEmptyResponse("http://bellero.de/adept2/xml1/core/logmanager/logs", operationName,
								respBody);
					}
				} catch (DataSourceException dse) {
					Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, respBody);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("exHistReadCompletedStepsTime".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				// agentId is a long. After it come a run of orgPositionID elements, then from, to,
				// maxEntries and sortAscending, all required, then optional locales.
				long agentId = BasicUnmarshaller.unmarshalLong(params);
				params = XMLHelperTools.nextElement(params);
				List<Long> orgPosId = new ArrayList<Long>();
				// The do-while reads the element after agentId as a long without checking its tag,
				// so at least one org position is always consumed. It continues while the next
				// element is tagged orgPositionID. With two such elements the list holds both
				// values, and the cursor stops on the from element.
				do {
					orgPosId.add(BasicUnmarshaller.unmarshalLong(params));
					params = XMLHelperTools.nextElement(params);
				} while (XMLHelperTools.hasTagName(params, new String[] { "orgPositionID" }));
				long from = BasicUnmarshaller.unmarshalLong(params);
				params = XMLHelperTools.nextElement(params);
				long to = BasicUnmarshaller.unmarshalLong(params);
				params = XMLHelperTools.nextElement(params);
				int maxEntries = BasicUnmarshaller.unmarshalInteger(params);
				params = XMLHelperTools.nextElement(params);
				boolean sortAscending = BasicUnmarshaller.unmarshalBoolean(params);
				params = XMLHelperTools.nextElement(params);
				Locale[] preferredLocales = new Locale[0];
				List<Locale> preferredLocalesList = new ArrayList<Locale>();
				while (XMLHelperTools.hasTagName(params, new String[] { "preferredLocales" })) {
					Locale preferredLocale = BasicUnmarshaller.unmarshalLocale(params);
					preferredLocalesList.add(preferredLocale);
					params = XMLHelperTools.nextElement(params);
				}
				if (preferredLocalesList.size() > 0) {
					preferredLocales = preferredLocalesList.toArray(new Locale[preferredLocalesList.size()]);
				}
				ExecutionHistory execHist = executionHistories.get(delegate);
				// Time-range overload of readCompletedSteps, taking from and to. A null or empty
				// result leads to the empty response.
				List<WorkHistoryEntry> history = execHist.readCompletedSteps(session, agentId, orgPosId, from, to,
						maxEntries, sortAscending, preferredLocales);
				if (null != history && 0 < history.size()) {
					// create a return element in the respBody and pass it to the marshaller
					Element ret = createReturnElement("http://bellero.de/adept2/xml1/core/logmanager/logs",
							operationName, respBody);
					EHMarshaller.marshalWorkHistory(history, ret, ret);
				} else {
					// create an empty response
					createEmptyResponse("http://bellero.de/adept2/xml1/core/logmanager/logs", operationName,
							respBody);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("exHistReadCompletedStepsEntries".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				long agentId = BasicUnmarshaller.unmarshalLong(params);
				params = XMLHelperTools.nextElement(params);
				List<Long> orgPosId = new ArrayList<Long>();
				do {
					orgPosId.add(BasicUnmarshaller.unmarshalLong(params));
					params = XMLHelperTools.nextElement(params);
				} while (XMLHelperTools.hasTagName(params, new String[] { "orgPositionID" }));
				// Entry-range counterpart of the previous branch, with the same agent and org
				// position parsing. startEntryId, newerEntries, maxEntries and sortAscending are
				// all required here, unlike the optional ones in exHistReadInstanceHistory.
				long startEntryId = BasicUnmarshaller.unmarshalLong(params);
				params = XMLHelperTools.nextElement(params);
				boolean newerEntries = BasicUnmarshaller.unmarshalBoolean(params);
				params = XMLHelperTools.nextElement(params);
				int maxEntries = BasicUnmarshaller.unmarshalInteger(params);
				params = XMLHelperTools.nextElement(params);
				boolean sortAscending = BasicUnmarshaller.unmarshalBoolean(params);
				params = XMLHelperTools.nextElement(params);
				Locale[] preferredLocales = new Locale[0];
				List<Locale> preferredLocalesList = new ArrayList<Locale>();
				while (XMLHelperTools.hasTagName(params, new String[] { "preferredLocales" })) {
					Locale preferredLocale = BasicUnmarshaller.unmarshalLocale(params);
					preferredLocalesList.add(preferredLocale);
					params = XMLHelperTools.nextElement(params);
				}
				if (preferredLocalesList.size() > 0) {
					preferredLocales = preferredLocalesList.toArray(new Locale[preferredLocalesList.size()]);
				}
				ExecutionHistory execHist = executionHistories.get(delegate);
				// Overload selected by the long start entry and the boolean direction instead of a
				// time range. Null and empty results are treated alike.
				List<WorkHistoryEntry> history = execHist.readCompletedSteps(session, agentId, orgPosId, startEntryId,
						newerEntries, maxEntries, sortAscending, preferredLocales);
				if (null != history && 0 < history.size()) {
					// create a return element in the respBody and pass it to the marshaller
					Element ret = createReturnElement("http://bellero.de/adept2/xml1/core/logmanager/logs",
							operationName, respBody);
					EHMarshaller.marshalWorkHistory(history, ret, ret);
				} else {
					// create an empty response
					createEmptyResponse("http://bellero.de/adept2/xml1/core/logmanager/logs", operationName,
							respBody);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("exHistReadInstanceErrorInformation".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID logID = BasicUnmarshaller.unmarshalUUID(params);
				ExecutionHistory execHist = executionHistories.get(delegate);
				try {
					// A null entry means there is no error information, and it yields the empty
					// response.
					LogEntry error = execHist.readInstanceErrorInformation(session, logID);
					if (error != null) {
						// create a return element in the respBody and pass it to the marshaller
						Element ret = createReturnElement("http://bellero.de/adept2/xml1/core/logmanager/logs",
								operationName, respBody);
						EHMarshaller.marshalError(error, ret, ret);
					} else {
						// create an empty response
						createEmptyResponse("http://bellero.de/adept2/xml1/core/logmanager/logs", operationName,
								respBody);
					}
				} catch (DataSourceException dse) {
					Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, respBody);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("exHistReadNodeErrorInformation".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID logId = BasicUnmarshaller.unmarshalUUID(params);
				params = XMLHelperTools.nextElement(params);
				int nodeId = BasicUnmarshaller.unmarshalInteger(params);
				params = XMLHelperTools.nextElement(params);
				int iteration = BasicUnmarshaller.unmarshalInteger(params);
				ExecutionHistory execHist = executionHistories.get(delegate);
				try {
					// Per-node variant: log ID, node ID and iteration select one error entry. Null
					// again gives the empty response.
					LogEntry error = execHist.readNodeErrorInformation(session, logId, nodeId, iteration);
					if (error != null) {
						// create a return element in the respBody and pass it to the marshaller
						Element ret = createReturnElement("http://bellero.de/adept2/xml1/core/logmanager/logs",
								operationName, respBody);
						EHMarshaller.marshalError(error, ret, ret);
					} else {
						// create an empty response
						createEmptyResponse("http://bellero.de/adept2/xml1/core/logmanager/logs", operationName,
								respBody);
					}
				} catch (DataSourceException dse) {
					Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, respBody);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("exHistReadAllNodeErrorInformation".equals(operationName)) {
			try {
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
				params = XMLHelperTools.nextElement(params);
				UUID logId = BasicUnmarshaller.unmarshalUUID(params);
				params = XMLHelperTools.nextElement(params);
				int nodeId = BasicUnmarshaller.unmarshalInteger(params);
				params = XMLHelperTools.nextElement(params);
				int iteration = BasicUnmarshaller.unmarshalInteger(params);
				ExecutionHistory execHist = executionHistories.get(delegate);
				try {
					// Returns all error entries for the node iteration as a list. A null or empty
					// set gives the empty response.
					LogEntrySet errors = execHist.readAllNodeErrorInformation(session, logId, nodeId, iteration);
					if (null != errors && 0 < errors.getEntryCount()) {
						// create a return element in the respBody and pass it to the marshaller
						Element ret = createReturnElement("http://bellero.de/adept2/xml1/core/logmanager/logs",
								operationName, respBody);
						EHMarshaller.marshalErrorList(errors, ret, ret);
					} else {
						// create an empty response
						createEmptyResponse("http://bellero.de/adept2/xml1/core/logmanager/logs", operationName,
								respBody);
					}
				} catch (DataSourceException dse) {
					Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
							operationName, respBody);
					UtilMarshaller.marshalDataSourceException(dse, ret, ret);
				}
			} catch (ClassNotFoundException cnfe) {
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			} catch (IOException e) {
				Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
						operationName, respBody);
				BasicMarshaller.marshalBasicException(e, ret, ret);
			}

		} else if ("uuidRemoteIteratorGetNext".equals(operationName)) {
			// Iterator operations carry no session token. The first element is the iterator ID
			// returned by the opening operation, followed by the number of items to fetch. Parsing
			// happens outside the try, which covers only the handler call and marshalling.
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			int count = BasicUnmarshaller.unmarshalInteger(params);

			try {
				// invoke the correct implementation of the web service
				Collection<UUID> next = idIterators.getNext(iteratorID, count);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				// Results go out in the common collection namespace. A DataSourceException becomes
				// a util fault, and a DataConsistencyException becomes a common-namespace fault.
				BasicMarshaller.marshalUUIDList(next, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("uuidRemoteIteratorGetNextFrom".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			int count = BasicUnmarshaller.unmarshalInteger(params);
			params = XMLHelperTools.nextElement(params);
			// count is read before start, and both are passed to getNext in that order, so
			// swapping the two elements in a request swaps their meaning.
			int start = BasicUnmarshaller.unmarshalInteger(params);

			try {
				// invoke the correct implementation of the web service
				Collection<UUID> next = idIterators.getNext(iteratorID, count, start);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalUUIDList(next, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("uuidRemoteIteratorGetPrevious".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			// Same parameters as GetNext, but the handler's getPrevious is called instead.
			int count = BasicUnmarshaller.unmarshalInteger(params);

			try {
				// invoke the correct implementation of the web service
				Collection<UUID> prev = idIterators.getPrevious(iteratorID, count);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalUUIDList(prev, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("uuidRemoteIteratorGetAll".equals(operationName)) {
			// Only the iterator ID is read. getAll returns a collection that is marshalled in one
			// response.
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				Collection<UUID> all = idIterators.getAll(iteratorID);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalUUIDList(all, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("uuidRemoteIteratorIsSnapshot".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				boolean isSnapshot = idIterators.isSnapshot(iteratorID);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalBoolean(isSnapshot, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else if ("uuidRemoteIteratorIsForwardOnly".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				boolean isForwardOnly = idIterators.isForwardOnly(iteratorID);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				// Same pattern as the snapshot flag, asking the handler whether the iterator is
				// forward-only.
				BasicMarshaller.marshalBoolean(isForwardOnly, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else if ("uuidRemoteIteratorGetRemainingAliveTime".equals(operationName)) {
			// This branch has no catch clauses. The long the handler returns is marshalled
			// directly.
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			// invoke the correct implementation of the web service
			long remAliveTime = idIterators.getRemainingAliveTime(iteratorID);

			// create an return element in the respBody and pass it to the marshaller
			Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName,
					respBody);
			BasicMarshaller.marshalLong(remAliveTime, ret);

		} else if ("uuidRemoteIteratorKeepAlive".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			// aliveTime is a long read after the ID. keepAlive returns a remaining alive time, and
			// that value goes back to the client, not the requested one.
			long aliveTime = BasicUnmarshaller.unmarshalLong(params);

			try {
				// invoke the correct implementation of the web service
				long remAliveTime = idIterators.keepAlive(iteratorID, aliveTime);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalLong(remAliveTime, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else if ("uuidRemoteIteratorDrop".equals(operationName)) {
			// drop answers with an empty response in the collection namespace, so the client gets
			// an acknowledgement without content.
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				idIterators.drop(iteratorID);

				// void return
				createEmptyResponse("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else if ("uuidPairRemoteIteratorGetNext".equals(operationName)) {
			// The UUID-pair iterator branches mirror the uuidRemoteIterator ones, with
			// idPairIterators in place of idIterators and the pair list marshaller for results.
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			int count = BasicUnmarshaller.unmarshalInteger(params);

			try {
				// invoke the correct implementation of the web service
				Collection<SerialisablePair<UUID, UUID>> next = idPairIterators.getNext(iteratorID, count);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalUUIDPairList(next, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("uuidPairRemoteIteratorGetNextFrom".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			int count = BasicUnmarshaller.unmarshalInteger(params);
			params = XMLHelperTools.nextElement(params);
			// As with the single-UUID form, count precedes start in both the request and the
			// getNext call.
			int start = BasicUnmarshaller.unmarshalInteger(params);

			try {
				// invoke the correct implementation of the web service
				Collection<SerialisablePair<UUID, UUID>> next = idPairIterators.getNext(iteratorID, count, start);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalUUIDPairList(next, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("uuidPairRemoteIteratorGetPrevious".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			int count = BasicUnmarshaller.unmarshalInteger(params);

			try {
				// invoke the correct implementation of the web service
				Collection<SerialisablePair<UUID, UUID>> prev = idPairIterators.getPrevious(iteratorID, count);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalUUIDPairList(prev, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("uuidPairRemoteIteratorGetAll".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				Collection<SerialisablePair<UUID, UUID>> all = idPairIterators.getAll(iteratorID);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalUUIDPairList(all, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("uuidPairRemoteIteratorIsSnapshot".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				boolean isSnapshot = idPairIterators.isSnapshot(iteratorID);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalBoolean(isSnapshot, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else if ("uuidPairRemoteIteratorIsForwardOnly".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				boolean isForwardOnly = idPairIterators.isForwardOnly(iteratorID);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalBoolean(isForwardOnly, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else if ("uuidPairRemoteIteratorGetRemainingAliveTime".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			// invoke the correct implementation of the web service
			long remAliveTime = idPairIterators.getRemainingAliveTime(iteratorID);

			// create an return element in the respBody and pass it to the marshaller
			Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName,
					respBody);
			BasicMarshaller.marshalLong(remAliveTime, ret);

		} else if ("uuidPairRemoteIteratorKeepAlive".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			long aliveTime = BasicUnmarshaller.unmarshalLong(params);

			try {
				// invoke the correct implementation of the web service
				long remAliveTime = idPairIterators.keepAlive(iteratorID, aliveTime);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalLong(remAliveTime, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else if ("uuidPairRemoteIteratorDrop".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				idPairIterators.drop(iteratorID);

				// void return
				createEmptyResponse("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else if ("templateReferenceRemoteIteratorGetNext".equals(operationName)) {
			// Template-reference list results are created in the process model namespace. The
			// flag, alive-time and drop branches for the same iterators use the collection
			// namespace.
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			int count = BasicUnmarshaller.unmarshalInteger(params);

			try {
				// invoke the correct implementation of the web service
				Collection<TemplateReference> next = templateRefIterators.getNext(iteratorID, count);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/processmodel", operationName,
						respBody);
				PMMarshaller.marshalTemplateReferenceList(next, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("templateReferenceRemoteIteratorGetNextFrom".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			int count = BasicUnmarshaller.unmarshalInteger(params);
			params = XMLHelperTools.nextElement(params);
			int start = BasicUnmarshaller.unmarshalInteger(params);

			try {
				// invoke the correct implementation of the web service
				Collection<TemplateReference> next = templateRefIterators.getNext(iteratorID, count, start);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/processmodel", operationName,
						respBody);
				PMMarshaller.marshalTemplateReferenceList(next, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("templateReferenceRemoteIteratorGetPrevious".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			int count = BasicUnmarshaller.unmarshalInteger(params);

			try {
				// invoke the correct implementation of the web service
				Collection<TemplateReference> prev = templateRefIterators.getPrevious(iteratorID, count);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/processmodel", operationName,
						respBody);
				PMMarshaller.marshalTemplateReferenceList(prev, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("templateReferenceRemoteIteratorGetAll".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				Collection<TemplateReference> all = templateRefIterators.getAll(iteratorID);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/processmodel", operationName,
						respBody);
				PMMarshaller.marshalTemplateReferenceList(all, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("templateReferenceRemoteIteratorIsSnapshot".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				boolean isSnapshot = templateRefIterators.isSnapshot(iteratorID);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalBoolean(isSnapshot, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else if ("templateReferenceRemoteIteratorIsForwardOnly".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				boolean isForwardOnly = templateRefIterators.isForwardOnly(iteratorID);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalBoolean(isForwardOnly, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else if ("templateReferenceRemoteIteratorGetRemainingAliveTime".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			// invoke the correct implementation of the web service
			long remAliveTime = templateRefIterators.getRemainingAliveTime(iteratorID);

			// create an return element in the respBody and pass it to the marshaller
			Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName,
					respBody);
			BasicMarshaller.marshalLong(remAliveTime, ret);

		} else if ("templateReferenceRemoteIteratorKeepAlive".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			long aliveTime = BasicUnmarshaller.unmarshalLong(params);

			try {
				// invoke the correct implementation of the web service
				long remAliveTime = templateRefIterators.keepAlive(iteratorID, aliveTime);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalLong(remAliveTime, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else if ("templateReferenceRemoteIteratorDrop".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				templateRefIterators.drop(iteratorID);

				// void return
				createEmptyResponse("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else if ("instanceReferenceRemoteIteratorGetNext".equals(operationName)) {
			// Instance-reference iterator branches follow the template-reference pattern: list
			// results in the process model namespace, the other results in the collection
			// namespace.
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			int count = BasicUnmarshaller.unmarshalInteger(params);

			try {
				// invoke the correct implementation of the web service
				Collection<InstanceReference> next = instanceRefIterators.getNext(iteratorID, count);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/processmodel", operationName,
						respBody);
				PMMarshaller.marshalInstanceReferenceList(next, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("instanceReferenceRemoteIteratorGetNextFrom".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			int count = BasicUnmarshaller.unmarshalInteger(params);
			params = XMLHelperTools.nextElement(params);
			int start = BasicUnmarshaller.unmarshalInteger(params);

			try {
				// invoke the correct implementation of the web service
				Collection<InstanceReference> next = instanceRefIterators.getNext(iteratorID, count, start);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/processmodel", operationName,
						respBody);
				PMMarshaller.marshalInstanceReferenceList(next, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("instanceReferenceRemoteIteratorGetPrevious".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			int count = BasicUnmarshaller.unmarshalInteger(params);

			try {
				// invoke the correct implementation of the web service
				Collection<InstanceReference> prev = instanceRefIterators.getPrevious(iteratorID, count);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/processmodel", operationName,
						respBody);
				PMMarshaller.marshalInstanceReferenceList(prev, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("instanceReferenceRemoteIteratorGetAll".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				Collection<InstanceReference> all = instanceRefIterators.getAll(iteratorID);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/processmodel", operationName,
						respBody);
				PMMarshaller.marshalInstanceReferenceList(all, ret, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			} catch (DataConsistencyException dce) {
				Element ret = logAndCreateFaultElement(dce, instanceName,
						"http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}

		} else if ("instanceReferenceRemoteIteratorIsSnapshot".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				boolean isSnapshot = instanceRefIterators.isSnapshot(iteratorID);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalBoolean(isSnapshot, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else if ("instanceReferenceRemoteIteratorIsForwardOnly".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				boolean isForwardOnly = instanceRefIterators.isForwardOnly(iteratorID);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalBoolean(isForwardOnly, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else if ("instanceReferenceRemoteIteratorGetRemainingAliveTime".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			// invoke the correct implementation of the web service
			long remAliveTime = instanceRefIterators.getRemainingAliveTime(iteratorID);

			// create an return element in the respBody and pass it to the marshaller
			Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName,
					respBody);
			BasicMarshaller.marshalLong(remAliveTime, ret);

		} else if ("instanceReferenceRemoteIteratorKeepAlive".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			params = XMLHelperTools.nextElement(params);
			long aliveTime = BasicUnmarshaller.unmarshalLong(params);

			try {
				// invoke the correct implementation of the web service
				long remAliveTime = instanceRefIterators.keepAlive(iteratorID, aliveTime);

				// create an return element in the respBody and pass it to the marshaller
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection",
						operationName, respBody);
				BasicMarshaller.marshalLong(remAliveTime, ret);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else if ("instanceReferenceRemoteIteratorDrop".equals(operationName)) {
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			try {
				// invoke the correct implementation of the web service
				instanceRefIterators.drop(iteratorID);

				// void return
				createEmptyResponse("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
			} catch (DataSourceException dse) {
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
						operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}

		} else {
			// Any unmatched name ends here. For example, operation "foo" raises a
			// WebServiceException whose message names 'foo', and no fault element is written into
			// respBody.
			String msg = "The operation '%s' is not valid for the ProcessManager web service.";
			throw new WebServiceException(String.format(msg, operationName));
		}
	}
}
