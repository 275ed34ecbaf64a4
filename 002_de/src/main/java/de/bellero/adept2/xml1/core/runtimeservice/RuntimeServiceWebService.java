/*
 * Exposes one or more RuntimeService instances as a SOAP service, dispatching each incoming
 * operation either to the registered delegate or to one of the sub-managers it returns. Setup is
 * static and ordered: prepareExport builds the endpoint descriptor, exportService registers a
 * delegate under a simple name with its validation choices and loads the shared schema when first
 * needed, and init stores the session factory, the model factories, the service URIs and a fresh
 * iterator handler. All of that state sits in static fields shared by every instance and every
 * exported delegate. For each request, invokeMethod reads the parameter elements in signature
 * order, rebuilds them with the factories from init, calls the delegate, and writes either a
 * return element or a fault element into the response body. Remote iterators handed out by one
 * operation stay in the shared handler and are reached by UUID in later operations.
 */
package de.bellero.adept2.xml1.core.runtimeservice;

import de.bellero.adept2.base.communication.webservice.WSProviderInitData;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.runtimeenvironment.TaskState;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;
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
import de.bellero.adept2.xml1.model.runtimeenvironment.messages.execution.MsgExMarshaller;
import de.bellero.adept2.xml1.model.runtimeenvironment.messages.execution.MsgExUnmarshaller;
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
 * <p>
 * Web Service delegating calls to an instance of {@link RuntimeService} in the
 * same server.
 * </p>
 * <p>
 * <strong>Visibility Notice:</strong> This class is public for in-package
 * visibility reasons only. It is not meant to be used by web service clients.
 * </p>
 */
@WebServiceProvider
public class RuntimeServiceWebService extends AbstractWebServiceProvider<RuntimeService>
{
    //---------------------- constants ----------------------

    protected static final String ENDPOINT_DECLARATION = "<endpoints xmlns=\"http://java.sun.com/xml/ns/jax-ws/ri/runtime\" version=\"2.0\"><endpoint name=\"RuntimeService/%1$s\" implementation=\"de.bellero.adept2.xml1.core.runtimeservice.RuntimeServiceWebService\" wsdl=\"WEB-INF/wsdl/core/runtimeservice/Service.wsdl\" service=\"{http://bellero.de/adept2/xml1/core/runtimeservice}RuntimeService\" port=\"{http://bellero.de/adept2/xml1/core/runtimeservice}RuntimeServiceSOAPPort\" url-pattern=\"%%1$s\" /><endpoint name=\"ExecutionMessageNotification/%1$s\" implementation=\"de.bellero.adept2.xml1.core.runtimeservice.DummyExMsgNotificationService\" wsdl=\"WEB-INF/wsdl/core/runtimeservice/ExecutionMessageNotification.wsdl\" service=\"{http://bellero.de/adept2/xml1/core/runtimeservice}ExecutionMessageNotification\" port=\"{http://bellero.de/adept2/xml1/core/runtimeservice}ExecutionMessageNotificationSOAPPort\" url-pattern=\"%%1$sExecutionMessageNotification/\" /></endpoints>";

    //---------------------- static ----------------------

    protected static final Logger logger = LoggerTools.getLogger(RuntimeServiceWebService.class);

    /**
     * The {@link RuntimeService}s that shall be exported as web services.
     */
    static final Map<String, RuntimeService> delegates = new HashMap<String, RuntimeService>();

    /**
     * The names of the {@link RuntimeService}s that shall be exported as web
     * services with input validation enabled.
     */
    static final Set<String> valReqServices = new HashSet<String>();

    /**
     * The names of the {@link RuntimeService}s that shall be exported as web
     * services with output validation enabled.
     */
    static final Set<String> valRespServices = new HashSet<String>();

    /**
     * Handler for the {@link RemoteIterator}s provided by the runtime services
     * to clients.
     */
    static RemoteIteratorHandler<List<SerialisablePair<EBPInstanceReference, ActivityState>>> iterators;

    /**
     * The schema against which the messages have to be validated.
     */
    static volatile Schema schema;

    /**
     * The web service client/server initialization data.
     */
    static WSProviderInitData wsCSData;

    /**
     * The session factory.
     */
    static SessionFactory sf;

    /**
     * The process model factory.
     */
    static ProcessModelFactory pmf;

    /**
     * The runtime environment factory.
     */
    static RuntimeEnvironmentFactory ref;

    /**
     * Understood URIs.
     */
    static URI[] uris;

    //---------------------- initialization/export ----------------------

    /**
     * Initializes the {@link RuntimeService} web service.
     * 
     * @param initData
     *            The initialization data for the client side of the web
     *            services.
     * @throws ServiceNotKnownException
     *             If a model factory cannot be retrieved from the registry
     *             provided by <code>initData</code>.
     */
    @SuppressWarnings("deprecation")
    public static void init(WSProviderInitData initData)
        throws ServiceNotKnownException
    {
        // The whole init data is kept because the listener-URI branches of invokeMethod later call
        // encodedScheme on it. The fields set here and below feed nearly every unmarshal call in
        // invokeMethod, so init must complete before any request is dispatched.
        wsCSData = initData;
        // The session factory taken from the init data rebuilds the caller's SessionToken from the
        // first parameter element of every delegated operation. It also creates the token that
        // remActStartGetSimpleSessionContexts marshals back to the client.
        sf = initData.get();
        Registry registry = initData.getRegistry();
        // Both factories are looked up in the registry by name and class. If either lookup throws
        // ServiceNotKnownException, init stops at that point: wsCSData and sf are already
        // assigned, while the remaining fields, including uris and iterators, keep their earlier
        // values.
        pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
        ref = registry.getModelFactory("RuntimeEnvironmentFactory", RuntimeEnvironmentFactory.class);
        // These URIs are stored for sf.getSessionToken, which creates the token that accompanies
        // the context pair in the remActStartGetSimpleSessionContexts response.
        uris = initData.getServiceURIs();
        // Each init call assigns a new handler, so later iterator lookups, and shutdown, go to
        // this instance rather than to the one that issued any earlier IDs. One handler serves
        // every exported delegate because the field is static.
        iterators = new RemoteIteratorHandler<List<SerialisablePair<EBPInstanceReference, ActivityState>>>();
    }

    /**
     * Prepares the {@link RuntimeService} web service export. Note that it is
     * not yet ready to be used afterwards. Finally,
     * {@link #init(WSProviderInitData)} must be executed.
     * 
     * @param simpleServiceName
     *            The service name that is used in the deployment-descriptor for
     *            URL generation purposes.
     * @return The deployment-descriptor content for the Runtime Service web
     *         service.
     */
    public static String prepareExport(String simpleServiceName)
    {
        // String.format replaces each %1$s with the simple name and turns each %%1$s into a
        // literal %1$s, which leaves that placeholder for a later format of the URL pattern. For
        // simpleServiceName "Main" the endpoints are named RuntimeService/Main and
        // ExecutionMessageNotification/Main, and their url-pattern values become %1$s and
        // %1$sExecutionMessageNotification/.
        return String.format(ENDPOINT_DECLARATION, simpleServiceName);
    }

