/*
 * Exposes RuntimeManager delegates as a SOAP endpoint. A static setup phase (init, then
 * prepareExport and exportService for each delegate name) fills shared static state, and each
 * incoming request reaches getDelegate and invokeMethod through the base provider. invokeMethod
 * picks a branch by operation name and unmarshals the parameter elements in their fixed sibling
 * order. It then calls the delegate or its execution-control and synchronous-starting facets, and
 * writes either a return element or a fault element into the SOAP response body. Activity
 * iterators created by one request are kept in a shared static handler under a UUID, so later
 * iterator operations can page through them without a delegate. Schema validation is switched on
 * per service name and per direction through two name sets that share one lazily loaded schema.
 */
package de.bellero.adept2.xml1.core.runtimemanager;

import de.bellero.adept2.base.communication.webservice.WSProviderInitData;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException;
import de.bellero.adept2.model.runtimeenvironment.guicontext.TransferableGUIContext;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.service.AbstractWebServiceProvider;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;
import de.bellero.adept2.xml1.model.common.CMNMarshaller;
import de.bellero.adept2.xml1.model.common.collection.RemoteIteratorHandler;
import de.bellero.adept2.xml1.model.execution.EXMMarshaller;
import de.bellero.adept2.xml1.model.globals.GLBUnmarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMMarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMUnmarshaller;
import de.bellero.adept2.xml1.model.runtimeenvironment.RTMMarshaller;
import de.bellero.adept2.xml1.model.runtimeenvironment.RTMUnmarshaller;
import de.bellero.adept2.xml1.model.runtimeenvironment.guicontext.RTMGCMarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;
import de.bellero.adept2.xml1.util.UtilMarshaller;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
 * Implementation of the runtime manager SOAP web service.
 */
@WebServiceProvider
public class RuntimeManagerWebService extends AbstractWebServiceProvider<RuntimeManager>
{
	/**
	 * Template for the JAX-WS endpoint descriptor of one delegate. The format call in
	 * prepareExport replaces %1$s with the service name and turns each %%1$s into a literal %1$s,
	 * which leaves the URL pattern for a later format step. With the name "Main", the result
	 * declares an endpoint "RuntimeManager/Main" with url-pattern "%1$s" and an endpoint
	 * "ActivityStateNotification/Main" with url-pattern "%1$sActivityStateNotification/". The
	 * notification endpoint therefore always sits under the runtime manager's URL.
	 */
	protected final static String ENDPOINT_DECLARATION = "<endpoints xmlns=\"http://java.sun.com/xml/ns/jax-ws/ri/runtime\" version=\"2.0\">"
		+ "<endpoint"
		+ " name=\"RuntimeManager/%1$s\""
		+ " implementation=\"de.bellero.adept2.xml1.core.runtimemanager.RuntimeManagerWebService\""
		+ " wsdl=\"WEB-INF/wsdl/core/runtimemanager/Service.wsdl\""
		+ " service=\"{http://bellero.de/adept2/xml1/core/runtimemanager}RuntimeManager\""
		+ " port=\"{http://bellero.de/adept2/xml1/core/runtimemanager}RuntimeManagerSOAPPort\""
		+ " url-pattern=\"%%1$s\""
		+ " />"
		+ "<endpoint"
		+ " name=\"ActivityStateNotification/%1$s\""
		+ " implementation=\"de.bellero.adept2.xml1.core.runtimemanager.DummyActStateNotificationService\""
		+ " wsdl=\"WEB-INF/wsdl/core/runtimemanager/ActivityStateNotification.wsdl\""
		+ " service=\"{http://bellero.de/adept2/xml1/core/runtimemanager}ActivityStateNotification\""
		+ " port=\"{http://bellero.de/adept2/xml1/core/runtimemanager}ActivityStateNotificationSOAPPort\""
		+ " url-pattern=\"%%1$sActivityStateNotification/\""
		+ " />"
		+ "</endpoints>";

	protected final static Logger logger = LoggerTools.getLogger(RuntimeManagerWebService.class);

	/**
	 * Delegates keyed by simple service name. exportService fills this map, unregisterService
	 * removes entries, and getDelegate reads it on each request. Exporting the same name twice
	 * replaces the earlier delegate.
	 */
	final static Map<String, RuntimeManager> delegates = new HashMap<>();
	/**
	 * Names of services whose requests are validated. When response is false, getSchema(String,
	 * boolean) hands out the shared schema only for names in this set.
	 */
	final static Set<String> valReqServices = new HashSet<>();
	/**
	 * Counterpart of valReqServices, consulted when getSchema is asked for the response schema.
	 */
	final static Set<String> valRespServices = new HashSet<>();

	/**
	 * Shared store of server-side activity iterators, created in init. The excContGet*Iterator
	 * operations add to it and every activitiesRemoteIterator operation looks up its UUID here, so
	 * an iterator outlives the request and the delegate that produced it.
	 */
	static RemoteIteratorHandler<List<SerialisablePair<EBPInstanceReference, ActivityState>>> iterators;
	/**
	 * The one schema shared by all validating services. exportService loads it on first need and
	 * sets it back to null only when an export without validation finds both validation sets
	 * empty. It is volatile so that a schema assigned during export is visible to request threads.
	 */
	static volatile Schema schema;
	/**
	 * Init data kept after init. Its encodedScheme converts the listener URIs that clients supply
	 * to the synchronous start, resume and unregister operations.
	 */
	static WSProviderInitData wsCSData;
	/**
	 * Session factory taken from the init data. It unmarshals session tokens, resolves the agent
	 * behind a token, and creates the session token attached to marshalled GUI contexts.
	 */
	static SessionFactory sf;
	/**
	 * Service URIs taken from the init data, passed to sf.getSessionToken whenever a GUI context
	 * is marshalled.
	 */
	static URI[] uris;
	/**
	 * Factory used to unmarshal every EBPInstanceReference parameter.
	 */
	static ProcessModelFactory pmf;
	static RuntimeEnvironmentFactory ref;

	/**
	 * Initializes the static part of this class (for sharing between concurrently executing web service delegates). Afterwards, new delegates can be
	 * exported via {@link #exportService(String, RuntimeManager, boolean, boolean)}.
	 *
	 * This method has to be called before the first call of {@link #exportService(String, RuntimeManager, boolean, boolean)}.
	 *
	 * @param initData
	 *            Additional data for initialising access to the web service. Not <code>null</code>.
	 * @throws ServiceNotKnownException
	 *             if this web service is not configured in the registry.
	 */
	public static void init(WSProviderInitData initData) throws ServiceNotKnownException
	{
		// Everything assigned here is static and read during request handling, so init must run
		// before the first export and before any request arrives. Calling init again replaces all
		// of it, including the iterator handler.
		wsCSData = initData;
		sf = initData.get();
		uris = initData.getServiceURIs();

		// Both factories are looked up under fixed registry names. If either lookup throws,
		// iterators is not assigned, while wsCSData, sf and uris already hold the new values.
		Registry registry = initData.getRegistry();
		pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
		ref = registry.getModelFactory("RuntimeEnvironmentFactory", RuntimeEnvironmentFactory.class);

		iterators = new RemoteIteratorHandler<>();
	}

	/**
	 * Prepares the export of a new delegate service with the corresponding service name under which the delegate is registered in the registry. The
	 * actual export is done via {@link #exportService(String, RuntimeManager, boolean, boolean)}.
	 *
	 * @param simpleServiceName
	 *            The name under which the new delegate will be registered/has been registered in the registry.
	 * @return The snippet for further adaptation of the file <code>sun-jaxws.xml</code>.
	 * @see #exportService(String, RuntimeManager, boolean, boolean)
	 */
	public static String prepareExport(String simpleServiceName)
	{
		// Only the service name is substituted. The returned text still contains %1$s placeholders
		// for the URL pattern (see ENDPOINT_DECLARATION), and nothing is registered here.
		return String.format(ENDPOINT_DECLARATION, simpleServiceName);
	}