    /**
     * Exports the given {@link RuntimeService} as web service. Note that it is
     * not yet ready to be used afterwards. Finally, the web services have to be
     * started.
     * 
     * @param simpleServiceName
     *            The service name that is used in the deployment-descriptor for
     *            URL generation purposes.
     * @param delegate
     *            The service to be exported
     * @param validateRequests
     *            Request messages shall be validated against the schema.
     * @param validateResponses
     *            Response messages shall be validated against the schema.
     * @throws AbortServiceException
     *             If a required validation cannot be performed, i.e., the
     *             schema could not be loaded.
     */
    public static void exportService(String simpleServiceName, RuntimeService delegate, boolean validateRequests, boolean validateResponses)
        throws AbortServiceException
    {
        // The delegate is registered before any validation work, so it stays registered even when
        // the schema load below throws AbortServiceException. Exporting the same name again
        // replaces the earlier delegate in the map.
        delegates.put(simpleServiceName, delegate);
        // Validation in either direction needs the schema. It is therefore loaded only when some
        // export asks for validation; a service exported with both flags false never triggers the
        // load.
        if (validateRequests || validateResponses) {
            // The null check makes the load a one-time step whose result is shared by all exported
            // services. The field is volatile, so a schema assigned here is seen by request
            // threads that read it in getSchema(String, boolean).
            if (schema == null) {
                try {
                    // The single-argument getSchema called here is the loader reached from this
                    // static context, separate from the two-argument override further down. It is
                    // given this class, and a SAXException from it ends the export with
                    // AbortServiceException.
                    schema = getSchema(RuntimeServiceWebService.class);
                } catch (SAXException saxe) {
                    String msg = "Could not load the schema for exporting the runtime service '%s' as web service. Aborting.";
                    // The SAXException is kept as the cause of the abort. Because the throw
                    // happens before the name sets are updated, the validation flags for this
                    // service stay as they were, even though the delegate is already registered.
                    throw new AbortServiceException(String.format(msg, simpleServiceName), saxe);
                }
            }
            // Each direction is recorded on its own. For example, exportService("A", d, true,
            // false) adds A only to valReqServices, so requests to A are validated and its
            // responses are not. A false flag does not remove the name from that direction's set
            // while the other flag is true; names are removed from both sets only in the branch
            // below.
            if (validateRequests)
                valReqServices.add(simpleServiceName);
            if (validateResponses)
                valRespServices.add(simpleServiceName);
        } else {
            // This branch drops this service from validation when it asks for no validation at
            // all; the shared schema stays loaded for the other services.
            valReqServices.remove(simpleServiceName);
            valRespServices.remove(simpleServiceName);
        }
    }

    /**
     * Removes all "service" specific data.
     * 
     * @param simpleServiceName
     *            The simple name of the service to be removed.
     */
    public static void unregisterService(String simpleServiceName)
    {
        // Removes the delegate and both validation flags for this name, so getDelegate returns
        // null for it afterwards. The shared schema, the iterator handler and any iterators
        // already handed out through this service are not touched.
        delegates.remove(simpleServiceName);
        valReqServices.remove(simpleServiceName);
        valRespServices.remove(simpleServiceName);
    }

    /**
     * Shuts down this web service provider and cleans up.
     */
    public static void shutdown()
    {
        // Passes the shutdown to the iterator handler that init created, so init must have run
        // before this call. The delegate map, the validation sets and the schema are not cleared
        // here; unregisterService clears the per-name data.
        iterators.shutdown();
    }