	/**
	 * Exports the given service delegate.
	 *
	 * @param simpleServiceName
	 *            The name under which the delegate will be registered in the registry.
	 * @param delegate
	 *            The new service.
	 * @param validateRequests
	 *            <code>true</code>, iff the requests are to be validated against the XSD.
	 * @param validateResponses
	 *            <code>true</code>, iff the responses are to be validated against the XSD.
	 * @see #prepareExport(String)
	 * @throws AbortServiceException
	 *             if exporting the service failed.
	 */
	public static void exportService(String simpleServiceName, RuntimeManager delegate, boolean validateRequests, boolean validateResponses)
		throws AbortServiceException
	{
		// The delegate becomes reachable before any schema work. If loading the schema fails
		// below, the name stays in delegates while the export is aborted.
		delegates.put(simpleServiceName, delegate);

		// With neither flag set, the name is not added to a validation set, and it is not removed
		// from one that an earlier export of the same name added. The schema is released only if
		// no service validates in either direction.
		if (validateRequests || validateResponses)
		{
			// we need the schema
			if (schema == null)
			{
				// The schema is found through this class and reused for every later validating
				// export, so it is loaded at most once while it stays non-null.
				try
				{
					schema = getSchema(RuntimeManagerWebService.class);
				}
				catch (SAXException saxe)
				{
					String msg = "Could not load the schema for exporting the runtime manager '%s' as web service. Aborting.";
					throw new AbortServiceException(String.format(msg, simpleServiceName), saxe);
				}
			}

			// Names are added only after the schema is present. Because schema is reset only while
			// both sets are empty, the schema is non-null whenever any name is in either set.
			if (validateRequests)
				valReqServices.add(simpleServiceName);

			if (validateResponses)
				valRespServices.add(simpleServiceName);
		}
		else if (valReqServices.isEmpty() && valRespServices.isEmpty())
			schema = null;
	}

	/**
	 * Unregisters the given service delegate.
	 *
	 * @param simpleServiceName
	 *            The name under which the delegate will be registered in the registry.
	 * @see #prepareExport(String)
	 */
	public static void unregisterService(String simpleServiceName)
	{
		// Removes the name from the delegate map and from both validation sets. The shared schema,
		// and any iterators the delegate created, stay in place.
		delegates.remove(simpleServiceName);
		valReqServices.remove(simpleServiceName);
		valRespServices.remove(simpleServiceName);
	}

	/**
	 * Performs a shutdown of the static part of the web service delegate.
	 *
	 * @see #init(WSProviderInitData)
	 */
	public static void shutdown()
	{
		// Shuts down the shared iterator handler for all delegates at once and leaves the static
		// maps as they are. Requires init to have run, since iterators is assigned only there.
		iterators.shutdown();
	}

	@Override
	protected RuntimeManager getDelegate(String simpleServiceName)
	{
		// Returns null for a name that was never exported or has been unregistered.
		return delegates.get(simpleServiceName);
	}

	@Override
	protected Logger getLogger()
	{
		return logger;
	}

	@Override
	protected String getServiceTypeName()
	{
		return "RuntimeManager";
	}

	@Override
	protected String getNamespaceURI()
	{
		return "http://bellero.de/adept2/xml1/core/runtimemanager";
	}

	@Override
	protected Schema getSchema(String simpleServiceName, boolean response)
	{
		// One shared schema serves both directions, and the two name sets decide per service and
		// direction whether it is handed out. For example, a service exported with
		// validateRequests true and validateResponses false gets the schema when response is false
		// and null when response is true.
		Schema ret = null;
		if ((response && valRespServices.contains(simpleServiceName)) || (!response && valReqServices.contains(simpleServiceName)))
		{
			ret = schema;
		}
		return ret;
	}

	@Override
	protected void invokeMethod(RuntimeManager delegate, String instanceName, String operationName, Element firstParam, SOAPBody respBody)
	{
		// params walks the operation's parameter elements as siblings through
		// XMLHelperTools.nextElement, so each branch must read them in exactly the order the
		// operation's message defines. Reading one out of order, or skipping a nextElement call,
		// shifts every later parameter.
		Element params = firstParam;

		// Branches are chosen by an exact, case-sensitive match on the operation name. A name that
		// matches no branch reaches the final else and is thrown as a WebServiceException.
		if ("preferAutoStartNotification".equals(operationName))
		{
			boolean preference = delegate.preferAutoStartNotification();

			// This operation reads no parameters and always writes the boolean preference as its
			// return element.
			Element ret = createReturnElement(operationName, respBody);
			BasicMarshaller.marshalBoolean(preference, ret);
		}
		else if ("logon".equals(operationName))
		{
			try
			{
				// The session token comes first, then the client session factory in the next
				// sibling element.
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				ClientSessionFactory csf = SMUnmarshaller.unmarshalClientSessionFactory(params);

				delegate.logon(session, csf);
			}
			catch (ClassNotFoundException cnfe)
			{
				// A ClassNotFoundException raised while unmarshalling is reported the same way as
				// an IOException: it is wrapped in an IOException that carries only its message
				// and is written as a basic fault. Every branch below that unmarshals session data
				// repeats this pattern.
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("updateClientSessionFactory".equals(operationName))
		{
			try
			{
				// Same parameter layout as logon; only the delegate method called differs.
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				ClientSessionFactory csf = SMUnmarshaller.unmarshalClientSessionFactory(params);

				delegate.updateClientSessionFactory(session, csf);
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("logoffAndTerminateActivities".equals(operationName))
		{
			try
			{
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				try
				{
					// The token is checked and its agent resolved before forceTermination is read.
					// An integrity failure is rethrown as ServiceAccessControlException, which
					// leaves invokeMethod instead of becoming a fault element. Since invokeMethod
					// declares no checked exceptions, that exception type must be unchecked.
					QualifiedAgent agent = sf.checkAndGetAgent(session);

					boolean forceTermination = BasicUnmarshaller.unmarshalBoolean(params);

					Map<EBPInstanceReference, ProcessConstants.NodeState> actStates = delegate
						.logoffAndTerminateActivities(session, agent, forceTermination);
					// An empty result map produces no return element at all; only a non-empty map
					// is marshalled.
					if (actStates.size() > 0)
					{
						Element ret = createReturnElement(operationName, respBody);
						RTMMarshaller.marshalActivityNodeStateMap(actStates, ret, ret);
					}
				}
				catch (SecurityTokenIntegrityException stie)
				{
					String msg = "The provided session token is invalid. "
						+ "You need a valid session token from the right security manager for accessing this operation.";
					throw new ServiceAccessControlException(msg, stie);
				}
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("excContGetExecutionControlProperties".equals(operationName))
		{
			try
			{
				// Operations with the excCont prefix begin with a session token and are forwarded
				// to delegate.getExecutionControlManager(). All except the list and iterator
				// queries take an activity reference next.
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

				ExecutionControlProperties ecp = delegate.getExecutionControlManager().getExecutionControlProperties(session, activity);
				// A null properties object leaves the response without a return element.
				if (ecp != null)
				{
					Element ret = createReturnElement(operationName, respBody);
					CMNMarshaller.marshalExecCtrlProp(ecp, ret, ret);
				}
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("excContSuspendActivity".equals(operationName))
		{
			try
			{
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

				params = XMLHelperTools.nextElement(params);
				boolean propagate = BasicUnmarshaller.unmarshalBoolean(params);

				ExecutionControlManager ecm = delegate.getExecutionControlManager();
				ecm.suspendActivity(session, activity, propagate);
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("excContFinishActivity".equals(operationName))
		{
			try
			{
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				// Finish and reset take only the session and the activity and return nothing, so
				// their response carries no return element.
				EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

				delegate.getExecutionControlManager().finishActivity(session, activity);
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("excContResetActivity".equals(operationName))
		{
			try
			{
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

				delegate.getExecutionControlManager().resetActivity(session, activity);
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("excContAbortActivity".equals(operationName))
		{
			try
			{
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

				params = XMLHelperTools.nextElement(params);
				long timeToRespond = BasicUnmarshaller.unmarshalLong(params);

				params = XMLHelperTools.nextElement(params);
				boolean propagate = BasicUnmarshaller.unmarshalBoolean(params);

				ExecutionControlManager ecm = delegate.getExecutionControlManager();
				// The parameters arrive as activity, then timeToRespond as a long, then propagate.
				// Unlike suspend, the boolean result is always marshalled, even when it is false.
				boolean terminatedInTime = ecm.abortActivity(session, activity, timeToRespond, propagate);

				Element ret = createReturnElement(operationName, respBody);
				BasicMarshaller.marshalBoolean(terminatedInTime, ret);
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("excContSendSignalToActivity".equals(operationName))
		{
			try
			{
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

				params = XMLHelperTools.nextElement(params);
				int signal = BasicUnmarshaller.unmarshalInteger(params);

				delegate.getExecutionControlManager().sendSignalToActivity(session, activity, signal);
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("excContGetActivityState".equals(operationName))
		{
			try
			{
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

				ActivityState state = delegate.getExecutionControlManager().getActivityState(session, activity);
				if (state != null)
				{
					Element ret = createReturnElement(operationName, respBody);
					RTMMarshaller.marshalActivityState(state, ret, ret);
				}
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("excContGetActivities".equals(operationName))
		{
			try
			{
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				// The wanted states arrive as one list element and are unmarshalled into an array
				// that is passed to getActivities unchanged. The resulting map is marshalled only
				// when it is non-empty.
				ActivityState.State[] states = RTMUnmarshaller.unmarshalStateList(params);

				Map<EBPInstanceReference, ActivityState> actStates = delegate.getExecutionControlManager().getActivities(session, states);
				if (actStates.size() > 0)
				{
					Element ret = createReturnElement(operationName, respBody);
					RTMMarshaller.marshalActivityStateMap(actStates, ret, ret);
				}
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("excContGetActivitiesIterator".equals(operationName))
		{
			try
			{
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				ActivityState.State[] states = RTMUnmarshaller.unmarshalStateList(params);

				// Here the delegate returns a remote iterator instead of a map. The iterator is
				// stored in the shared handler, and only its UUID goes back to the client, which
				// then pages through it with the activitiesRemoteIterator operations.
				RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> absentees = delegate.getExecutionControlManager()
					.getActivitiesIterator(session, states);

				// The UUID is the client's only handle on this iterator. The iterator operations
				// below check neither the delegate nor the session, so any later call that carries
				// the UUID reaches it.
				UUID iteratorID = iterators.add(absentees);

				Element ret = createReturnElement(operationName, respBody);
				BasicMarshaller.marshalUUID(iteratorID, ret);
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("excContGetAllActivities".equals(operationName))
		{
			try
			{
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				ActivityState.State[] states = RTMUnmarshaller.unmarshalStateList(params);

				// Same flow as excContGetActivities, except that getAllActivities is called.
				Map<EBPInstanceReference, ActivityState> actStates = delegate.getExecutionControlManager().getAllActivities(session, states);
				if (actStates.size() > 0)
				{
					Element ret = createReturnElement(operationName, respBody);
					RTMMarshaller.marshalActivityStateMap(actStates, ret, ret);
				}
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("excContGetAllActivitiesIterator".equals(operationName))
		{
			try
			{
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				ActivityState.State[] states = RTMUnmarshaller.unmarshalStateList(params);

				RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> absentees = delegate.getExecutionControlManager()
					.getAllActivitiesIterator(session, states);

				UUID iteratorID = iterators.add(absentees);

				Element ret = createReturnElement(operationName, respBody);
				BasicMarshaller.marshalUUID(iteratorID, ret);
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("excContWaitForTermination".equals(operationName))
		{
			try
			{
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

				params = XMLHelperTools.nextElement(params);
				long timeToRespond = BasicUnmarshaller.unmarshalLong(params);

				// This inner try catches only InterruptedException from the wait and reports it as
				// a basic fault. Unmarshalling errors are left to the outer catches.
				try
				{
					ActivityState state = delegate.getExecutionControlManager().waitForTermination(session, activity, timeToRespond);
					// A null state leaves the response without a return element.
					if (state != null)
					{
						Element ret = createReturnElement(operationName, respBody);
						RTMMarshaller.marshalActivityState(state, ret, ret);
					}
				}
				catch (InterruptedException ie)
				{
					Element ret = logAndCreateFaultElement(ie, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
					BasicMarshaller.marshalBasicException(ie, ret, ret);
				}
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("syncActStartStartActivitySynchronously".equals(operationName))
		{
			try
			{
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

				params = XMLHelperTools.nextElement(params);
				// Start takes an execution mode before the optional listener. Resume, in the next
				// branch, has no mode, and the null it passes instead is what makes
				// startOrResumeSynchronously choose resume.
				ProcessConstants.ExecutionMode executionMode = GLBUnmarshaller.unmarshalExecutionMode(params);

				params = XMLHelperTools.nextElement(params);
				URI[] stateListener = null;
				// The listener is optional: nextElement is always taken, but the element is read
				// as a URI only if its tag is stateListener; otherwise stateListener stays null.
				if (XMLHelperTools.hasTagName(params, "stateListener"))
				{
					URI orgURI = BasicUnmarshaller.unmarshalURI(params);
					try
					{
						// The client's URI is converted through wsCSData.encodedScheme and wrapped
						// in a one-element array. A URISyntaxException aborts the request as a
						// WebServiceException rather than as a fault element.
						stateListener = new URI[] {wsCSData.encodedScheme(orgURI) };
					}
					catch (URISyntaxException urise)
					{
						String msg = "The designated URI of the ActivityStateNotification web service '%s' cannot be encoded. "
							+ "Cannot register it" + "for notifications. Use a valid URI.";
						throw new WebServiceException(String.format(msg, orgURI), urise);
					}
				}

				// Exceptions from the start itself are mapped to faults inside
				// startOrResumeSynchronously; only unmarshalling errors are caught here.
				startOrResumeSynchronously(delegate, instanceName, operationName, respBody, session, activity, executionMode, stateListener);
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("syncActStartResumeActivitySynchronously".equals(operationName))
		{
			try
			{
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

				params = XMLHelperTools.nextElement(params);
				URI[] stateListener = null;
				if (XMLHelperTools.hasTagName(params, "stateListener"))
				{
					URI orgURI = BasicUnmarshaller.unmarshalURI(params);
					try
					{
						stateListener = new URI[] {wsCSData.encodedScheme(orgURI) };
					}
					catch (URISyntaxException urise)
					{
						String msg = "The designated URI of the ActivityStateNotification web service '%s' cannot be encoded. "
							+ "Cannot register it" + "for notifications. Use a valid URI.";
						throw new WebServiceException(String.format(msg, orgURI), urise);
					}
				}

				// Passing null as the execution mode selects resumeActivitySynchronously.
				startOrResumeSynchronously(delegate, instanceName, operationName, respBody, session, activity, null, stateListener);
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("syncActStartUnregisterASListener".equals(operationName))
		{
			try
			{
				SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

				params = XMLHelperTools.nextElement(params);
				EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

				params = XMLHelperTools.nextElement(params);
				// Here the listener URI is mandatory and is read without a tag check.
				URI orgURI = BasicUnmarshaller.unmarshalURI(params);
				URI[] stateListener = null;
				try
				{
					stateListener = new URI[] {wsCSData.encodedScheme(orgURI) };
				}
				catch (URISyntaxException urise)
				{
					String msg = "The designated URI of the ActivityStateNotification web service '%s' cannot be encoded. "
						+ "Cannot unregister it from notifications. Use a valid URI.";
					throw new WebServiceException(String.format(msg, orgURI), urise);
				}

				// Unregistering goes to the same synchronous-starting facet that start and resume
				// use, and it writes no return element.
				delegate.getSynchronousActivityStarting().unregisterActivityStateListener(session, activity, stateListener);
			}
			catch (ClassNotFoundException cnfe)
			{
				IOException ioe = new IOException(cnfe.getMessage());
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
			catch (IOException ioe)
			{
				Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
				BasicMarshaller.marshalBasicException(ioe, ret, ret);
			}
		}
		else if ("activitiesRemoteIteratorGetNext".equals(operationName))
		{
			// Iterator operations carry no session token; their first parameter is the iterator
			// UUID. They use only the shared iterators handler and never the delegate.
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			params = XMLHelperTools.nextElement(params);
			// count is passed to the handler unchanged, and the handler decides how many pairs
			// come back.
			int count = BasicUnmarshaller.unmarshalInteger(params);
			try
			{
				Collection<SerialisablePair<EBPInstanceReference, ActivityState>> next = iterators.getNext(iteratorID, count);

				Element ret = createReturnElement(operationName, respBody);
				// The pairs are marshalled with the same map marshaller the non-iterator queries
				// use, but here the return element is created even for an empty collection.
				RTMMarshaller.marshalActivityStateMap(next, ret, ret);
			}
			catch (DataSourceException dse)
			{
				// Handler errors become typed faults: DataSourceException goes to the util
				// namespace and DataConsistencyException to the common model namespace.
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}
			catch (DataConsistencyException dce)
			{
				Element ret = logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}
		}
		else if ("activitiesRemoteIteratorGetNextFrom".equals(operationName))
		{
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			params = XMLHelperTools.nextElement(params);
			int count = BasicUnmarshaller.unmarshalInteger(params);

			params = XMLHelperTools.nextElement(params);
			// start follows count as a third parameter, and both ints are passed to getNext
			// unchanged.
			int start = BasicUnmarshaller.unmarshalInteger(params);
			try
			{
				Collection<SerialisablePair<EBPInstanceReference, ActivityState>> next = iterators.getNext(iteratorID, count, start);

				Element ret = createReturnElement(operationName, respBody);
				RTMMarshaller.marshalActivityStateMap(next, ret, ret);
			}
			catch (DataSourceException dse)
			{
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}
			catch (DataConsistencyException dce)
			{
				Element ret = logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}
		}
		else if ("activitiesRemoteIteratorGetPrevious".equals(operationName))
		{
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			params = XMLHelperTools.nextElement(params);
			int count = BasicUnmarshaller.unmarshalInteger(params);
			try
			{
				Collection<SerialisablePair<EBPInstanceReference, ActivityState>> prev = iterators.getPrevious(iteratorID, count);

				Element ret = createReturnElement(operationName, respBody);
				RTMMarshaller.marshalActivityStateMap(prev, ret, ret);
			}
			catch (DataSourceException dse)
			{
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}
			catch (DataConsistencyException dce)
			{
				Element ret = logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}
		}
		else if ("activitiesRemoteIteratorGetAll".equals(operationName))
		{
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			try
			{
				Collection<SerialisablePair<EBPInstanceReference, ActivityState>> all = iterators.getAll(iteratorID);

				Element ret = createReturnElement(operationName, respBody);
				RTMMarshaller.marshalActivityStateMap(all, ret, ret);
			}
			catch (DataSourceException dse)
			{
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}
			catch (DataConsistencyException dce)
			{
				Element ret = logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common", operationName, respBody);
				CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
			}
		}
		else if ("activitiesRemoteIteratorIsSnapshot".equals(operationName))
		{
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			try
			{
				boolean isSnapshot = iterators.isSnapshot(iteratorID);

				// The iterator property queries create their return element in the collection
				// namespace through the three-argument createReturnElement, unlike the other
				// branches.
				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
				BasicMarshaller.marshalBoolean(isSnapshot, ret);
			}
			catch (DataSourceException dse)
			{
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}
		}
		else if ("activitiesRemoteIteratorIsForwardOnly".equals(operationName))
		{
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			try
			{
				boolean isForwardOnly = iterators.isForwardOnly(iteratorID);

				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
				BasicMarshaller.marshalBoolean(isForwardOnly, ret);
			}
			catch (DataSourceException dse)
			{
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}
		}
		else if ("activitiesRemoteIteratorGetRemainingAliveTime".equals(operationName))
		{
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			// This branch has no catch, so nothing here turns an error from getRemainingAliveTime
			// into a fault element.
			long remAliveTime = iterators.getRemainingAliveTime(iteratorID);

			Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
			BasicMarshaller.marshalLong(remAliveTime, ret);
		}
		else if ("activitiesRemoteIteratorKeepAlive".equals(operationName))
		{
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

			params = XMLHelperTools.nextElement(params);
			long aliveTime = BasicUnmarshaller.unmarshalLong(params);
			try
			{
				// The long that keepAlive returns is what the client receives.
				long remAliveTime = iterators.keepAlive(iteratorID, aliveTime);

				Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
				BasicMarshaller.marshalLong(remAliveTime, ret);
			}
			catch (DataSourceException dse)
			{
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}
		}
		else if ("activitiesRemoteIteratorDrop".equals(operationName))
		{
			UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
			try
			{
				iterators.drop(iteratorID);

				// A successful drop answers with an empty response element in the collection
				// namespace.
				createEmptyResponse("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
			}
			catch (DataSourceException dse)
			{
				Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
				UtilMarshaller.marshalDataSourceException(dse, ret, ret);
			}
		}
		else
		{
			// An unknown operation name is thrown out of invokeMethod instead of being written as
			// a fault element.
			String msg = "The operation '%s' is not valid for the RuntimeManager web service.";
			throw new WebServiceException(String.format(msg, operationName));
		}
	}

	/**
	 * Internal method for both synchronous starting methods.
	 */
	protected void startOrResumeSynchronously(RuntimeManager delegate, String instanceName, String operationName, SOAPBody respBody,
		SessionToken session, EBPInstanceReference activity, ProcessConstants.ExecutionMode executionMode, URI[] stateListener)
	{
		try
		{
			// Invoke the method
			GUIContext context;
			// A non-null executionMode means start and null means resume. The same stateListener
			// array, which may be null, goes to either call.
			if (executionMode != null)
			{
				context = delegate.getSynchronousActivityStarting().startActivitySynchronously(session, activity, executionMode, stateListener);
			}
			else
			{
				context = delegate.getSynchronousActivityStarting().resumeActivitySynchronously(session, activity, stateListener);
			}

			// A null context means no return element is written.
			if (context != null)
			{
				// The context is marshalled only if it is Serializable and its serialised copy is
				// a TransferableGUIContext. It is that copy, not the delegate's object, that gets
				// marshalled.
				boolean validContext = context instanceof Serializable;
				Throwable serialExcp = null;
				if (validContext)
				{
					try
					{
						// cloneViaByteArray yields a copy that has been serialised and restored;
						// the type check and the marshalling both work on this copy. IOException
						// and ClassNotFoundException thrown in this try are kept in serialExcp
						// instead of propagating.
						Serializable newContext = StreamTools.cloneViaByteArray((Serializable) context, Serializable.class);
						validContext = newContext instanceof TransferableGUIContext;
						if (validContext)
						{
							// A session token for the service URIs from init is obtained for each
							// marshalled context. It is passed to the GUI-context marshaller
							// together with this provider's logger.
							SessionToken marshalSession = sf.getSessionToken(uris);
							Element ret = createReturnElement(operationName, respBody);
							RTMGCMarshaller.marshalTransferableGUIContext(marshalSession, (TransferableGUIContext) newContext, ret, ret,
								getLogger());
						}
					}
					catch (IOException ioe)
					{
						serialExcp = ioe;
					}
					catch (ClassNotFoundException cnfe)
					{
						serialExcp = cnfe;
					}
				}

				// By this point the delegate has already started or resumed the activity, which is
				// why the message says it is running. The request fails with a WebServiceException
				// rather than a fault element.
				if (!validContext)
				{
					String msg = "The GUI context of activity '%s' is not a transferable GUI context. "
						+ "Please check the configuration of the corresponding GUI manager and make "
						+ "sure, only to start or resume activities that have an appropriate GUI context.\n"
						+ "Note that the activity is now running on the corresponding runtime manager!";
					msg = String.format(msg, activity);

					WebServiceException webServiceExcp;
					// Attaches the stored serialisation exception as the cause when one was kept.
					if (serialExcp != null)
					{
						webServiceExcp = new WebServiceException(msg, serialExcp);
					}
					else
					{
						webServiceExcp = new WebServiceException(msg);
					}
					throw webServiceExcp;
				}
			}
		}
		catch (InvalidActivityStateException iase)
		{
			// Checked exceptions from the start or resume call become typed fault elements. Each
			// is placed in the namespace of its model package and written by that package's
			// marshaller.
			Element ret = logAndCreateFaultElement(iase, instanceName, "http://bellero.de/adept2/xml1/model/execution", operationName, respBody);
			EXMMarshaller.marshalInvalidActivityStateException(iase, ret, ret);
		}
		catch (InvalidInstanceStateException iise)
		{
			Element ret = logAndCreateFaultElement(iise, instanceName, "http://bellero.de/adept2/xml1/model/processmodel", operationName, respBody);
			PMMarshaller.marshalInvalidInstanceStateException(iise, ret, ret);
		}
		catch (WrongAgentException wae)
		{
			Element ret = logAndCreateFaultElement(wae, instanceName, "http://bellero.de/adept2/xml1/model/execution", operationName, respBody);
			EXMMarshaller.marshalWrongAgentException(wae, ret, ret);
		}
		catch (AgentUnknownException aue)
		{
			Element ret = logAndCreateFaultElement(aue, instanceName, "http://bellero.de/adept2/xml1/model/execution", operationName, respBody);
			EXMMarshaller.marshalAgentUnknownException(aue, ret, ret);
		}
		catch (WrongRuntimeManagerException wrme)
		{
			Element ret = logAndCreateFaultElement(wrme, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName,
				respBody);
			RTMMarshaller.marshalWrongRuntimeManagerException(wrme, ret, ret);
		}
	}
}