    //---------------------- abstract methods that need to be implemented ----------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected RuntimeService getDelegate(String simpleServiceName)
    {
        // Looks up the delegate that exportService put under this simple name. A name that was
        // never exported, or that was removed by unregisterService, yields null.
        return delegates.get(simpleServiceName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Logger getLogger()
    {
        return logger;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getServiceTypeName()
    {
        // Fixed type name that is the same for every exported delegate, unlike the simple service
        // names used as keys in the delegates map.
        return "RuntimeService";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getNamespaceURI()
    {
        // Namespace of this service's own messages. The fault elements built in invokeMethod name
        // other namespaces, one per exception type, and a few return elements name the
        // runtimemanager or collection namespace explicitly.
        return "http://bellero.de/adept2/xml1/core/runtimeservice";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Schema getSchema(String simpleServiceName, boolean response)
    {
        // A null result means no validation for that direction. With valReqServices = {A} and
        // valRespServices empty, getSchema("A", false) returns the shared schema, while
        // getSchema("A", true) and getSchema("B", false) both return null. The schema field itself
        // is non-null only once some export has asked for validation.
        Schema ret = null;
        if ((response && valRespServices.contains(simpleServiceName)) || (!response && valReqServices.contains(simpleServiceName)))
            ret = schema;
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void invokeMethod(RuntimeService delegate, String instanceName, String operationName, Element firstParam, SOAPBody respBody)
    {
        // params serves as a cursor over the operation's parameter elements. Each branch
        // unmarshals the element it points at and then moves to the next sibling with nextElement,
        // so the elements must arrive in the order given by the signature noted in that branch.
        // Branches with an optional trailing element test params for null after the last move.
        Element params = firstParam;
        // Operation names are compared exactly against a chain of string literals, and the first
        // match decides the branch. A name that appears nowhere in the chain reaches the final
        // else.
        if ("preferAutoStartNotification".equals(operationName)) {
            
            // #boolean preferAutoStartNotification()
            boolean preference = delegate.preferAutoStartNotification();
            // The three-argument createReturnElement names the runtimemanager namespace for this
            // result, whereas most other branches use the two-argument form, which names no
            // namespace here.
            Element ret = createReturnElement("http://bellero.de/adept2/xml1/core/runtimemanager", operationName, respBody);
            BasicMarshaller.marshalBoolean(preference, ret);
            
        } else if ("logoffAndTerminateActivities".equals(operationName)) {
            
            try {
                // #Map<EBPInstanceReference, NodeState> logoffAndTerminateActivities(SessionToken sessionToken, UUID currentNodeID, boolean forceTermination)
                
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                // Only two elements are read here, the token and the force flag. The currentNodeID
                // argument in the delegate signature is not taken from the message.
                params = XMLHelperTools.nextElement(params);
                boolean forceTermination = BasicUnmarshaller.unmarshalBoolean(params);
                
                // The delegate receives null in the node-ID position together with the parsed
                // force flag. The map it returns, from activity references to node states, is the
                // only result of this operation.
                Map<EBPInstanceReference, ProcessConstants.NodeState> actStates = delegate.logoffAndTerminateActivities(session, null, forceTermination);
                
                // An empty map adds nothing to respBody; only a non-empty map is marshalled into a
                // return element.
                if (actStates.size() > 0) {
                    Element ret = createReturnElement(operationName, respBody);
                    RTMMarshaller.marshalActivityNodeStateMap(actStates, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                // The ClassNotFoundException becomes an IOException that carries only its message,
                // without the original as cause, so both kinds of failure reach the client as the
                // same basic fault type.
                IOException ioe = new IOException(cnfe.getMessage());
                // The fault element is built in the basic namespace for this operation and
                // instance name, and marshalBasicException then writes the wrapping IOException
                // into it.
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                // An IOException from unmarshalling or from the delegate call takes the same
                // basic-fault path as the converted ClassNotFoundException above.
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remExcContGetExecutionControlProperties".equals(operationName)) {
            
            try {
                // #ExecutionControlProperties getExecutionControlProperties(SessionToken sessionToken, EBPInstanceReference processOrActivityInstance)
                
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                // The second element is an EBPInstanceReference rebuilt with the process model
                // factory stored by init. Following the signature above, it may denote a process
                // instance or an activity instance.
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                
                // Like every remExcCont operation, this one calls the execution control manager
                // that the delegate returns, not the delegate itself. A null properties object
                // adds no return element.
                ExecutionControlProperties ecp = delegate.getExecutionControlManager().getExecutionControlProperties(session, activity);
                
                if (ecp != null) {
                    Element ret = createReturnElement(operationName, respBody);
                    CMNMarshaller.marshalExecCtrlProp(ecp, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remExcContSuspendActivity".equals(operationName)) {
            
            try {
                // #void suspendActivity(SessionToken sessionToken, EBPInstanceReference activity, boolean propagate)
                
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                // The activity reference is rebuilt exactly as in the other remExcCont branches. A
                // third element carrying the propagate flag must follow it.
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                
                params = XMLHelperTools.nextElement(params);
                // The propagate flag is held as a Boolean and passed into the three-argument
                // suspendActivity. This flag is what separates this operation from
                // remExcContSuspendActivityTimeout, whose third element is a long timeout.
                Boolean propagate = BasicUnmarshaller.unmarshalBoolean(params);
                
                ExecutionControlManager ecm = delegate.getExecutionControlManager();
                // This is a void operation: on success no return element is created, and only a
                // fault adds content to respBody.
                ecm.suspendActivity(session, activity, propagate);
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remExcContFinishActivity".equals(operationName)) {
            
            try {
                // #void finishActivity(SessionToken sessionToken, EBPInstanceReference activity)
                
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                
                ExecutionControlManager ecm = delegate.getExecutionControlManager();
                // Same shape as the suspend branch without the propagate flag: two elements in,
                // nothing added to the response on success.
                ecm.finishActivity(session, activity);
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remExcContResetActivity".equals(operationName)) {
            
            try {
                // #void resetActivity(SessionToken sessionToken, EBPInstanceReference activity)
                
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                
                ExecutionControlManager ecm = delegate.getExecutionControlManager();
                // Reset takes the same two elements as finish; the two branches differ only in
                // which manager method they call.
                ecm.resetActivity(session, activity);
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remExcContAbortActivity".equals(operationName)) {
            
            try {
                // #boolean abortActivity(SessionToken sessionToken, EBPInstanceReference activity, long timeToRespond, boolean propagate)
                
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                
                params = XMLHelperTools.nextElement(params);
                // The third element must be the long timeToRespond and the fourth the propagate
                // flag, in that order; both are passed to abortActivity unchanged.
                long timeToRespond = BasicUnmarshaller.unmarshalLong(params);
                
                params = XMLHelperTools.nextElement(params);
                boolean propagate = BasicUnmarshaller.unmarshalBoolean(params);
                
                ExecutionControlManager ecm = delegate.getExecutionControlManager();
                boolean terminatedInTime = ecm.abortActivity(session, activity, timeToRespond, propagate);
                
                // A return element is always created here, holding the boolean that abortActivity
                // reports, which this branch names terminatedInTime.
                Element ret = createReturnElement(operationName, respBody);
                BasicMarshaller.marshalBoolean(terminatedInTime, ret);
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remExcContSendSignalToActivity".equals(operationName)) {
            
            try {
                // #void sendSignalToActivity(SessionToken sessionToken, EBPInstanceReference activity, int signal)
                
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                
                params = XMLHelperTools.nextElement(params);
                // The signal is read from the third element as an int and passed on unchanged.
                // This void operation adds no result element on success.
                int signal = BasicUnmarshaller.unmarshalInteger(params);
                
                ExecutionControlManager ecm = delegate.getExecutionControlManager();
                ecm.sendSignalToActivity(session, activity, signal);
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remExcContGetActivityState".equals(operationName)) {
            
            try {
                // #ActivityState getActivityState(SessionToken sessionToken, EBPInstanceReference activity)
                
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                // The activity reference is the last element this operation reads; no further
                // elements are consulted.
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                
                ActivityState state = delegate.getExecutionControlManager().getActivityState(session, activity);
                
                // A null state adds no return element, so the client receives an empty response
                // body for an activity without a state.
                if (state != null) {
                    Element ret = createReturnElement(operationName, respBody);
                    RTMMarshaller.marshalActivityState(state, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remExcContGetActivities".equals(operationName)) {
            
            try {
                // #Map<EBPInstanceReference, ActivityState> getActivities(SessionToken sessionToken, State... states)
                
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                // The requested states arrive as a single list element and are unmarshalled into
                // an array, which is passed as the varargs argument of getActivities.
                ActivityState.State[] states = RTMUnmarshaller.unmarshalStateList(params);
                
                Map<EBPInstanceReference, ActivityState> actStates = delegate.getExecutionControlManager().getActivities(session, states);
                
                // Only a non-empty map is marshalled. An empty result leaves respBody unchanged,
                // just as in the logoff branch.
                if (actStates.size() > 0) {
                    Element ret = createReturnElement(operationName, respBody);
                    RTMMarshaller.marshalActivityStateMap(actStates, ret, ret);
                }
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remExcContGetActivitiesIterator".equals(operationName)) {
            
            try {
                // #RemoteIterator<List<SerialisablePair<EBPInstanceReference , ActivityState>>> getActivitiesIterator(SessionToken sessionToken, State... states)
                
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                ActivityState.State[] states = RTMUnmarshaller.unmarshalStateList(params);
                
                // This branch returns the same kind of data as remExcContGetActivities, but in
                // pages: it does not marshal the entries, it keeps the RemoteIterator on the
                // server instead.
                RemoteIterator<List<SerialisablePair<EBPInstanceReference, ActivityState>>> absentees =
                    delegate.getExecutionControlManager().getActivitiesIterator(session, states);
                
                // add stores the iterator in the shared handler and returns its UUID. The client
                // receives only this ID and must pass it to the activitiesRemoteIterator
                // operations to page through the entries, extend the iterator's lifetime or drop
                // it. Because the handler is static, IDs from every exported delegate live in the
                // same handler.
                UUID iteratorID = iterators.add(absentees);
                
                Element ret = createReturnElement(operationName, respBody);
                // The UUID is the whole response body for this operation.
                BasicMarshaller.marshalUUID(iteratorID, ret);
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remExcContWaitForTermination".equals(operationName)) {
            
            try {
                // #ActivityState waitForTermination(SessionToken sessionToken, EBPInstanceReference activity, long timeToRespond) throws InterruptedException
                
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                
                params = XMLHelperTools.nextElement(params);
                // The third element is the long timeToRespond, which is passed to
                // waitForTermination unchanged.
                long timeToRespond = BasicUnmarshaller.unmarshalLong(params);
                
                try {
                    // waitForTermination declares InterruptedException, which the inner catch
                    // handles. Parse failures of the earlier elements still go to the outer
                    // catches.
                    ActivityState state = delegate.getExecutionControlManager().waitForTermination(session, activity, timeToRespond);
                    
                    // Unlike remExcContGetActivityState, this branch creates a return element
                    // without first checking the returned state.
                    Element ret = createReturnElement(operationName, respBody);
                    RTMMarshaller.marshalActivityState(state, ret, ret);
                    
                } catch (InterruptedException ie) {
                    // The InterruptedException itself is marshalled as a basic fault, using the
                    // same fault namespace as the IOException cases.
                    Element ret = logAndCreateFaultElement(ie, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                    BasicMarshaller.marshalBasicException(ie, ret, ret);
                }
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remExcContSuspendActivityTimeout".equals(operationName)) {
            
            try {
                // #Boolean suspendActivity(SessionToken sessionToken, EBPInstanceReference activity, long timeout) throws InterruptedException
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                
                params = XMLHelperTools.nextElement(params);
                // Here the third element is a long timeout, not a boolean, so this operation name
                // selects the timeout overload of suspendActivity on the manager.
                long timeout = BasicUnmarshaller.unmarshalLong(params);
                
                try {
                    // The timeout overload returns a Boolean. A null result adds no return
                    // element, while true or false is marshalled as the response.
                    Boolean responded = delegate.getExecutionControlManager().suspendActivity(session, activity, timeout);
                    
                    if (responded != null) {
                        Element ret = createReturnElement(operationName, respBody);
                        // The Boolean is unboxed into marshalBoolean; a return element exists only
                        // on this non-null path.
                        BasicMarshaller.marshalBoolean(responded, ret);
                    }
                } catch (InterruptedException ie) {
                    Element ret = logAndCreateFaultElement(ie, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                    BasicMarshaller.marshalBasicException(ie, ret, ret);
                }
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remExcContFinishActivityTimeout".equals(operationName)) {
            
            try {
                // #Boolean finishActivity(SessionToken sessionToken, EBPInstanceReference activity, long timeout) throws InterruptedException
                
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                
                params = XMLHelperTools.nextElement(params);
                long timeout = BasicUnmarshaller.unmarshalLong(params);
                
                try {
                    // Same pattern as the suspend timeout variant: a Boolean result, with no
                    // element when it is null and an InterruptedException mapped to a basic fault.
                    Boolean responded = delegate.getExecutionControlManager().finishActivity(session, activity, timeout);
                    
                    if (responded != null) {
                        Element ret = createReturnElement(operationName, respBody);
                        BasicMarshaller.marshalBoolean(responded, ret);
                    }
                } catch (InterruptedException ie) {
                    Element ret = logAndCreateFaultElement(ie, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                    BasicMarshaller.marshalBasicException(ie, ret, ret);
                }
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remExcContResetActivityTimeout".equals(operationName)) {
            
            try {
                // #Boolean resetActivity(SessionToken sessionToken, EBPInstanceReference activity, long timeout) throws InterruptedException
                
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                
                params = XMLHelperTools.nextElement(params);
                long timeout = BasicUnmarshaller.unmarshalLong(params);
                
                try {
                    // The reset timeout variant mirrors the finish and suspend timeout branches:
                    // three elements in, and a Boolean out when it is non-null.
                    Boolean responded = delegate.getExecutionControlManager().resetActivity(session, activity, timeout);
                    
                    if (responded != null) {
                        Element ret = createReturnElement(operationName, respBody);
                        BasicMarshaller.marshalBoolean(responded, ret);
                    }
                } catch (InterruptedException ie) {
                    Element ret = logAndCreateFaultElement(ie, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                    BasicMarshaller.marshalBasicException(ie, ret, ret);
                }
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remExcContSendSignalToActivityTimeout".equals(operationName)) {
            
            try {
                // #Boolean sendSignalToActivity(SessionToken sessionToken, EBPInstanceReference activity, int signal, long timeout) throws InterruptedException
                
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                
                params = XMLHelperTools.nextElement(params);
                int signal = BasicUnmarshaller.unmarshalInteger(params);
                
                params = XMLHelperTools.nextElement(params);
                // Four elements in order: token, activity, int signal, long timeout. Swapping the
                // last two would hand the timeout element to the integer unmarshaller and the
                // signal element to the long one.
                long timeout = BasicUnmarshaller.unmarshalLong(params);
                
                try {
                    // The manager overload with both a signal and a timeout is called here, and
                    // its Boolean result is handled like the other timeout variants.
                    Boolean responded = delegate.getExecutionControlManager().sendSignalToActivity(session, activity, signal, timeout);
                    
                    if (responded != null) {
                        Element ret = createReturnElement(operationName, respBody);
                        BasicMarshaller.marshalBoolean(responded, ret);
                    }
                } catch (InterruptedException ie) {
                    Element ret = logAndCreateFaultElement(ie, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                    BasicMarshaller.marshalBasicException(ie, ret, ret);
                }
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remActStartStartActivity".equals(operationName)) {
            
            try {
                // #SimpleSessionContext startActivity(SessionToken sessionToken, EBPInstanceReference activity, ExecutionMode executionMode, URI... exeMsgListener) throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                
                params = XMLHelperTools.nextElement(params);
                // The execution mode, third element, is unmarshalled by GLBUnmarshaller rather
                // than by a factory-based unmarshaller.
                ProcessConstants.ExecutionMode executionMode = GLBUnmarshaller.unmarshalExecutionMode(params);
                
                // params is moved on unconditionally. The next element, if there is one, is then
                // checked by tag name because the listener URI is optional.
                params = XMLHelperTools.nextElement(params);
                URI[] exeMsgListener = null;
                // Only an element tagged exeMsgListener is read, and at most one URI is taken even
                // though the delegate method accepts several. Without such an element,
                // exeMsgListener stays null and null is passed on.
                if (XMLHelperTools.hasTagName(params, new String[] { "exeMsgListener" })) {
                    URI orgURI = BasicUnmarshaller.unmarshalURI(params);
                    try {
                        // The client's URI goes through encodedScheme of the init data before
                        // registration, so the delegate receives the encoded form rather than the
                        // URI the client sent.
                        exeMsgListener = new URI[] { wsCSData.encodedScheme(orgURI) };
                    } catch (URISyntaxException urise) {
                        String msg =
                            "The designated URI of the ExecutionMessageNotification web service '%s' cannot be encoded. " +
                                "Cannot register it for notifications. " +
                                "Either provide a valid URI or use polling for the execution messages.";
                        // A listener URI that cannot be encoded is thrown as a WebServiceException
                        // instead of being written as a fault element. It is not an IOException,
                        // so the outer catches do not convert it.
                        throw new WebServiceException(String.format(msg, orgURI), urise);
                    }
                }
                
                try {
                    // The call goes through getRemoteActivityStarting. Each of the three checked
                    // exceptions it declares is turned into its own fault below.
                    SimpleSessionContext context =
                        delegate.getRemoteActivityStarting().startActivity(token, activity, executionMode, exeMsgListener);
                    
                    // A null context adds no return element.
                    if (context != null) {
                        Element ret = createReturnElement(operationName, respBody);
                        // The context marshaller also receives this provider's logger from
                        // getLogger.
                        RTMMarshaller.marshalSimpleSessionContext(context, ret, ret, getLogger());
                    }
                } catch (InvalidActivityStateException iase) {
                    // InvalidActivityStateException and WrongAgentException produce faults in the
                    // execution model namespace, while InvalidInstanceStateException produces one
                    // in the processmodel namespace, each filled by the marshaller of that model
                    // package.
                    Element ret = logAndCreateFaultElement(iase, instanceName, "http://bellero.de/adept2/xml1/model/execution", operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(iase, ret, ret);
                } catch (InvalidInstanceStateException iise) {
                    Element ret = logAndCreateFaultElement(iise, instanceName, "http://bellero.de/adept2/xml1/model/processmodel", operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(iise, ret, ret);
                } catch (WrongAgentException e) {
                    Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution", operationName, respBody);
                    EXMMarshaller.marshalWrongAgentException(e, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remActStartResumeActivity".equals(operationName)) {
            
            try {
                // #SimpleSessionContext resumeActivity(SessionToken sessionToken, EBPInstanceReference activity, URI... exeMsgListener) throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                
                // Resume takes no execution mode, so the optional listener element follows the
                // activity reference directly. Apart from that, the listener handling is the same
                // as in remActStartStartActivity.
                params = XMLHelperTools.nextElement(params);
                URI[] exeMsgListener = null;
                if (XMLHelperTools.hasTagName(params, new String[] { "exeMsgListener" })) {
                    URI orgURI = BasicUnmarshaller.unmarshalURI(params);
                    try {
                        exeMsgListener = new URI[] { wsCSData.encodedScheme(orgURI) };
                    } catch (URISyntaxException urise) {
                        String msg =
                            "The designated URI of the ExecutionMessageNotification web service '%s' cannot be encoded. " +
                                "Cannot register it for notifications. " +
                                "Either provide a valid URI or use polling for the execution messages.";
                        throw new WebServiceException(String.format(msg, orgURI), urise);
                    }
                }
                
                try {
                    // The session context is returned under the same rules as for startActivity:
                    // an element only when the context is non-null, and the same three typed
                    // faults.
                    SimpleSessionContext context = delegate.getRemoteActivityStarting().resumeActivity(token, activity, exeMsgListener);
                    
                    if (context != null) {
                        Element ret = createReturnElement(operationName, respBody);
                        RTMMarshaller.marshalSimpleSessionContext(context, ret, ret, getLogger());
                    }
                } catch (InvalidActivityStateException iase) {
                    Element ret = logAndCreateFaultElement(iase, instanceName, "http://bellero.de/adept2/xml1/model/execution", operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(iase, ret, ret);
                } catch (InvalidInstanceStateException iise) {
                    Element ret = logAndCreateFaultElement(iise, instanceName, "http://bellero.de/adept2/xml1/model/processmodel", operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(iise, ret, ret);
                } catch (WrongAgentException e) {
                    Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution", operationName, respBody);
                    EXMMarshaller.marshalWrongAgentException(e, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remActStartGetSimpleSessionContext".equals(operationName)) {
            
            try {
                // #SimpleSessionContext getSimpleSessionContext(SessionToken sessionToken, EBPInstanceReference activity, ExecutionMode executionMode) throws InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                
                params = XMLHelperTools.nextElement(params);
                // This operation reads exactly three elements, token, activity and execution mode;
                // no listener element is consulted.
                ProcessConstants.ExecutionMode executionMode = GLBUnmarshaller.unmarshalExecutionMode(params);
                
                try {
                    // getSimpleSessionContext declares the same three checked exceptions as
                    // startActivity, and they map to the same fault namespaces.
                    SimpleSessionContext context = delegate.getRemoteActivityStarting().getSimpleSessionContext(token, activity, executionMode);
                    
                    if (context != null) {
                        Element ret = createReturnElement(operationName, respBody);
                        RTMMarshaller.marshalSimpleSessionContext(context, ret, ret, getLogger());
                    }
                } catch (InvalidActivityStateException iase) {
                    Element ret = logAndCreateFaultElement(iase, instanceName, "http://bellero.de/adept2/xml1/model/execution", operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(iase, ret, ret);
                } catch (InvalidInstanceStateException iise) {
                    Element ret = logAndCreateFaultElement(iise, instanceName, "http://bellero.de/adept2/xml1/model/processmodel", operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(iise, ret, ret);
                } catch (WrongAgentException e) {
                    Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution", operationName, respBody);
                    EXMMarshaller.marshalWrongAgentException(e, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remActStartGetSimpleSessionContexts".equals(operationName)) {
            
            try {
                // #Pair<Map<EBPInstanceReference,SimpleSessionContext>, Map<EBPInstanceReference,Throwable>> getSimpleSessionContexts(SessionToken sessionToken, Collection<EBPInstanceReference> activities, ExecutionMode executionMode);
                
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                // The activities arrive as one list element and are unmarshalled into a collection
                // of references with the process model factory.
                Collection<EBPInstanceReference> activities = PMUnmarshaller.unmarshalEBPInstanceReferenceList(pmf, params);
                
                params = XMLHelperTools.nextElement(params);
                ProcessConstants.ExecutionMode executionMode = GLBUnmarshaller.unmarshalExecutionMode(params);
                
                // The pair holds one map of contexts per activity and one map of failures per
                // activity. Failures for single activities therefore travel inside the result
                // rather than as fault elements.
                Pair<Map<EBPInstanceReference, SimpleSessionContext>, Map<EBPInstanceReference, Throwable>> pair =
                    delegate.getRemoteActivityStarting().getSimpleSessionContexts(session, activities, executionMode);
                
                // The return element is created unconditionally, so even two empty maps produce a
                // response element.
                Element ret = createReturnElement(operationName, respBody);
                
                // Marshal SessionToken for use at the client side.
                SessionToken marshalSession = sf.getSessionToken(uris);
                // The token marshalled with the pair is a new one that sf creates for the URIs
                // stored by init, not the token the caller sent and that was read above.
                RTMMarshaller.marshalActivitySimpleSessionContextsThrowablePair(marshalSession, pair, ret, ret, getLogger());
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remRunEnvGetLocalisedActivityInstance".equals(operationName)) {
            
            try {
                // #ActivityInstance getLocalisedActivityInstance(SessionToken sessionToken, String sessionID) throws UnknownSessionException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                // The session ID is the plain text content of the second element, with no
                // unmarshaller involved. All remRunEnv and remProgMon branches read session IDs
                // this way.
                String sessionID = params.getTextContent();
                
                try {
                    // The activity instance comes from getRuntimeEnvironment. An
                    // UnknownSessionException for the session ID becomes a fault in the
                    // runtimeenvironment namespace.
                    ActivityInstance actInst = delegate.getRuntimeEnvironment().getLocalisedActivityInstance(token, sessionID);
                    
                    // A null activity instance adds no return element.
                    if (actInst != null) {
                        Element ret = createReturnElement(operationName, respBody);
                        EXMMarshaller.marshalEBPInstance(actInst, false, ret, ret, logger);
                    }
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("remRunEnvGetUnrepliedRequests".equals(operationName)) {
            
            try {
                // #List<ExecutionMessage> getUnrepliedRequests(SessionToken sessionToken, String sessionID) throws UnknownSessionException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                try {
                    // Unreplied requests are looked up by the session ID through the runtime
                    // environment.
                    List<ExecutionMessage> requests = delegate.getRuntimeEnvironment().getUnrepliedRequests(token, sessionID);
                    
                    // Both a null list and an empty list add no return element; only a non-empty
                    // list is marshalled.
                    if (requests != null && requests.size() > 0) {
                        Element ret = createReturnElement(operationName, respBody);
                        MsgExMarshaller.marshalExecutionMessageList(requests, ret, ret);
                    }
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remRunEnvReplyMessage".equals(operationName)) {
            
            try {
                // #boolean replyMessage(SessionToken sessionToken, ReplyMessage<?> reply) throws UnknownSessionException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                // The reply message is unmarshalled from the second element without any factory,
                // unlike references and data contexts.
                ReplyMessage<?> reply = MsgExUnmarshaller.unmarshalReplyMessage(params);
                
                try {
                    boolean awaited = delegate.getRuntimeEnvironment().replyMessage(token, reply);
                    
                    // A return element is always created, carrying the boolean that replyMessage
                    // returns.
                    Element ret = createReturnElement(operationName, respBody);
                    BasicMarshaller.marshalBoolean(awaited, ret);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remRunEnvGetApplicationState".equals(operationName)) {
            
            try {
                // #byte[] getApplicationState(SessionToken sessionToken, String sessionID, String savepoint) throws UnknownSessionException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                // The savepoint is an optional trailing element. When no third element exists,
                // null is passed to getApplicationState.
                String savepoint = null;
                if (params != null) {
                    savepoint = params.getTextContent();
                }
                
                try {
                    byte[] applicationState = delegate.getRuntimeEnvironment().getApplicationState(token, sessionID, savepoint);
                    
                    // A null byte array adds no return element, and a non-null one is marshalled
                    // as its content.
                    if (applicationState != null) {
                        Element ret = createReturnElement(operationName, respBody);
                        BasicMarshaller.marshalByteArray(applicationState, ret);
                    }
                    
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remRunEnvGetLastSavepoint".equals(operationName)) {
            
            try {
                // #String getLastSavepoint(SessionToken sessionToken, String sessionID) throws UnknownSessionException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                try {
                    // The last savepoint is looked up for the given session through the runtime
                    // environment.
                    String savepoint = delegate.getRuntimeEnvironment().getLastSavepoint(token, sessionID);
                    
                    if (savepoint != null) {
                        Element ret = createReturnElement(operationName, respBody);
                        // The savepoint string is written directly as the text content of the
                        // return element, without a marshaller, which mirrors how session IDs are
                        // read.
                        ret.setTextContent(savepoint);
                    }
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remRunEnvSetApplicationState".equals(operationName)) {
            
            try {
                // #void setApplicationState(SessionToken sessionToken, String sessionID, byte[] encodedState) throws UnknownSessionException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                byte[] applicationState = null;
                // The encoded state is an optional trailing element; when it is absent, null is
                // passed to setApplicationState.
                if (params != null) {
                    applicationState = BasicUnmarshaller.unmarshalByteArray(params);
                }
                
                try {
                    delegate.getRuntimeEnvironment().setApplicationState(token, sessionID, applicationState);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remRunEnvSetSavepoint".equals(operationName)) {
            
            try {
                // #void setSavepoint(SessionToken sessionToken, String sessionID, String savepoint, boolean flush, SerialisableDataContext dataContext) throws UnknownSessionException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                // Unlike in remRunEnvGetApplicationState, the savepoint here is required: the
                // third element's text is read without a null check, and the flush flag and the
                // optional data context must follow it.
                String savepoint = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                boolean flush = BasicUnmarshaller.unmarshalBoolean(params);
                
                params = XMLHelperTools.nextElement(params);
                SerialisableDataContext dataContext = null;
                if (params != null) {
                    // The data context is rebuilt with the runtime environment factory from init.
                    // It is the only optional element of this operation and must come last.
                    dataContext = RTMUnmarshaller.unmarshalSerialisableDataContext(ref, params);
                }
                
                try {
                    delegate.getRuntimeEnvironment().setSavepoint(token, sessionID, savepoint, flush, dataContext);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remRunEnvApplicationSuspended".equals(operationName)) {
            
            try {
                // #void applicationSuspended(SessionToken sessionToken, String sessionID, SerialisableDataContext dataContext) throws UnknownSessionException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                SerialisableDataContext dataContext = null;
                if (params != null) {
                    // As in the other application-lifecycle branches, a missing data-context
                    // element means null is passed to the runtime environment.
                    dataContext = RTMUnmarshaller.unmarshalSerialisableDataContext(ref, params);
                }
                
                try {
                    delegate.getRuntimeEnvironment().applicationSuspended(token, sessionID, dataContext);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remRunEnvApplicationReset".equals(operationName)) {
            
            try {
                // #void applicationReset(SessionToken sessionToken, String sessionID, SerialisableDataContext dataContext) throws UnknownSessionException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                SerialisableDataContext dataContext = null;
                if (params != null) {
                    // Reset reads the same elements as suspended: session ID, then an optional
                    // data context.
                    dataContext = RTMUnmarshaller.unmarshalSerialisableDataContext(ref, params);
                }
                
                try {
                    delegate.getRuntimeEnvironment().applicationReset(token, sessionID, dataContext);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remRunEnvApplicationResetTo".equals(operationName)) {
            
            try {
                // #void applicationResetTo(SessionToken sessionToken, String sessionID, String savepoint, SerialisableDataContext dataContext) throws UnknownSessionException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                String savepoint = null;
                // Both the savepoint and the dataContext are optional, so each is recognised by
                // tag name rather than by position. If the savepoint is absent, params is not
                // moved and the same element is tested for dataContext: a sessionID followed
                // directly by a dataContext gives a null savepoint and a parsed context.
                if (XMLHelperTools.hasTagName(params, new String[] { "savepoint" })) {
                    savepoint = params.getTextContent();
                    // params moves on only after a savepoint has been read, which keeps it on the
                    // possible dataContext element.
                    params = XMLHelperTools.nextElement(params);
                }
                
                SerialisableDataContext dataContext = null;
                // An element with any other tag is ignored, and dataContext stays null.
                if (XMLHelperTools.hasTagName(params, new String[] { "dataContext" })) {
                    dataContext = RTMUnmarshaller.unmarshalSerialisableDataContext(ref, params);
                }
                
                try {
                    delegate.getRuntimeEnvironment().applicationResetTo(token, sessionID, savepoint, dataContext);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remRunEnvApplicationResetToPreviousSavepoint".equals(operationName)) {
            
            try {
                // #void applicationResetToPreviousSavepoint(SessionToken sessionToken, String sessionID, SerialisableDataContext dataContext) throws UnknownSessionException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                SerialisableDataContext dataContext = null;
                if (params != null) {
                    // Reset-to-previous reads the same elements as reset: session ID, then an
                    // optional data context.
                    dataContext = RTMUnmarshaller.unmarshalSerialisableDataContext(ref, params);
                }
                
                try {
                    delegate.getRuntimeEnvironment().applicationResetToPreviousSavepoint(token, sessionID, dataContext);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remRunEnvApplicationClosed".equals(operationName)) {
            
            try {
                // #void applicationClosed(SessionToken sessionToken, String sessionID, SerialisableDataContext dataContext) throws UnknownSessionException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                SerialisableDataContext dataContext = null;
                if (null != params) {
                    // The closed notification reads the same optional data context; a null check
                    // guards the unmarshal call.
                    dataContext = RTMUnmarshaller.unmarshalSerialisableDataContext(ref, params);
                }
                
                try {
                    delegate.getRuntimeEnvironment().applicationClosed(token, sessionID, dataContext);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remRunEnvApplicationFailed".equals(operationName)) {
            
            try {
                // #void applicationFailed(SessionToken sessionToken, String sessionID, String errorMessage, String errorClassName, int errorCode, SerialisableDataContext dataContext) throws UnknownSessionException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                // The error message is the plain text content of the third element.
                String errorMessage = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                // The element after the error message is read as plain text and passed in the
                // errorClassName position of the signature above.
                String state = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                // The error code is the fifth element, read as an int; the data context after it
                // is optional.
                int errorCode = BasicUnmarshaller.unmarshalInteger(params);
                
                params = XMLHelperTools.nextElement(params);
                SerialisableDataContext dataContext = null;
                if (params != null) {
                    dataContext = RTMUnmarshaller.unmarshalSerialisableDataContext(ref, params);
                }
                
                try {
                    delegate.getRuntimeEnvironment().applicationFailed(token, sessionID, errorMessage, state, errorCode, dataContext);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remRunEnvApplicationFailedAFE".equals(operationName)) {
            
            try {
                // #void applicationFailed(SessionToken sessionToken, String sessionID, ApplicationFailedException e, SerialisableDataContext dataContext) throws UnknownSessionException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                // The failure arrives as a marshalled ApplicationFailedException rebuilt by
                // RTMUnmarshaller. This operation and remRunEnvApplicationFailedAEE select the two
                // exception-typed overloads of applicationFailed, while remRunEnvApplicationFailed
                // sends the failure's parts as separate elements.
                ApplicationFailedException afe = RTMUnmarshaller.unmarshalApplicationFailedException(params);
                
                params = XMLHelperTools.nextElement(params);
                SerialisableDataContext dataContext = null;
                if (params != null) {
                    dataContext = RTMUnmarshaller.unmarshalSerialisableDataContext(ref, params);
                }
                
                try {
                    delegate.getRuntimeEnvironment().applicationFailed(token, sessionID, afe, dataContext);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remRunEnvApplicationFailedAEE".equals(operationName)) {
            
            try {
                // #void applicationFailed(SessionToken sessionToken, String sessionID, ApplicationEnvironmentException e, SerialisableDataContext dataContext) throws UnknownSessionException;
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                // Same layout as the AFE variant, with an ApplicationEnvironmentException in third
                // place.
                ApplicationEnvironmentException aee = RTMUnmarshaller.unmarshalApplicationEnvironmentException(params);
                
                params = XMLHelperTools.nextElement(params);
                SerialisableDataContext dataContext = null;
                if (params != null) {
                    dataContext = RTMUnmarshaller.unmarshalSerialisableDataContext(ref, params);
                }
                
                try {
                    delegate.getRuntimeEnvironment().applicationFailed(token, sessionID, aee, dataContext);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remProgMonProgress".equals(operationName)) {
            
            try {
                // #void progress(SessionToken sessionToken, String sessionID) throws UnknownSessionException
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                try {
                    // Progress notifications go to the monitor returned by getProgressMonitor.
                    // Session errors produce the same runtimeenvironment fault as in the remRunEnv
                    // branches.
                    delegate.getProgressMonitor().progress(token, sessionID);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remProgMonBeginTaskIndef".equals(operationName)) {
            
            try {
                // #void beginTask(SessionToken sessionToken, String sessionID) throws UnknownSessionException
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                try {
                    // The operation names BeginTaskIndef and BeginTaskDet select the two beginTask
                    // overloads, without and with the overallWorkUnits integer.
                    delegate.getProgressMonitor().beginTask(token, sessionID);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remProgMonBeginTaskDet".equals(operationName)) {
            
            try {
                // #void beginTask(SessionToken sessionToken, String sessionID, int overallWorkUnits) throws UnknownSessionException
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                // The overallWorkUnits integer is the third element and is passed to the
                // three-argument beginTask.
                int overallWorkUnits = BasicUnmarshaller.unmarshalInteger(params);
                
                try {
                    delegate.getProgressMonitor().beginTask(token, sessionID, overallWorkUnits);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remProgMonEndTask".equals(operationName)) {
            
            try {
                // #void endTask(SessionToken sessionToken, String sessionID) throws UnknownSessionException
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                try {
                    // endTask reads only the token and the session ID.
                    delegate.getProgressMonitor().endTask(token, sessionID);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("remProgMonSetTaskState".equals(operationName)) {
            
            try {
                // #void setTaskState(SessionToken sessionToken, String sessionID, TaskState taskState) throws UnknownSessionException
                
                SessionToken token = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                params = XMLHelperTools.nextElement(params);
                String sessionID = params.getTextContent();
                
                params = XMLHelperTools.nextElement(params);
                // The task state is the third element, unmarshalled by RTMUnmarshaller.
                TaskState taskState = RTMUnmarshaller.unmarshalTaskState(params);
                
                try {
                    delegate.getProgressMonitor().setTaskState(token, sessionID, taskState);
                } catch (UnknownSessionException use) {
                    Element ret = logAndCreateFaultElement(use, instanceName, "http://bellero.de/adept2/xml1/model/runtimeenvironment", operationName, respBody);
                    RTMMarshaller.marshalUnknownSessionException(use, ret, ret);
                }
                
            } catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret = logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            } catch (IOException e) {
                Element ret = logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        } else if ("activitiesRemoteIteratorGetNext".equals(operationName)) {
            
            // #Collection<SerialisablePair<EBPInstanceReference,ActivityState>> getNext(UUID iteratorID, int count) throws DataSourceException, DataConsistencyException
            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            
            // Iterator operations carry no session token: the first element is the UUID returned
            // by remExcContGetActivitiesIterator, which the handler alone resolves. The second
            // element is the number of entries asked for.
            params = XMLHelperTools.nextElement(params);
            int count = BasicUnmarshaller.unmarshalInteger(params);
            
            try {
                // The handler is asked for up to count entries of the iterator identified by the
                // UUID, and returns them as a collection of reference and state pairs.
                Collection<SerialisablePair<EBPInstanceReference, ActivityState>> next = iterators.getNext(iteratorID, count);
                
                Element ret = createReturnElement(operationName, respBody);
                // A return element is always created and filled by the same activity-state map
                // marshaller that remExcContGetActivities uses.
                RTMMarshaller.marshalActivityStateMap(next, ret, ret);
                
            } catch (DataSourceException dse) {
                // A DataSourceException produces a fault in the util namespace, and a
                // DataConsistencyException one in the common model namespace.
                Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            } catch (DataConsistencyException dce) {
                Element ret = logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common", operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }
        } else if ("activitiesRemoteIteratorGetNextFrom".equals(operationName)) {
            
            // #Collection<SerialisablePair<EBPInstanceReference,ActivityState>> getNext(UUID iteratorID, int count, int start) throws DataSourceException, DataConsistencyException
            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            
            params = XMLHelperTools.nextElement(params);
            int count = BasicUnmarshaller.unmarshalInteger(params);
            
            params = XMLHelperTools.nextElement(params);
            // start is the third element, after count. A client that swaps the two values has its
            // count used as the start and its start used as the count.
            int start = BasicUnmarshaller.unmarshalInteger(params);
            
            try {
                Collection<SerialisablePair<EBPInstanceReference, ActivityState>> next = iterators.getNext(iteratorID, count, start);
                
                Element ret = createReturnElement(operationName, respBody);
                RTMMarshaller.marshalActivityStateMap(next, ret, ret);
                
            } catch (DataSourceException dse) {
                Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            } catch (DataConsistencyException dce) {
                Element ret = logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common", operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }
        } else if ("activitiesRemoteIteratorGetPrevious".equals(operationName)) {
            
            // #Collection<SerialisablePair<EBPInstanceReference,ActivityState>> getPrevious(UUID iteratorID, int count) throws DataSourceException, DataConsistencyException
            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            
            params = XMLHelperTools.nextElement(params);
            int count = BasicUnmarshaller.unmarshalInteger(params);
            
            try {
                // getPrevious takes the same two elements as getNext and returns its entries in
                // the same marshalled form.
                Collection<SerialisablePair<EBPInstanceReference, ActivityState>> prev = iterators.getPrevious(iteratorID, count);
                
                Element ret = createReturnElement(operationName, respBody);
                RTMMarshaller.marshalActivityStateMap(prev, ret, ret);
                
            } catch (DataSourceException dse) {
                Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            } catch (DataConsistencyException dce) {
                Element ret = logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common", operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }
        } else if ("activitiesRemoteIteratorGetAll".equals(operationName)) {
            
            // #Collection<SerialisablePair<EBPInstanceReference,ActivityState>> getAll(UUID iteratorID) throws DataSourceException, DataConsistencyException
            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            
            try {
                // getAll needs only the UUID.
                Collection<SerialisablePair<EBPInstanceReference, ActivityState>> all = iterators.getAll(iteratorID);
                
                Element ret = createReturnElement(operationName, respBody);
                RTMMarshaller.marshalActivityStateMap(all, ret, ret);
                
            } catch (DataSourceException dse) {
                Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            } catch (DataConsistencyException dce) {
                Element ret = logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common", operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }
        } else if ("activitiesRemoteIteratorIsSnapshot".equals(operationName)) {
            
            // #boolean isSnapshot(UUID iteratorID) throws DataSourceException
            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            
            try {
                // isSnapshot declares only DataSourceException, so this branch has a single fault
                // path. Its boolean answer goes into a return element in the collection namespace.
                boolean isSnapshot = iterators.isSnapshot(iteratorID);
                
                Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalBoolean(isSnapshot, ret);
            } catch (DataSourceException dse) {
                Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
        } else if ("activitiesRemoteIteratorIsForwardOnly".equals(operationName)) {
            
            // #boolean isForwardOnly(UUID iteratorID) throws DataSourceException
            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            
            try {
                // isForwardOnly follows the same pattern as isSnapshot.
                boolean isForwardOnly = iterators.isForwardOnly(iteratorID);
                
                Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalBoolean(isForwardOnly, ret);
            } catch (DataSourceException dse) {
                Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
        } else if ("activitiesRemoteIteratorGetRemainingAliveTime".equals(operationName)) {
            
            // #long getRemainingAliveTime(UUID iteratorID)
            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            
            // This is the one iterator operation here that catches no exception, so it has no
            // fault element path in this method.
            long remAliveTime = iterators.getRemainingAliveTime(iteratorID);
            
            Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
            BasicMarshaller.marshalLong(remAliveTime, ret);
            
        } else if ("activitiesRemoteIteratorKeepAlive".equals(operationName)) {
            
            // #long keepAlive(UUID iteratorID, long aliveTime) throws DataSourceException
            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            
            params = XMLHelperTools.nextElement(params);
            long aliveTime = BasicUnmarshaller.unmarshalLong(params);
            
            try {
                // keepAlive takes the requested alive time as a long and returns a remaining alive
                // time, which is sent back as a long.
                long remAliveTime = iterators.keepAlive(iteratorID, aliveTime);
                
                Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalLong(remAliveTime, ret);
            } catch (DataSourceException dse) {
                Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
        } else if ("activitiesRemoteIteratorDrop".equals(operationName)) {
            
            // #void drop(UUID iteratorID) throws DataSourceException
            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            
            try {
                // Drops the iterator from the shared handler; a later operation on the same UUID
                // goes to the handler without it.
                iterators.drop(iteratorID);
                
                // createEmptyResponse adds an element even for this void operation, unlike the
                // delegated void operations above, which add nothing on success.
                createEmptyResponse("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
            } catch (DataSourceException dse) {
                Element ret = logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util", operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
        } else {
            // An unknown operation is thrown as a WebServiceException that names the operation,
            // rather than written as a fault element into respBody.
            String msg = "The operation '%s' is not valid for the RuntimeService web service.";
            throw new WebServiceException(String.format(msg, operationName));
        }
    }
}
