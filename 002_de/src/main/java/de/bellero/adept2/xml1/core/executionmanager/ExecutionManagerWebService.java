/*
 * Exposes an ExecutionManager as a message-based SOAP provider. Each incoming operation name is
 * mapped to a call on a registered delegate, and the result or a typed fault is written into the
 * SOAP response body. The static init method must run first: it stores the session factory, the
 * process model and execution factories, the service URIs and fresh remote iterator handlers that
 * every request reads. exportService then binds a delegate and its validation choices to a simple
 * service name, and invokeMethod picks that delegate for each request. Every operation except the
 * remote iterator ones reads a session token as its first parameter element. Iterator results are
 * parked in the handlers and later paged by their UUID.
 */
package de.bellero.adept2.xml1.core.executionmanager;

import de.bellero.adept2.base.communication.webservice.WSProviderInitData;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.execution.AgentUnknownException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.configuration.CNFMarshaller;
import de.bellero.adept2.xml1.base.service.AbstractWebServiceProvider;
import de.bellero.adept2.xml1.base.service.ServMarshaller;
import de.bellero.adept2.xml1.base.sessionmanagement.SMMarshaller;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;
import de.bellero.adept2.xml1.model.common.CMNMarshaller;
import de.bellero.adept2.xml1.model.common.collection.RemoteIteratorHandler;
import de.bellero.adept2.xml1.model.datamanagement.DTMMarshaller;
import de.bellero.adept2.xml1.model.datamanagement.DTMUnmarshaller;
import de.bellero.adept2.xml1.model.execution.EXMMarshaller;
import de.bellero.adept2.xml1.model.execution.EXMUnmarshaller;
import de.bellero.adept2.xml1.model.globals.GLBUnmarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMMarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMUnmarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;
import de.bellero.adept2.xml1.util.UtilMarshaller;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.soap.SOAPBody;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;

import org.apache.commons.configuration2.Configuration;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The execution manager implemented as a JAX-WS based SOAP web service.
 * <p/>
 * This service is implemented as a web service provider. The message-based invocation is taken care of the parent
 * class and the dispatching is done by this class overriding
 * {@link #invokeMethod(ExecutionManager, String, String, Element, SOAPBody)}.
 *
 */
@WebServiceProvider
public class ExecutionManagerWebService extends AbstractWebServiceProvider<ExecutionManager> {

    /**
     * The declaration of the endpoints for this service to be used for the programmatic deployment of this service.
     *
     */
    protected static final String ENDPOINT_DECLARATION =
            "<endpoints xmlns=\"http://java.sun.com/xml/ns/jax-ws/ri/runtime\" version=\"2.0\">"

            //this provider's endpoint
            + "<endpoint name=\"" + ExecutionManager.class.getSimpleName() + "/%1$s\" "
            + "implementation=\"" + ExecutionManagerWebService.class.getCanonicalName() + "\" "
            + "wsdl=\"WEB-INF/wsdl/core/executionmanager/Service.wsdl\" "
            + "service=\"{http://bellero.de/adept2/xml1/core/executionmanager}ExecutionManager\" "
            + "port=\"{http://bellero.de/adept2/xml1/core/executionmanager}ExecutionManagerSOAPPort\" "
            + "url-pattern=\"%%1$s\" />"

            //the endpoint of the dummy InstanceStateNotificationService
            + "<endpoint name=\"InstanceStateNotification/%1$s\" "
            + "implementation=\"" + DummyInstStateNotificationService.class.getCanonicalName() + "\" "
            + "wsdl=\"WEB-INF/wsdl/core/executionmanager/InstanceStateNotification.wsdl\" "
            + "service=\"{http://bellero.de/adept2/xml1/core/executionmanager}InstanceStateNotification\" "
            + "port=\"{http://bellero.de/adept2/xml1/core/executionmanager}InstanceStateNotificationSOAPPort\" "
            + "url-pattern=\"%%1$sInstanceStateNotification/\" />"

            + "</endpoints>";

    /** Module specific logger */
    protected final static Logger logger = LoggerTools.getLogger(ExecutionManagerWebService.class);

    /** The concrete ExecutionManager to which this service provider forwards the invocations */
    static final Map<String, ExecutionManager> delegates = new HashMap<String, ExecutionManager>();

    /** The services for which to validate the requests against the schema */
    static final Set<String> valReqServices = new HashSet<String>();

    /** The services for which to validate the responses against the schema */
    static final Set<String> valRespServices = new HashSet<String>();

    /** The remote iterator handler for template IDs */
    static RemoteIteratorHandler<List<UUID>> templateIDIterators;

    /** The remote iterator handler for template references */
    static RemoteIteratorHandler<List<TemplateReference>> templateRefIterators;

    /** The remote iterator handler for qualified agents */
    static RemoteIteratorHandler<List<QualifiedAgent>> qaIterators;

    /** The schema to validate incoming and outgoing messages. */
    static volatile Schema schema;

    /** The data for this web service to be ready for communication. */
    static WSProviderInitData wsCSData;

    /** The factory to initialize the proper session tokens */
    static SessionFactory sf;

    /** The model factory for process models handed to and from the execution manager */
    static ProcessModelFactory pmf;

    /** The model factory for execution related objects */
    static ExecutionFactory ef;

    /** The URIs of this web service */
    static URI[] uris;

    /**
     * Sets this provider to be ready to communicate.
     * 
     * @param initData
     *        the data needed to get the provider ready for communication
     * @throws ServiceNotKnownException
     *         thrown, if some needed service could not be retrieved from the {@link Registry}
     */
    public static void init(WSProviderInitData initData) throws ServiceNotKnownException {
        // Keeps the init data because the request branches later call its encodedScheme method to
        // rewrite listener URIs. Must run before any request or shutdown: invokeMethod
        // dereferences sf, pmf, ef and the iterator handlers that are only assigned here. If a
        // lookup below throws ServiceNotKnownException, the fields assigned before it keep their
        // new values and the rest keep their old ones.
        wsCSData = initData;
        sf = initData.get();
        Registry registry = initData.getRegistry();
        // Both factories are looked up in the registry under fixed names and are passed to the
        // unmarshalers that rebuild instance references and execution contexts from request XML.
        pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
        ef = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
        // These URIs become the identity for the session tokens that sf creates when an execution
        // context is marshaled for a response, so serialization runs under this service's own
        // session rather than the caller's.
        uris = initData.getServiceURIs();

        // Each call creates new handlers and replaces the old ones, so iterator IDs handed out
        // before a second init can no longer be resolved through these fields. The three handlers
        // are separate registries: an ID issued by one cannot be used with another.
        templateIDIterators = new RemoteIteratorHandler<List<UUID>>();
        templateRefIterators = new RemoteIteratorHandler<List<TemplateReference>>();
        qaIterators = new RemoteIteratorHandler<List<QualifiedAgent>>();
    }

    /**
     * Prepares an exported web service to be deployed by filling in the given service name into the declaration of the
     * endpoints.
     * 
     * @param simpleServiceName
     *        The simple name of the service given by the API-based storage communication service.
     * @return The endpoint declaration as a <code>String</code> (after required transformation was done).
     */
    public static String prepareExport(String simpleServiceName) {
        // Only the single-percent placeholders are filled; each doubled percent collapses to one
        // and stays a placeholder for a later formatting step. For example, prepareExport("EM1")
        // gives endpoint names "ExecutionManager/EM1" and "InstanceStateNotification/EM1",
        // url-pattern "%1$s" for this provider and "%1$sInstanceStateNotification/" for the
        // notification endpoint.
        return String.format(ENDPOINT_DECLARATION, simpleServiceName);
    }

    /**
     * Registers the given delegate for the given service name and sets up the validation of requests and responses.
     * 
     * @param simpleServiceName
     *        The simple name of the service given by the API-based storage communication service.
     * @param delegate
     *        the delegate, to which all operations shall be forwarded
     * @param validateRequests
     *        true to validate all requests according to the corresponding XML Schema files, false to not validate them
     * @param validateResponses
     *        true to validate all responses according to the corresponding XML Schema files, false to not validate them
     * @throws AbortServiceException
     *         if the schema for validation could not be loaded
     */
    public static void exportService(String simpleServiceName, ExecutionManager delegate, boolean validateRequests,
            boolean validateResponses) throws AbortServiceException {
        // The delegate is registered before the schema is loaded, so it is already in the map when
        // schema loading fails and AbortServiceException is thrown. Exporting the same name again
        // replaces the earlier delegate and, through the branches below, also updates its
        // validation entries.
        delegates.put(simpleServiceName, delegate);

        // Either flag is enough to need the schema, because a single shared schema is used for
        // both requests and responses.
        if (validateRequests || validateResponses) {
            // The schema is loaded at most once per successful load and then shared by every
            // service name. The field is volatile, so request threads that read it in
            // getSchema(String, boolean) see the loaded value.
            if (schema == null) {
                try {
                    // Loads by class rather than per request. A SAXException is wrapped together
                    // with the service name so the caller learns which export could not be
                    // validated.
                    schema = getSchema(ExecutionManagerWebService.class);
                } catch (SAXException saxe) {
                    String msg = "Could not load the schema for exporting the execution"
                        + " manager '%s' as web service. Aborting.";
                    throw new AbortServiceException(String.format(msg, simpleServiceName), saxe);
                }
            }

            // Request and response validation are tracked in separate sets, so a service can
            // validate in one direction only.
            if (validateRequests) {
                valReqServices.add(simpleServiceName);
            }

            if (validateResponses) {
                valRespServices.add(simpleServiceName);
            }
        } else {
            // When this export requests no validation at all, only this service name is taken out
            // of the validation sets. The shared schema stays loaded for other service names.
            valReqServices.remove(simpleServiceName);
            valRespServices.remove(simpleServiceName);
        }
    }

    /**
     * Unregisters the delegate and the validation settings of the given service name.
     * 
     * @param simpleServiceName
     *        the service name of the associated delegate
     */
    public static void unregisterService(String simpleServiceName) {
        // Only the per-name entries are removed. The shared schema and the iterator handlers stay
        // in place for other names, and removing an unknown name has no effect.
        delegates.remove(simpleServiceName);
        valReqServices.remove(simpleServiceName);
        valRespServices.remove(simpleServiceName);
    }

    /**
     * Shuts down the remote iterator handlers of this web service.
     */
    public static void shutdown() {
        // Ends all three iterator handlers. They are assigned only in init, so init must have run
        // first.
        templateIDIterators.shutdown();
        templateRefIterators.shutdown();
        qaIterators.shutdown();
    }

    /**
     * Looks up the delegate for the request's service name. Gives null for a name never exported
     * or already unregistered.
     */
    @Override
    protected ExecutionManager getDelegate(String simpleServiceName) {
        return delegates.get(simpleServiceName);
    }

    /**
     * Gives the plain interface name "ExecutionManager", the same prefix that the endpoint
     * declaration uses for this provider's endpoint name.
     */
    @Override
    protected String getServiceTypeName() {
        return ExecutionManager.class.getSimpleName();
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * The same namespace appears in the service and port QNames of the endpoint declaration, so
     * changing one without the other breaks the match with the WSDL.
     */
    @Override
    protected String getNamespaceURI() {
        return "http://bellero.de/adept2/xml1/core/executionmanager";
    }

    /**
     * Hands out the shared schema only when this service name is enrolled for the requested
     * direction, and null otherwise.
     */
    @Override
    protected Schema getSchema(String simpleServiceName, boolean response) {
        Schema ret = null;

        // For example, a service exported with validateRequests true and validateResponses false
        // gets the schema for requests (response false, in valReqServices) and null for responses.
        // A name that was never exported gets null in both directions.
        if ((response && valRespServices.contains(simpleServiceName))
                || (!response && valReqServices.contains(simpleServiceName))) {
            ret = schema;
        }

        return ret;
    }

    /** {@inheritDoc} */
    @Override
    protected void invokeMethod(ExecutionManager delegate, String instanceName, String operationName,
            Element firstParam, SOAPBody respBody) {
        // params works as a cursor over sibling parameter elements. Each branch reads one value
        // and then moves with nextElement, so the reads must follow the element order of the
        // operation signature given in each branch's comment. Results are written only into a
        // return element created after the delegate call succeeds, and each fault path builds its
        // own fault element instead.
        Element params = firstParam;

        if ("instContCreateInstanceDataContainer".equals(operationName)) {
            //instContCreateInstanceDataContainer(session:SessionToken, templateID:UUID):InstanceDataContainer

            try {
                // Every branch outside the remote iterator group starts by rebuilding the caller's
                // session token with the shared session factory. Errors raised here fall into the
                // outer IOException and ClassNotFoundException handlers of the branch.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                // Moves past the session element to the template UUID, the second and last
                // parameter of this operation.
                params = XMLHelperTools.nextElement(params);
                UUID templateID = BasicUnmarshaller.unmarshalUUID(params);

                // Delegated to the instance control facade. No domain exceptions are caught for
                // this operation, so only I/O and class-loading failures become faults here.
                InstanceDataContainer dataContainer =
                        delegate.getInstanceControl().createInstanceDataContainer(session, templateID);

                // The return element is created only after the delegate has returned, so a failure
                // never leaves a half-filled return element next to a fault element.
                Element ret = createReturnElement(operationName, respBody);

                DTMMarshaller.marshalInstanceDataContainer(dataContainer, ret, ret);
            }
            catch (ClassNotFoundException cnfe) {
                // A ClassNotFoundException is reported as an IOException with the same message.
                // The client then receives the generic basic-namespace exception format, which it
                // already knows from plain I/O failures.
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                // I/O failures from unmarshalling, the delegate or marshalling are logged and
                // turned into a fault in the basic namespace.
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContGetPublicDataContext".equals(operationName)) {
            //instContGetPublicDataContext(session:SessionToken, templateID:UUID):ParameterDataContext

            try {
                // Same parameter layout as instance data container creation: a session token
                // followed by a template UUID.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                params = XMLHelperTools.nextElement(params);
                UUID templateID = BasicUnmarshaller.unmarshalUUID(params);

                // Reads the public data context of a template from the instance control facade.
                // Like the previous operation, it declares no domain faults.
                ParameterDataContext pdc =
                        delegate.getInstanceControl().getPublicDataContext(session, templateID);

                Element ret = createReturnElement(operationName, respBody);

                // The logger is passed on to the marshaler, so it can log problems with individual
                // parameters while writing the context.
                EXMMarshaller.marshalParameterDataContext(pdc, ret, ret, getLogger());

            }
            catch (ClassNotFoundException cnfe) {
                // Class-loading failures are folded into an IOException here too, so both failures
                // look the same on the wire.
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName,
                                "http://bellero.de/adept2/xml1/basic", operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContCreateAndStartInstance".equals(operationName)) {
            //instContCreateAndStartInstance(session:SessionToken, templateID:UUID, stateListener:URI[]):UUID

            try {
                // Parameters are a session token, a template UUID and an optional stateListener
                // array.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                params = XMLHelperTools.nextElement(params);
                UUID templateID = BasicUnmarshaller.unmarshalUUID(params);

                // After this step params may point to something other than a stateListener
                // element. The tag check below decides whether a listener was sent at all.
                params = XMLHelperTools.nextElement(params);
                URI[] stateListener = null;
                // Without a stateListener element, stateListener stays null and the instance is
                // started without notification targets.
                if (XMLHelperTools.hasTagName(params, "stateListener")) {
                    // Only the first URI of the received array is used. Any further entries are
                    // ignored, and the array handed to the delegate always has exactly one
                    // element.
                    URI[] orgURIs = BasicUnmarshaller.unmarshalURIArray(params);

                    try {
                        // The URI is rewritten by the provider init data before registration. For
                        // example, a listener sent as a plain service URI reaches the delegate in
                        // the encoded form that encodedScheme produces.
                        stateListener = new URI[] { wsCSData.encodedScheme(orgURIs[0]) };
                    }
                    catch (URISyntaxException urise) {
                        String msg = "The designated URI of the InstanceStateNotification "
                            + "web service '%s' cannot be encoded. Cannot register it for notifications. Use a valid URI.";
                        // WebServiceException is unchecked and is not caught by the IOException or
                        // ClassNotFoundException handlers of this branch. It therefore leaves
                        // invokeMethod and reaches the provider base class instead of becoming a
                        // typed fault.
                        throw new WebServiceException(String.format(msg, orgURIs[0]), urise);
                    }
                }

                // The inner try covers only the delegate call and result marshalling. Template and
                // data container faults get their own namespaces, while unmarshalling problems
                // fall through to the outer handlers.
                try {
                    // The new instance ID is the only content of the response.
                    UUID instanceID =
                            delegate.getInstanceControl().createAndStartInstance(session, templateID, stateListener);

                    Element ret = createReturnElement(operationName, respBody);

                    BasicMarshaller.marshalUUID(instanceID, ret);
                }
                catch (InvalidTemplateStateException e) {
                    // A template in the wrong state produces a process model fault rather than a
                    // basic one, so clients can tell it apart from transport problems.
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidTemplateStateException(e, ret, ret);
                }
                catch (InvalidDataContainerException e) {
                    // Data container problems found while starting are marshaled in the data
                    // management namespace.
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/datamanagement",
                                    operationName, respBody);
                    DTMMarshaller.marshalInvalidDataContainerException(e, ret, ret);
                }
            }
            catch (ClassNotFoundException cnfe) {
                // These outer handlers also cover the unmarshalling done before the inner try.
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContCreateAndStartInstanceContext".equals(operationName)) {
            //instContCreateAndStartInstanceContext(session:SessionToken, templateID:UUID, execContext:ExecutionContext, stateListener:URI[]):UUID

            try {
                // Like createAndStartInstance, but with a caller-supplied execution context
                // between the template ID and the optional listener.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                params = XMLHelperTools.nextElement(params);
                UUID templateID = BasicUnmarshaller.unmarshalUUID(params);

                params = XMLHelperTools.nextElement(params);
                // Rebuilding the context needs both factories, so init must have run before any
                // request reaches this branch.
                ExecutionContext context = EXMUnmarshaller.unmarshalExecutionContext(pmf, ef, params);

                // The cursor always advances past the context, so the listener check below looks
                // at the element after it, or at null when none follows.
                params = XMLHelperTools.nextElement(params);

                URI[] stateListener = null;
                // Same optional-listener rule as the plain variant: only the first URI is used,
                // and an encoding failure escapes as WebServiceException.
                if (XMLHelperTools.hasTagName(params, "stateListener")) {
                    URI[] orgURIs = BasicUnmarshaller.unmarshalURIArray(params);

                    try {
                        stateListener = new URI[] { wsCSData.encodedScheme(orgURIs[0]) };
                    }
                    catch (URISyntaxException urise) {
                        String msg = "The designated URI of the InstanceStateNotification "
                            + "web service '%s' cannot be encoded. Cannot register it for notifications. Use a valid URI.";
                        throw new WebServiceException(String.format(msg, orgURIs[0]), urise);
                    }
                }

                try {
                    // The fourth argument is always passed as null. This branch never gives the
                    // delegate a value for that position.
                    UUID instanceID =
                            delegate.getInstanceControl().createAndStartInstance(session, templateID, context, null,
                                    stateListener);

                    Element ret = createReturnElement(operationName, respBody);

                    BasicMarshaller.marshalUUID(instanceID, ret);
                }
                catch (InvalidTemplateStateException e) {
                    // Template state and data container faults are mapped exactly as in the plain
                    // createAndStartInstance branch.
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidTemplateStateException(e, ret, ret);
                }
                catch (InvalidDataContainerException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/datamanagement",
                                    operationName, respBody);
                    DTMMarshaller.marshalInvalidDataContainerException(e, ret, ret);
                }
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContCreateAndStartSubInstance".equals(operationName)) {
            //instContCreateAndStartSubInstance(session:SessionToken, superInstanceActivity:EBPInstanceReference, execContext:ExecutionContext, stateListener:URI[]):UUID

            try {
                // Starts a sub-instance under an activity of a parent instance. The parameters are
                // a session token, the parent activity reference, an execution context and an
                // optional listener.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                // The parent activity reference is rebuilt with the process model factory, which
                // the unmarshaler needs in order to create model objects.
                EBPInstanceReference superInstanceActivity =
                        PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                params = XMLHelperTools.nextElement(params);

                // The execution context is read right after the activity reference, following the
                // signature order.
                ExecutionContext context = EXMUnmarshaller.unmarshalExecutionContext(pmf, ef, params);

                URI[] stateListener = null;
                // The cursor advance happens before the tag test, so a missing listener simply
                // leaves stateListener null.
                params = XMLHelperTools.nextElement(params);
                if (XMLHelperTools.hasTagName(params, "stateListener")) {
                    URI[] orgURIs = BasicUnmarshaller.unmarshalURIArray(params);

                    try {
                        stateListener = new URI[] { wsCSData.encodedScheme(orgURIs[0]) };
                    }
                    catch (URISyntaxException urise) {
                        String msg = "The designated URI of the InstanceStateNotification "
                            + "web service '%s' cannot be encoded. Cannot register it for notifications. Use a valid URI.";
                        throw new WebServiceException(String.format(msg, orgURIs[0]), urise);
                    }
                }

                try {
                    // Returns the ID of the new sub-instance. Template state and data container
                    // faults are reported with the same namespaces as top-level starts.
                    UUID instanceID =
                            delegate.getInstanceControl().createAndStartSubInstance(session, superInstanceActivity,
                                    context, stateListener);

                    Element ret = createReturnElement(operationName, respBody);

                    BasicMarshaller.marshalUUID(instanceID, ret);
                }
                catch (InvalidTemplateStateException e) {
                    // Even for a sub-instance, a bad template state is reported as a process model
                    // fault.
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidTemplateStateException(e, ret, ret);
                }
                catch (InvalidDataContainerException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/datamanagement",
                                    operationName, respBody);
                    DTMMarshaller.marshalInvalidDataContainerException(e, ret, ret);
                }
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContGetInstantiableTemplates".equals(operationName)) {
            //instContGetInstantiableTemplates(session:SessionToken, includeOutdated:boolean):List<UUID>

            try {
                // The second parameter is a boolean that decides whether outdated templates are
                // included.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                // Parses the includeOutdated element as a boolean. A missing element is not
                // defaulted here, unlike in the inconsistency check branch.
                boolean includeOutdated = BasicUnmarshaller.unmarshalBoolean(params);

                Set<UUID> templates =
                        delegate.getInstanceControl().getInstantiableTemplates(session, includeOutdated);

                // A null or empty set produces no return element at all, so the response body
                // holds only what the base class added. Clients must treat an absent result as an
                // empty list.
                if (templates != null && templates.size() > 0) {
                    Element ret = createReturnElement(operationName, respBody);
                    BasicMarshaller.marshalUUIDList(templates, ret, ret);
                }
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContGetInstantiableTemplatesIterator".equals(operationName)) {
            //instContGetInstantiableTemplatesIterator(session:SessionToken, includeOutdated:boolean):RemoteIterator<List<UUID>>

            try {
                // Returns an iterator handle instead of the full set. The client then pages
                // through the results with the uuidRemoteIterator operations further down.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                boolean includeOutdated = BasicUnmarshaller.unmarshalBoolean(params);

                // The remote iterator stays on the server side. Only its ID generated by the
                // handler crosses the wire.
                RemoteIterator<List<UUID>> instTempls =
                        delegate.getInstanceControl().getInstantiableTemplatesIterator(session, includeOutdated);

                // Registered in templateIDIterators. The returned ID is valid only with the
                // uuidRemoteIterator operations, which read from the same handler.
                UUID iteratorID = templateIDIterators.add(instTempls);
                Element ret = createReturnElement(operationName, respBody);

                // The response holds only the iterator ID, never template data.
                BasicMarshaller.marshalUUID(iteratorID, ret);
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContGetTemplateReference".equals(operationName)) {
            //instContGetTemplateReference(session:SessionToken, templateID:UUID):TemplateReference

            try {
                // Parameters are a session token and a template UUID. The result is a single
                // template reference.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                UUID templateID = BasicUnmarshaller.unmarshalUUID(params);

                // No null check follows, unlike the set-valued operations, so the reference is
                // passed to the marshaler whatever the delegate returned.
                TemplateReference ref =
                        delegate.getInstanceControl().getTemplateReference(session, templateID);
                Element ret = createReturnElement(operationName, respBody);

                // Writes the reference into the return element with the process model marshaler.
                PMMarshaller.marshalTemplateReference(ref, ret, ret);
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContGetInstantiableTemplateReferences".equals(operationName)) {
            //instContGetInstantiableTemplateReferences(session:SessionToken, includeOutdated:boolean):List<TemplateReference>

            try {
                // Same input as instContGetInstantiableTemplates, but the result holds full
                // template references instead of bare IDs.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                boolean includeOutdated = BasicUnmarshaller.unmarshalBoolean(params);

                Set<TemplateReference> instTemplRefs =
                        delegate.getInstanceControl().getInstantiableTemplateReferences(session, includeOutdated);

                // As with the ID variant, a null or empty result leaves out the return element
                // entirely.
                if (instTemplRefs != null && instTemplRefs.size() > 0) {
                    Element ret = createReturnElement(operationName, respBody);
                    // Each reference in the set is marshaled as an entry of a template reference
                    // list.
                    PMMarshaller.marshalTemplateReferenceList(instTemplRefs, ret, ret);
                }
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContGetInstantiableTemplateReferencesIterator".equals(operationName)) {
            //instContGetInstantiableTemplateReferencesIterator(session:SessionToken, includeOutdated:boolean):RemoteIterator<List<TemplateReference>>

            try {
                // Iterator variant of the template reference query. The handle is paged with the
                // templateReferenceRemoteIterator operations.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                boolean includeOutdated = BasicUnmarshaller.unmarshalBoolean(params);

                RemoteIterator<List<TemplateReference>> instTemplRefs =
                        delegate.getInstanceControl().getInstantiableTemplateReferencesIterator(session,
                                includeOutdated);

                // Stored in templateRefIterators, so only the templateReference iterator
                // operations can resolve this ID.
                UUID iteratorID = templateRefIterators.add(instTemplRefs);
                Element ret = createReturnElement(operationName, respBody);

                BasicMarshaller.marshalUUID(iteratorID, ret);
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContCheckForAndFixInconsistencies".equals(operationName)) {
            // instContCheckForAndFixInconsistencies(session : SessionToken, instanceId : UUID, considerRunningActivities : boolean) : Pair< Boolean, InstanceExecutionStatus >

            try {
                // Parameters are a session token, an instance UUID and an optional boolean that
                // says whether running activities are considered.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                UUID instId = BasicUnmarshaller.unmarshalUUID(params);
                params = XMLHelperTools.nextElement(params);

                // Defaults to false when the request ends after the instance ID. This is the only
                // place in the file where a trailing boolean parameter is optional.
                boolean considerRunning = false;
                // nextElement yields null when no sibling element follows, so this test tells an
                // omitted flag apart from a sent one.
                if (null != params) {
                    considerRunning = BasicUnmarshaller.unmarshalBoolean(params);
                }

                // The delegate returns whether something was fixed together with the instance's
                // resulting execution status.
                Pair<Boolean, ProcessConstants.InstanceExecutionStatus> pair =
                        delegate.getInstanceControl().checkForAndFixInconsistencies(session, instId, considerRunning);
                Element ret = createReturnElement(operationName, respBody);

                // Both parts of the pair are written into one return element.
                EXMMarshaller.marshalBooleanInstanceExecutionStatusPair(pair, ret);
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            catch (DataConsistencyException dce) {
                // Caught at the outer level, so a data consistency fault is produced whichever
                // step throws it.
                Element ret = logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
                    operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }
        }
        else if ("instContSuspendInstance".equals(operationName)) {
            //instContSuspendInstance(session:SessionToken, instanceID:UUID, propagateToRunningActs:boolean):boolean 

            try {
                // Parameters are a session token, an instance UUID and the propagateToRunningActs
                // flag.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                UUID instanceID = BasicUnmarshaller.unmarshalUUID(params);

                params = XMLHelperTools.nextElement(params);
                // The propagation flag is required: it is read unconditionally after the instance
                // ID.
                boolean propagateToRunningActs = BasicUnmarshaller.unmarshalBoolean(params);

                try {
                    // The boolean result says whether the suspension happened and is echoed
                    // unchanged to the client.
                    boolean suspended =
                            delegate.getInstanceControl().suspendInstance(session, instanceID,
                                    propagateToRunningActs);
                    Element ret = createReturnElement(operationName, respBody);

                    BasicMarshaller.marshalBoolean(suspended, ret);
                }
                catch (InvalidInstanceStateException e) {
                    // An instance in a state that cannot be suspended produces a process model
                    // fault.
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContResumeInstance".equals(operationName)) {
            //instContResumeInstance(session:SessionToken, instanceID:UUID) 

            try {
                // Resumes an instance without changing its listeners. The listener-changing
                // variant follows below.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                UUID instanceID = BasicUnmarshaller.unmarshalUUID(params);

                try {
                    // Void operation: on success no return element is created. Only a fault adds
                    // content to the body.
                    delegate.getInstanceControl().resumeInstance(session, instanceID);
                }
                catch (InvalidInstanceStateException e) {
                    // Invalid instance states are reported in the process model namespace, as in
                    // the other instance control operations.
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContResumeInstanceListenerChange".equals(operationName)) {
            //instContResumeInstanceListenerChange(session:SessionToken, instanceID:UUID, stateListener:URI[]) 

            try {
                // Unlike the create operations, the listener array here is required: it is read
                // right after the instance ID without a tag check.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                UUID instanceID = BasicUnmarshaller.unmarshalUUID(params);

                params = XMLHelperTools.nextElement(params);
                // The array must hold at least one URI, because the first element is read
                // unconditionally below.
                URI[] orgURIs = BasicUnmarshaller.unmarshalURIArray(params);

                URI[] stateListener = null;
                try {
                    // Only the first URI is kept and rewritten, the same rule that applies when
                    // instances are created.
                    stateListener = new URI[] { wsCSData.encodedScheme(orgURIs[0]) };
                }
                catch (URISyntaxException urise) {
                    String msg = "The designated URI of the InstanceStateNotification "
                        + "web service '%s' cannot be encoded. Cannot register it for notifications. Use a valid URI.";
                    // An encoding failure escapes as an unchecked WebServiceException rather than
                    // as a marshaled fault.
                    throw new WebServiceException(String.format(msg, orgURIs[0]), urise);
                }

                try {
                    // Calls the resume overload that also replaces the registered listener
                    // targets.
                    delegate.getInstanceControl().resumeInstance(session, instanceID, stateListener);
                }
                catch (InvalidInstanceStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContStopAndAbortInstance".equals(operationName)) {
            //instContStopAndAbortInstance(session:SessionToken, instanceID:UUID, propagateToRunningActs:boolean, errorMessage:String, instanceState:String, errorCode:long) 

            try {
                // Six parameters in fixed order: session, instance UUID, propagation flag, error
                // message, target state and error code.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                UUID instanceID = BasicUnmarshaller.unmarshalUUID(params);

                params = XMLHelperTools.nextElement(params);
                boolean propagateToRunningActs = BasicUnmarshaller.unmarshalBoolean(params);

                params = XMLHelperTools.nextElement(params);
                // The error message is taken as raw element text with no further parsing.
                String errorMessage = params.getTextContent();

                params = XMLHelperTools.nextElement(params);
                // The target state also travels as plain text and is passed to the delegate
                // unchanged, without parsing.
                String state = params.getTextContent();

                params = XMLHelperTools.nextElement(params);
                // The error code is parsed as a long and is the last parameter of the operation.
                long errorCode = BasicUnmarshaller.unmarshalLong(params);

                try {
                    // Void on success. Only an invalid instance state produces a fault element.
                    delegate.getInstanceControl().stopAndAbortInstance(session, instanceID,
                            propagateToRunningActs, errorMessage, state, errorCode);
                }
                catch (InvalidInstanceStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContPrepareCommitInstance".equals(operationName)) {
            //instContPrepareCommitInstance(session:SessionToken, instanceID:UUID):Vote 

            try {
                // First phase of the commit protocol for an instance. It returns the delegate's
                // vote.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                UUID instanceID = BasicUnmarshaller.unmarshalUUID(params);

                try {
                    // The vote decides whether the client may go on to commitInstance or should
                    // call rollbackInstance.
                    Vote vote = delegate.getInstanceControl().prepareCommitInstance(session, instanceID);
                    Element ret = createReturnElement(operationName, respBody);

                    // The vote enum is written by its constant through the generic enum marshaler.
                    BasicMarshaller.marshalEnum(vote, ret);
                }
                catch (InvalidInstanceStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContCommitInstance".equals(operationName)) {
            //instContCommitInstance(session:SessionToken, instanceID:UUID)

            try {
                // Second phase of the commit protocol. It takes the same session and instance
                // parameters as the prepare step.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                UUID instanceID = BasicUnmarshaller.unmarshalUUID(params);

                try {
                    // No result is returned. Success shows only as the absence of a fault element.
                    delegate.getInstanceControl().commitInstance(session, instanceID);
                }
                catch (InvalidInstanceStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("instContRollbackInstance".equals(operationName)) {
            //instContRollbackInstance(session:SessionToken, instanceID:UUID)

            try {
                // Rolls back an instance. Its parameter layout and fault mapping match the commit
                // branch.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                UUID instanceID = BasicUnmarshaller.unmarshalUUID(params);

                try {
                    // Void call, so the body stays without a return element when it succeeds.
                    delegate.getInstanceControl().rollbackInstance(session, instanceID);
                }
                catch (InvalidInstanceStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actStartSelectActivity".equals(operationName)) {
            //actStartSelectActivity(session:SessionToken, activity:EBPInstanceReference)

            try {
                // Activity starting operations identify the activity by an EBP instance reference
                // instead of a bare UUID.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                // The reference is rebuilt with the process model factory set in init.
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

                try {
                    // Selection can fail in three domain ways. Each is caught separately so the
                    // client receives the matching typed fault.
                    delegate.getActivityStarting().selectActivity(session, activity);
                }
                catch (InvalidActivityStateException e) {
                    // Activity state faults use the execution namespace, while instance state
                    // faults use the process model namespace.
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);

                }
                catch (InvalidInstanceStateException e) {
                    // Raised when the owning instance is not in a state that allows this
                    // selection.
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }
                catch (WrongAgentException e) {
                    // Reported when the session's agent is not the one allowed to act on this
                    // activity.
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalWrongAgentException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actStartDeselectActivity".equals(operationName)) {
            //actStartDeselectActivity(session:SessionToken, activity:EBPInstanceReference)

            try {
                // Reverses a selection. It takes the same parameters and maps the same three
                // faults as selectActivity.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

                try {
                    // Void on success. No return element is created.
                    delegate.getActivityStarting().deselectActivity(session, activity);
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);

                }
                catch (InvalidInstanceStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }
                catch (WrongAgentException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalWrongAgentException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actStartStartActivity".equals(operationName)) {
            //actStartStartActivity(session:SessionToken, activity:EBPInstanceReference, executionMode:ExecutionMode)

            try {
                // Starting needs an execution mode as the third parameter, after the session and
                // the activity reference.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                params = XMLHelperTools.nextElement(params);

                // The mode is rebuilt from its XML form by the globals unmarshaler.
                ProcessConstants.ExecutionMode executionMode = GLBUnmarshaller.unmarshalExecutionMode(params);

                try {
                    // Besides the three faults of selection, starting can also report an unknown
                    // agent.
                    delegate.getActivityStarting().startActivity(session, activity, executionMode);
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);

                }
                catch (InvalidInstanceStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }
                catch (WrongAgentException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalWrongAgentException(e, ret, ret);
                }
                catch (AgentUnknownException e) {
                    // AgentUnknownException gets its own execution-namespace fault, separate from
                    // WrongAgentException.
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalAgentUnknownException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actStartResumeActivity".equals(operationName)) {
            //actStartResumeActivity(session:SessionToken, activity:EBPInstanceReference)

            try {
                // Resumes a suspended activity. It maps the same four domain faults as
                // startActivity.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

                try {
                    // Void call. An absent fault element means that the resume succeeded.
                    delegate.getActivityStarting().resumeActivity(session, activity);
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);

                }
                catch (InvalidInstanceStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }
                catch (WrongAgentException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalWrongAgentException(e, ret, ret);
                }
                catch (AgentUnknownException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalAgentUnknownException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actStartGetEnquiryRecipients".equals(operationName)) {
            //actStartGetEnquiryRecipients(session:SessionToken, activity:EBPInstanceReference):Set<QualifiedAgent>

            try {
                // Returns the agents that may receive an enquiry about the given activity.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

                // No domain exceptions are caught here. Only I/O and class-loading failures become
                // faults.
                Set<QualifiedAgent> recipients =
                        delegate.getActivityStarting().getEnquiryRecipients(session, activity);

                // A null or empty recipient set produces no return element, which clients must
                // read as no recipients.
                if (recipients != null && recipients.size() > 0) {
                    Element ret = createReturnElement(operationName, respBody);
                    SMMarshaller.marshalQualifiedAgentList(recipients, ret, ret);
                }
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actStartGetEnquiryRecipientsIterator".equals(operationName)) {
            //actStartGetEnquiryRecipientsIterator(session:SessionToken, activity:EBPInstanceReference):RemoteIterator<List<QualifiedAgent>>

            try {
                // Iterator variant of the enquiry recipient query. The handle pages through lists
                // of qualified agents.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

                RemoteIterator<List<QualifiedAgent>> enqRecsIt =
                        delegate.getActivityStarting().getEnquiryRecipientsIterator(session, activity);

                // Registered in qaIterators. The ID works only with the
                // qualifiedAgentRemoteIterator operations.
                UUID iteratorID = qaIterators.add(enqRecsIt);
                Element ret = createReturnElement(operationName, respBody);

                BasicMarshaller.marshalUUID(iteratorID, ret);
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actStartEnquireActivity".equals(operationName)) {
            //actStartEnquireActivity(session:SessionToken, activity:EBPInstanceReference, recipients:Set<QualifiedAgent>, question:String)

            try {
                // Parameters are a session, an activity reference, the recipient set and an
                // optional question text.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                params = XMLHelperTools.nextElement(params);

                // The recipient set is required and comes right after the activity reference.
                Set<QualifiedAgent> recipients = SMUnmarshaller.unmarshalQualifiedAgentSet(params);
                params = XMLHelperTools.nextElement(params);

                // When no element follows the recipients, the question is passed to the delegate
                // as null instead of as empty text.
                String question = null;
                if (params != null) {
                    question = params.getTextContent();
                }

                try {
                    // Void on success. Activity state, instance state and wrong-agent faults are
                    // mapped as in the other activity starting operations.
                    delegate.getActivityStarting().enquireActivity(session, activity, recipients, question);
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);

                }
                catch (InvalidInstanceStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }
                catch (WrongAgentException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalWrongAgentException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actStartReplyEnquiry".equals(operationName)) {
            //actStartReplyEnquiry(session:SessionToken, activity:EBPInstanceReference, reply:String)

            try {
                // Answers an enquiry. The reply text is the optional third parameter.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                params = XMLHelperTools.nextElement(params);

                // A missing reply element results in a null reply, in the same way as the enquiry
                // question above.
                String reply = null;
                if (params != null) {
                    reply = params.getTextContent();
                }

                try {
                    // Void on success, with the same three typed faults as enquireActivity.
                    delegate.getActivityStarting().replyEnquiry(session, activity, reply);
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);

                }
                catch (InvalidInstanceStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }
                catch (WrongAgentException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalWrongAgentException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actStartGetExecutionContext".equals(operationName)) {
            //actStartGetExecutionContext(session:SessionToken, activity:EBPInstanceReference):ExecutionContext

            try {
                // Fetches the execution context of a single activity and marshals it only when one
                // exists.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

                try {
                    // The call sits inside the inner try because it can throw the three
                    // activity-related domain exceptions.
                    ExecutionContext context =
                            delegate.getActivityStarting().getExecutionContext(session, activity);

                    // A null context produces no return element, so an empty body stands for no
                    // context.
                    if (context != null) {
                        Element ret = createReturnElement(operationName, respBody);

                        // A new session token is built for this service's own URIs instead of
                        // reusing the caller's session, and the marshaler runs under that token.
                        SessionToken marshalSession = sf.getSessionToken(uris);

                        // The boolean tells the marshaler whether the activity reference is of
                        // type TLPI. It is computed from the unmarshaled reference, not from the
                        // context.
                        EXMMarshaller.marshalExecutionContext(marshalSession, context,
                                EBPType.TLPI == activity.getType(), ret, ret, getLogger());
                    }
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);

                }
                catch (InvalidInstanceStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }
                catch (WrongAgentException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalWrongAgentException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actStartGetExecutionContexts".equals(operationName)) {
            //actStartGetExecutionContexts(session:SessionToken, activities:Collection<EBPInstanceReference>):Pair<Map<EBPInstanceReference,ExecutionContext>,Map<EBPInstanceReference,Throwable>>

            try {
                // Batch version of actStartGetExecutionContext for a collection of activity
                // references.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                // The whole reference list is rebuilt in one step from a single parameter element.
                Collection<EBPInstanceReference> activities =
                        PMUnmarshaller.unmarshalEBPInstanceReferenceList(pmf, params);

                // The pair holds contexts in its first map and per-activity throwables in its
                // second. No domain exceptions are caught here, so only I/O and class-loading
                // failures become SOAP faults.
                Pair<Map<EBPInstanceReference, ExecutionContext>, Map<EBPInstanceReference, Throwable>> pair =
                        delegate.getActivityStarting().getExecutionContexts(session, activities);
                Element ret = createReturnElement(operationName, respBody);

                // As in the single-context branch, a session built from this service's URIs is
                // used for marshalling.
                SessionToken marshalSession = sf.getSessionToken(uris);

                // Both maps of the pair are written into the same return element, and the logger
                // is passed on for per-entry diagnostics.
                EXMMarshaller.marshalActivityExecContextsThrowablePair(marshalSession, pair, ret, ret,
                        getLogger());
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actTermActivityFinished".equals(operationName)) {
            //actTermActivityFinished(session:SessionToken, activity:EBPInstanceReference, dataContainer:DataContainer)

            try {
                // Termination calls report how an activity ended. This one takes the output data
                // container after the activity reference.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                params = XMLHelperTools.nextElement(params);

                // The data container is parsed without a factory, unlike activity references and
                // execution contexts.
                DataContainer dataContainer = DTMUnmarshaller.unmarshalDataContainer(params);

                try {
                    // Void on success. Only an invalid activity state is mapped to a typed fault
                    // for termination operations.
                    delegate.getActivityTermination().activityFinished(session, activity, dataContainer);
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actTermActivitySuspended".equals(operationName)) {
            //actTermActivitySuspended(session:SessionToken, activity:EBPInstanceReference, dataContainer:DataContainer, savepoint:String)

            try {
                // Reports a suspension together with the current data and an optional savepoint
                // name.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                params = XMLHelperTools.nextElement(params);

                DataContainer dataContainer = DTMUnmarshaller.unmarshalDataContainer(params);
                params = XMLHelperTools.nextElement(params);

                // savepoint stays null unless the next element is actually named savepoint.
                String savepoint = null;
                // The tag check lets the savepoint be omitted without mixing up the parameter
                // order.
                if (XMLHelperTools.hasTagName(params, "savepoint")) {
                    savepoint = params.getTextContent();
                }

                try {
                    // Void on success. The delegate receives null when no savepoint was sent.
                    delegate.getActivityTermination().activitySuspended(session, activity, dataContainer,
                            savepoint);
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);

                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actTermActivityReset".equals(operationName)) {
            //actTermActivityReset(session:SessionToken, activity:EBPInstanceReference)

            try {
                // Resets an activity with just a session and an activity reference. No data
                // container is sent.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

                try {
                    // Only InvalidActivityStateException is caught, matching the other termination
                    // operations.
                    delegate.getActivityTermination().activityReset(session, activity);
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);

                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actTermActivityResetTo".equals(operationName)) {
            //actTermActivityResetTo(session:SessionToken, activity:EBPInstanceReference, savepoint:String)

            try {
                // Unlike the optional savepoint elsewhere, the savepoint here is required and is
                // read without a tag check.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                params = XMLHelperTools.nextElement(params);

                // Raw element text is used as the savepoint name.
                String savepoint = params.getTextContent();

                try {
                    // Void on success. It resets the activity to the named savepoint.
                    delegate.getActivityTermination().activityResetTo(session, activity, savepoint);
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);

                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actTermActivityFailed".equals(operationName)) {
            //actTermActivityFailed(session:SessionToken, activity:EBPInstanceReference, dataContainer:DataContainer, errorMessage:String, activityState:String, errorCode:long)

            try {
                // Six parameters in fixed order: session, activity, data container, error message,
                // activity state text and error code.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                params = XMLHelperTools.nextElement(params);

                DataContainer dataContainer = DTMUnmarshaller.unmarshalDataContainer(params);
                params = XMLHelperTools.nextElement(params);

                // The error message comes from raw element text, as in
                // instContStopAndAbortInstance.
                String errorMessage = params.getTextContent();
                params = XMLHelperTools.nextElement(params);

                // The activity state travels as plain text, and nextElement then moves on to the
                // error code.
                String state = params.getTextContent();
                params = XMLHelperTools.nextElement(params);

                // The error code is parsed as a long and is the last parameter.
                long errorCode = BasicUnmarshaller.unmarshalLong(params);

                try {
                    // Void on success. A failure report that does not fit the activity's state
                    // yields an execution-namespace fault.
                    delegate.getActivityTermination().activityFailed(session, activity, dataContainer,
                            errorMessage, state, errorCode);
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actTermFlushSavepoint".equals(operationName)) {
            //actTermFlushSavepoint(session:SessionToken, activity:EBPInstanceReference, dataContainer:DataContainer, savepoint:String)

            try {
                // Stores a data container under an optional savepoint name. The savepoint handling
                // matches actTermActivitySuspended.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                params = XMLHelperTools.nextElement(params);

                DataContainer dataContainer = DTMUnmarshaller.unmarshalDataContainer(params);
                params = XMLHelperTools.nextElement(params);

                // Null unless an element named savepoint follows the data container.
                String savepoint = null;
                if (XMLHelperTools.hasTagName(params, "savepoint")) {
                    savepoint = params.getTextContent();
                }

                try {
                    // Void on success. Invalid activity states produce the only typed fault.
                    delegate.getActivityTermination().flushSavepoint(session, activity, dataContainer,
                            savepoint);
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actTermFlushDataContainer".equals(operationName)) {
            //actTermFlushDataContainer(session:SessionToken, activity:EBPInstanceReference, dataContainer:DataContainer)

            try {
                // Flushes a data container without a savepoint. Its parameters are the session,
                // the activity and the container.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);

                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                params = XMLHelperTools.nextElement(params);

                DataContainer dataContainer = DTMUnmarshaller.unmarshalDataContainer(params);

                try {
                    // Void on success, with the same single typed fault as the other termination
                    // calls.
                    delegate.getActivityTermination().flushDataContainer(session, activity, dataContainer);
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actExContGetSavepoints".equals(operationName)) {
            //actExContGetSavepoints(session:SessionToken, activity:EBPInstanceReference):List<String>

            try {
                // Execution control operations act on activities that are running. This one lists
                // their savepoints.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

                try {
                    // The list is requested inside the inner try because an invalid activity state
                    // is reported as a typed fault.
                    List<String> savepoints =
                            delegate.getActivityExecutionControl().getSavepoints(session, activity);

                    // A null or empty list produces no return element, so clients must read an
                    // absent result as no savepoints.
                    if (null != savepoints && savepoints.size() > 0) {
                        Element ret = createReturnElement(operationName, respBody);
                        BasicMarshaller.marshalStringList(savepoints, ret, ret);
                    }
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);

                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actExContSuspendActivity".equals(operationName)) {
            //actExContSuspendActivity(session:SessionToken, activity:EBPInstanceReference, waitForAcknowledgement:boolean, propagate:boolean):boolean

            try {
                // Parameters are a session, an activity reference, waitForAcknowledgement and
                // propagate.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

                params = XMLHelperTools.nextElement(params);
                // Tells the delegate whether to wait for acknowledgement when suspending.
                boolean waitForAcknowledgement = BasicUnmarshaller.unmarshalBoolean(params);

                params = XMLHelperTools.nextElement(params);
                // Passed on unchanged as the propagate argument of suspendActivity.
                boolean propagate = BasicUnmarshaller.unmarshalBoolean(params);

                // The facade is fetched before the inner try, so only the suspend call itself is
                // covered by the activity state handler.
                ActivityExecutionControl aec = delegate.getActivityExecutionControl();

                try {
                    // Returns whether the activity was suspended. That boolean is the whole
                    // response.
                    boolean suspended =
                            aec.suspendActivity(session, activity, waitForAcknowledgement, propagate);
                    Element ret = createReturnElement(operationName, respBody);

                    // Writes the suspension result into the return element.
                    BasicMarshaller.marshalBoolean(suspended, ret);
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actExContResetActivity".equals(operationName)) {
            //actExContResetActivity(session:SessionToken, activity:EBPInstanceReference, forceReset:boolean, savepoint:String)

            try {
                // Parameters are a session, an activity reference, a force flag and an optional
                // savepoint.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

                params = XMLHelperTools.nextElement(params);
                // The force flag is required and is read before the optional savepoint.
                boolean forceReset = BasicUnmarshaller.unmarshalBoolean(params);

                params = XMLHelperTools.nextElement(params);
                // Stays null when the trailing element is missing or is not named savepoint.
                String savepoint = null;
                if (XMLHelperTools.hasTagName(params, "savepoint")) {
                    savepoint = params.getTextContent();
                }

                try {
                    // Void on success. Both activity and instance state faults are mapped, unlike
                    // the termination operations.
                    delegate.getActivityExecutionControl().resetActivity(session, activity, forceReset,
                            savepoint);
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);

                }
                catch (InvalidInstanceStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actExContResetToPrevSavepoint".equals(operationName)) {
            //actExContResetToPrevSavepoint(session:SessionToken, activity:EBPInstanceReference, forceReset:boolean)

            try {
                // Resets to the previous savepoint and returns the name of the savepoint reached.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

                params = XMLHelperTools.nextElement(params);
                boolean forceReset = BasicUnmarshaller.unmarshalBoolean(params);

                try {
                    // A null result means no savepoint name is returned. The branch below then
                    // skips the return element.
                    String sp =
                            delegate.getActivityExecutionControl().resetToPrevSavepoint(session, activity,
                                    forceReset);

                    // Only a non-null name creates a return element. An absent result therefore
                    // stands for null, not for an empty string.
                    if (null != sp) {
                        Element ret = createReturnElement(operationName, respBody);
                        // The name is written as plain text content instead of through a
                        // marshaler.
                        ret.setTextContent(sp);
                    }
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);

                }
                catch (InvalidInstanceStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/processmodel",
                                    operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("actExContAbortActivity".equals(operationName)) {
            //actExContAbortActivity(session:SessionToken, activity:EBPInstanceReference, errorMessage:String, errorCode:long, forceAbort:boolean, propagate:boolean)

            try {
                // Six parameters in fixed order: session, activity, error message, error code,
                // force and propagate.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

                params = XMLHelperTools.nextElement(params);
                // The error message comes before the error code here, whereas
                // actTermActivityFailed sends a data container and state text first.
                String errorMessage = params.getTextContent();

                params = XMLHelperTools.nextElement(params);
                // The error code is parsed as a long.
                long errorCode = BasicUnmarshaller.unmarshalLong(params);

                params = XMLHelperTools.nextElement(params);
                // The force flag goes to the delegate as its fifth argument.
                boolean force = BasicUnmarshaller.unmarshalBoolean(params);

                params = XMLHelperTools.nextElement(params);
                // The propagate flag is the last parameter.
                boolean propagate = BasicUnmarshaller.unmarshalBoolean(params);

                ActivityExecutionControl aec = delegate.getActivityExecutionControl();

                try {
                    // Void on success. Only an invalid activity state is mapped to a typed fault.
                    aec.abortActivity(session, activity, errorMessage, errorCode, force, propagate);
                }
                catch (InvalidActivityStateException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/model/execution",
                                    operationName, respBody);
                    EXMMarshaller.marshalInvalidActivityStateException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("getDataManager".equals(operationName)) {
            // getDataManager(session : SessionToken, instanceID : UUID)

            try {
                // Asks the delegate for the URIs of the data manager responsible for an instance.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                params = XMLHelperTools.nextElement(params);
                UUID instanceID = BasicUnmarshaller.unmarshalUUID(params);

                try {
                    // This call comes straight from the execution manager, not from one of its
                    // facades, and can report an unknown service.
                    URI[] dataManager = delegate.getDataManager(session, instanceID);

                    // A null or empty URI array produces no return element.
                    if (dataManager != null && dataManager.length > 0) {
                        Element ret = createReturnElement(operationName, respBody);
                        BasicMarshaller.marshalURIArray(dataManager, ret, ret);
                    }
                }
                catch (ServiceNotKnownException e) {
                    // ServiceNotKnownException is reported in the base service namespace.
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/base/service",
                                operationName, respBody);
                    ServMarshaller.marshalServiceNotKnownException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
                            operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                            respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("getProcessManager".equals(operationName)) {
            // getProcessManager(session : SessionToken, instanceID : UUID)

            try {
                // Same layout and fault handling as getDataManager, but it asks for the process
                // manager's URIs.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                params = XMLHelperTools.nextElement(params);
                UUID instanceID = BasicUnmarshaller.unmarshalUUID(params);

                try {
                    // Fetched from the delegate itself, not from a facade.
                    URI[] processManager = delegate.getProcessManager(session, instanceID);

                    // An empty or null array again leaves out the return element.
                    if (processManager != null && processManager.length > 0) {
                        Element ret = createReturnElement(operationName, respBody);
                        BasicMarshaller.marshalURIArray(processManager, ret, ret);
                    }
                }
                catch (ServiceNotKnownException e) {
                    Element ret =
                            logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/base/service",
                                operationName, respBody);
                    ServMarshaller.marshalServiceNotKnownException(e, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic",
                            operationName, respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                            respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("getConfiguration".equals(operationName)) {
            //getConfiguration(session:SessionToken):Configuration 

            try {
                // Takes only a session token. The configuration is flattened into strings before
                // it is marshaled.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                // Delegated straight to the execution manager.
                Configuration configuration = delegate.getConfiguration(session);

                // A null or empty configuration produces no return element.
                if (configuration != null && !configuration.isEmpty()) {
                    Map<String, String> entries = new HashMap<String, String>();

                    // Keys come from the configuration's own iteration, and each one is resolved
                    // once below.
                    Iterator<String> keys = configuration.getKeys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Every property value is turned into a string with toString. For example,
                        // a numeric property 30 becomes "30", which the client receives without
                        // type information.
                        entries.put(key, configuration.getProperty(key).toString());
                    }

                    // Only a non-empty map leads to a return element.
                    if (entries.size() > 0) {
                        Element ret = createReturnElement(operationName, respBody);
                        BasicMarshaller.marshalStringMap(entries, ret, ret);
                    }
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("setConfigurationValue".equals(operationName)) {
            //setConfigurationValue(session:SessionToken, key:String, value:String)

            try {
                // Parameters are a session token, a key and a value, both taken as element text.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                params = XMLHelperTools.nextElement(params);
                // The key is read from raw text content.
                String key = params.getTextContent();
                params = XMLHelperTools.nextElement(params);
                // The value is likewise raw text. Any conversion is up to the delegate.
                String value = params.getTextContent();

                try {
                    // Void on success. A rejected key or value produces a configuration-namespace
                    // fault.
                    delegate.setConfigurationValue(session, key, value);
                }
                catch (ConfigurationException ce) {
                    // ConfigurationException is marshaled in the base configuration namespace.
                    Element ret =
                            logAndCreateFaultElement(ce, instanceName, "http://bellero.de/adept2/xml1/base/configuration",
                                    operationName, respBody);
                    CNFMarshaller.marshalConfigurationException(ce, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("getChangeableConfigurationKeys".equals(operationName)) {
            //getChangeableConfigurationKeys(session:SessionToken):Collection<String>

            try {
                // Lists the configuration keys that setConfigurationValue may change.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                Collection<String> keys = delegate.getChangeableConfigurationKeys(session);

                // A null or empty collection produces no return element.
                if (keys != null && keys.size() > 0) {
                    Element ret = createReturnElement(operationName, respBody);
                    BasicMarshaller.marshalStringList(keys, ret, ret);
                }

            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("archiveTemplate".equals(operationName)) {
            //archiveTemplate(session:SessionToken, templateID:UUID):Pair<Collection<UUID>,Map<UUID,UUID>>

            try {
                // Archives a template. The result pairs a collection of UUIDs with a UUID-to-UUID
                // map.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID templateID = BasicUnmarshaller.unmarshalUUID(params);

                try {
                    // Three domain faults are possible: invalid template state, invalid instance
                    // state and data consistency problems.
                    Pair<Collection<UUID>, Map<UUID, UUID>> templArchive =
                            delegate.archiveTemplate(session, templateID);

                    // Unlike the collection-valued queries, the return element is always created,
                    // even when the pair holds empty parts.
                    Element ret = createReturnElement(operationName, respBody);

                    // The pair is written by a marshaler that is not among this file's imports, so
                    // it must come from the same package.
                    EMMarshaller.marshalTemplateArchive(templArchive, ret, ret);
                }
                catch (InvalidTemplateStateException itse) {
                    Element ret =
                            logAndCreateFaultElement(itse, instanceName,
                                "http://bellero.de/adept2/xml1/model/processmodel", operationName, respBody);
                    PMMarshaller.marshalInvalidTemplateStateException(itse, ret, ret);
                }
                catch (InvalidInstanceStateException iise) {
                    Element ret =
                            logAndCreateFaultElement(iise, instanceName,
                                "http://bellero.de/adept2/xml1/model/processmodel", operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(iise, ret, ret);
                }
                catch (DataConsistencyException dce) {
                    // Data consistency problems found while archiving are reported in the common
                    // model namespace.
                    Element ret =
                            logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
                                operationName, respBody);
                    CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
                }
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("archiveInstance".equals(operationName)) {
            //archiveInstance(session:SessionToken, instanceID:UUID):Map<UUID,UUID>

            try {
                // Archives a single instance. The delegate returns a UUID-to-UUID map.
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID instanceID = BasicUnmarshaller.unmarshalUUID(params);

                try {
                    // Instance state and data consistency faults are mapped separately.
                    Map<UUID, UUID> instArchive =
                            delegate.archiveInstance(session, instanceID);

                    Element ret = createReturnElement(operationName, respBody);

                    // Written as a UUID map. The return element exists even when the map is empty.
                    BasicMarshaller.marshalUUIDMap(instArchive, ret, ret);
                }
                catch (InvalidInstanceStateException iise) {
                    Element ret =
                            logAndCreateFaultElement(iise, instanceName,
                                "http://bellero.de/adept2/xml1/model/processmodel", operationName, respBody);
                    PMMarshaller.marshalInvalidInstanceStateException(iise, ret, ret);
                }
                catch (DataConsistencyException dce) {
                    Element ret =
                            logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
                                operationName, respBody);
                    CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
                }
            }
            catch (ClassNotFoundException cnfe) {
                IOException ioe = new IOException(cnfe.getMessage());
                Element ret =
                        logAndCreateFaultElement(ioe, instanceName, "http://bellero.de/adept2/xml1/basic", operationName,
                                respBody);
                BasicMarshaller.marshalBasicException(ioe, ret, ret);
            }
            catch (IOException e) {
                Element ret =
                        logAndCreateFaultElement(e, instanceName, "http://bellero.de/adept2/xml1/basic",
                                operationName, respBody);
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        }
        else if ("uuidRemoteIteratorGetNext".equals(operationName)) {
            //uuidRemoteIteratorGetNext(iteratorID:UUID, count:int):Collection<UUID>

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            // The remote iterator operations carry no session token: the iterator ID is their
            // first parameter, and knowing it is enough to read the results.
            params = XMLHelperTools.nextElement(params);

            // The page size. The handler decides how many entries come back when fewer remain.
            int count = BasicUnmarshaller.unmarshalInteger(params);

            try {
                // Uses templateIDIterators, the handler that
                // instContGetInstantiableTemplatesIterator filled.
                Collection<UUID> next = templateIDIterators.getNext(iteratorID, count);

                // Iterator results are written into a return element in the common collection
                // namespace, not this service's own namespace.
                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalUUIDList(next, ret, ret);
            }
            catch (DataSourceException dse) {
                // Handler-level failures are reported in the util namespace with their own fault
                // type.
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
            catch (DataConsistencyException dce) {
                // Data consistency failures while reading the iterator produce a common model
                // fault.
                Element ret =
                        logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
                                operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }

        }
        else if ("uuidRemoteIteratorGetNextFrom".equals(operationName)) {
            //uuidRemoteIteratorGetNextFrom(iteratorID:UUID, count:int, start:int):Collection<UUID> 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            // Reads the iterator ID and page size before the start offset.
            params = XMLHelperTools.nextElement(params);

            int count = BasicUnmarshaller.unmarshalInteger(params);
            params = XMLHelperTools.nextElement(params);

            // The start position is the third parameter of this paging call.
            int start = BasicUnmarshaller.unmarshalInteger(params);

            try {
                // Reads count entries starting at start from the template ID iterator.
                Collection<UUID> next = templateIDIterators.getNext(iteratorID, count, start);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalUUIDList(next, ret, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
            catch (DataConsistencyException dce) {
                Element ret =
                        logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
                                operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }

        }
        else if ("uuidRemoteIteratorGetPrevious".equals(operationName)) {
            //uuidRemoteIteratorGetPrevious(iteratorID:UUID, count:int):Collection<UUID> 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            // Parameters are the iterator ID and the page size, which is read next.
            params = XMLHelperTools.nextElement(params);

            int count = BasicUnmarshaller.unmarshalInteger(params);

            try {
                // Pages backwards through the template ID iterator.
                Collection<UUID> prev = templateIDIterators.getPrevious(iteratorID, count);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalUUIDList(prev, ret, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
            catch (DataConsistencyException dce) {
                Element ret =
                        logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
                                operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }

        }
        else if ("uuidRemoteIteratorGetAll".equals(operationName)) {
            //uuidRemoteIteratorGetAll(iteratorID:UUID):Collection<UUID> 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {
                // Fetches every remaining entry of the iterator in one response.
                Collection<UUID> all = templateIDIterators.getAll(iteratorID);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalUUIDList(all, ret, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
            catch (DataConsistencyException dce) {
                Element ret =
                        logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
                                operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }

        }
        else if ("uuidRemoteIteratorIsSnapshot".equals(operationName)) {
            //uuidRemoteIteratorIsSnapshot(iteratorID:UUID):boolean

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {
                // Reports whether the iterator works on a fixed snapshot of its results.
                boolean isSnapshot = templateIDIterators.isSnapshot(iteratorID);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalBoolean(isSnapshot, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }

        }
        else if ("uuidRemoteIteratorIsForwardOnly".equals(operationName)) {
            //uuidRemoteIteratorIsForwardOnly(iteratorID:UUID):boolean

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {
                // Reports whether the iterator can only move forward, in which case getPrevious is
                // not usable.
                boolean isForwardOnly = templateIDIterators.isForwardOnly(iteratorID);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalBoolean(isForwardOnly, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }

        }
        else if ("uuidRemoteIteratorGetRemainingAliveTime".equals(operationName)) {
            //uuidRemoteIteratorGetRemainingAliveTime(iteratorID:UUID):long 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            // This call has no try block, so none of the checked exceptions that the other
            // iterator calls handle can arise here.
            long remAliveTime = templateIDIterators.getRemainingAliveTime(iteratorID);

            // The remaining alive time is written as a long in the common collection namespace.
            Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
            BasicMarshaller.marshalLong(remAliveTime, ret);
        }
        else if ("uuidRemoteIteratorKeepAlive".equals(operationName)) {
            //uuidRemoteIteratorKeepAlive(iteratorID:UUID, aliveTime:long):long 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            // Moves to the requested alive time.
            params = XMLHelperTools.nextElement(params);

            // Parses the alive time as a long before the handler is asked to extend the iterator.
            long aliveTime = BasicUnmarshaller.unmarshalLong(params);

            try {
                // The handler returns the resulting remaining alive time, which is sent back to
                // the client.
                long remAliveTime = templateIDIterators.keepAlive(iteratorID, aliveTime);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalLong(remAliveTime, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }

        }
        else if ("uuidRemoteIteratorDrop".equals(operationName)) {
            //uuidRemoteIteratorDrop(iteratorID:UUID) 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {
                // Removes the iterator from the handler. Its ID cannot be used afterwards.
                templateIDIterators.drop(iteratorID);

                // Drop has no result, but an empty response element is still created so the client
                // receives an explicit acknowledgement.
                createEmptyResponse("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
            }
            catch (DataSourceException dse) {
                // An unknown or failing iterator ID produces a util-namespace fault.
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }

        }
        else if ("templateReferenceRemoteIteratorGetNext".equals(operationName)) {
            //templateReferenceRemoteIteratorGetNext(iteratorID:UUID, count:int):Collection<TemplateReference>

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            // Template reference iterators use the same paging protocol as the UUID ones, backed
            // by templateRefIterators.
            params = XMLHelperTools.nextElement(params);

            int count = BasicUnmarshaller.unmarshalInteger(params);

            try {
                // Only IDs issued by instContGetInstantiableTemplateReferencesIterator resolve
                // here.
                Collection<TemplateReference> next = templateRefIterators.getNext(iteratorID, count);

                // Template reference pages use the process model namespace, unlike the UUID pages.
                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/processmodel", operationName, respBody);
                PMMarshaller.marshalTemplateReferenceList(next, ret, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
            catch (DataConsistencyException dce) {
                Element ret =
                        logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
                                operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }

        }
        else if ("templateReferenceRemoteIteratorGetNextFrom".equals(operationName)) {
            //templateReferenceRemoteIteratorGetNextFrom(iteratorID:UUID, count:int, start:int):Collection<TemplateReference> 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            // Reads the page size, then the start offset.
            params = XMLHelperTools.nextElement(params);

            int count = BasicUnmarshaller.unmarshalInteger(params);
            params = XMLHelperTools.nextElement(params);

            int start = BasicUnmarshaller.unmarshalInteger(params);

            try {
                // Forward page from the given start position in the template reference iterator.
                Collection<TemplateReference> next =
                        templateRefIterators.getNext(iteratorID, count, start);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/processmodel", operationName, respBody);
                PMMarshaller.marshalTemplateReferenceList(next, ret, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
            catch (DataConsistencyException dce) {
                Element ret =
                        logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
                                operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }

        }
        else if ("templateReferenceRemoteIteratorGetPrevious".equals(operationName)) {
            //templateReferenceRemoteIteratorGetPrevious(iteratorID:UUID, count:int):Collection<TemplateReference> 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            params = XMLHelperTools.nextElement(params);

            int count = BasicUnmarshaller.unmarshalInteger(params);

            try {
                // Backward page of template references.
                Collection<TemplateReference> prev =
                        templateRefIterators.getPrevious(iteratorID, count);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/processmodel", operationName, respBody);
                PMMarshaller.marshalTemplateReferenceList(prev, ret, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
            catch (DataConsistencyException dce) {
                Element ret =
                        logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
                                operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }

        }
        else if ("templateReferenceRemoteIteratorGetAll".equals(operationName)) {
            //templateReferenceRemoteIteratorGetAll(iteratorID:UUID):Collection<TemplateReference> 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {
                // All remaining template references in one response.
                Collection<TemplateReference> all = templateRefIterators.getAll(iteratorID);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/processmodel", operationName, respBody);
                PMMarshaller.marshalTemplateReferenceList(all, ret, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
            catch (DataConsistencyException dce) {
                Element ret =
                        logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
                                operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }

        }
        else if ("templateReferenceRemoteIteratorIsSnapshot".equals(operationName)) {
            //templateReferenceRemoteIteratorIsSnapshot(iteratorID:UUID):boolean 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {
                // Boolean queries answer in the common collection namespace, even for template
                // reference iterators.
                boolean isSnapshot = templateRefIterators.isSnapshot(iteratorID);

                // The namespace matches the UUID and qualified agent variants of this query.
                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalBoolean(isSnapshot, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }

        }
        else if ("templateReferenceRemoteIteratorIsForwardOnly".equals(operationName)) {
            //templateReferenceRemoteIteratorIsForwardOnly(iteratorID:UUID):boolean 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {
                // Forward-only check for the template reference iterator.
                boolean isForwardOnly = templateRefIterators.isForwardOnly(iteratorID);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalBoolean(isForwardOnly, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }

        }
        else if ("templateReferenceRemoteIteratorGetRemainingAliveTime".equals(operationName)) {
            //templateReferenceRemoteIteratorGetRemainingAliveTime(iteratorID:UUID):long 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            // Not wrapped in a try block, like the UUID variant.
            long remAliveTime = templateRefIterators.getRemainingAliveTime(iteratorID);

            Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
            BasicMarshaller.marshalLong(remAliveTime, ret);
        }
        else if ("templateReferenceRemoteIteratorKeepAlive".equals(operationName)) {
            //templateReferenceRemoteIteratorKeepAlive(iteratorID:UUID, aliveTime:long):long

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            params = XMLHelperTools.nextElement(params);

            long aliveTime = BasicUnmarshaller.unmarshalLong(params);

            try {
                // Extends the iterator's lifetime and returns the remaining alive time.
                long remAliveTime = templateRefIterators.keepAlive(iteratorID, aliveTime);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalLong(remAliveTime, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }

        }
        else if ("templateReferenceRemoteIteratorDrop".equals(operationName)) {
            //templateReferenceRemoteIteratorDrop(iteratorID:UUID)

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {
                // Removes the template reference iterator from its handler.
                templateRefIterators.drop(iteratorID);

                createEmptyResponse("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }

        }
        else if ("qualifiedAgentRemoteIteratorGetNext".equals(operationName)) {
            //qualifiedAgentRemoteIteratorGetNext(iteratorID:UUID, count:int):Collection<QualifiedAgent> 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            // Qualified agent iterators are backed by qaIterators, which
            // actStartGetEnquiryRecipientsIterator fills.
            params = XMLHelperTools.nextElement(params);

            int count = BasicUnmarshaller.unmarshalInteger(params);

            try {
                // Forward page of qualified agents.
                Collection<QualifiedAgent> next = qaIterators.getNext(iteratorID, count);

                // Agent pages use the session management namespace.
                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/base/sessionmanagement", operationName, respBody);
                SMMarshaller.marshalQualifiedAgentList(next, ret, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
            catch (DataConsistencyException dce) {
                Element ret =
                        logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
                                operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }

        }
        else if ("qualifiedAgentRemoteIteratorGetNextFrom".equals(operationName)) {
            //qualifiedAgentRemoteIteratorGetNextFrom(iteratorID:UUID, count:int, start:int):Collection<QualifiedAgent> 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            params = XMLHelperTools.nextElement(params);

            int count = BasicUnmarshaller.unmarshalInteger(params);
            params = XMLHelperTools.nextElement(params);

            int start = BasicUnmarshaller.unmarshalInteger(params);

            try {
                // Forward page from a start offset, read after the page size.
                Collection<QualifiedAgent> next = qaIterators.getNext(iteratorID, count, start);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/base/sessionmanagement", operationName, respBody);
                SMMarshaller.marshalQualifiedAgentList(next, ret, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
            catch (DataConsistencyException dce) {
                Element ret =
                        logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
                                operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }

        }
        else if ("qualifiedAgentRemoteIteratorGetPrevious".equals(operationName)) {
            //qualifiedAgentRemoteIteratorGetPrevious(iteratorID:UUID, count:int):Collection<QualifiedAgent> 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            params = XMLHelperTools.nextElement(params);

            int count = BasicUnmarshaller.unmarshalInteger(params);

            try {
                // Backward page of qualified agents.
                Collection<QualifiedAgent> prev = qaIterators.getPrevious(iteratorID, count);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/base/sessionmanagement", operationName, respBody);
                SMMarshaller.marshalQualifiedAgentList(prev, ret, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
            catch (DataConsistencyException dce) {
                Element ret =
                        logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
                                operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }

        }
        else if ("qualifiedAgentRemoteIteratorGetAll".equals(operationName)) {
            //qualifiedAgentRemoteIteratorGetAll(iteratorID:UUID):Collection<QualifiedAgent> 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {
                // All remaining qualified agents in one response.
                Collection<QualifiedAgent> all = qaIterators.getAll(iteratorID);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/base/sessionmanagement", operationName, respBody);
                SMMarshaller.marshalQualifiedAgentList(all, ret, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }
            catch (DataConsistencyException dce) {
                Element ret =
                        logAndCreateFaultElement(dce, instanceName, "http://bellero.de/adept2/xml1/model/common",
                                operationName, respBody);
                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);
            }

        }
        else if ("qualifiedAgentRemoteIteratorIsSnapshot".equals(operationName)) {
            //qualifiedAgentRemoteIteratorIsSnapshot(iteratorID:UUID):boolean 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {
                // Snapshot check for the qualified agent iterator.
                boolean isSnapshot = qaIterators.isSnapshot(iteratorID);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalBoolean(isSnapshot, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }

        }
        else if ("qualifiedAgentRemoteIteratorIsForwardOnly".equals(operationName)) {
            //qualifiedAgentRemoteIteratorIsForwardOnly(iteratorID:UUID):boolean 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {
                // Forward-only check for the qualified agent iterator.
                boolean isForwardOnly = qaIterators.isForwardOnly(iteratorID);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalBoolean(isForwardOnly, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }

        }
        else if ("qualifiedAgentRemoteIteratorGetRemainingAliveTime".equals(operationName)) {
            //qualifiedAgentRemoteIteratorGetRemainingAliveTime(iteratorID:UUID):long 

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            // Remaining alive time, read without a try block as in the other two variants.
            long remAliveTime = qaIterators.getRemainingAliveTime(iteratorID);

            Element ret = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
            BasicMarshaller.marshalLong(remAliveTime, ret);
        }
        else if ("qualifiedAgentRemoteIteratorKeepAlive".equals(operationName)) {
            //qualifiedAgentRemoteIteratorKeepAlive(iteratorID:UUID, aliveTime:long):long

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            params = XMLHelperTools.nextElement(params);

            long aliveTime = BasicUnmarshaller.unmarshalLong(params);

            try {
                // Extends the qualified agent iterator and returns its remaining alive time.
                long remAliveTime = qaIterators.keepAlive(iteratorID, aliveTime);

                Element ret =
                        createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalLong(remAliveTime, ret);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }

        }
        else if ("qualifiedAgentRemoteIteratorDrop".equals(operationName)) {
            //qualifiedAgentRemoteIteratorDrop(iteratorID:UUID)

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {
                // Removes the qualified agent iterator. The empty response below confirms it.
                qaIterators.drop(iteratorID);

                createEmptyResponse("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
            }
            catch (DataSourceException dse) {
                Element ret =
                        logAndCreateFaultElement(dse, instanceName, "http://bellero.de/adept2/xml1/util",
                                operationName, respBody);
                UtilMarshaller.marshalDataSourceException(dse, ret, ret);
            }

        }
        else {
            // Any operation name not matched above ends up here, including one whose spelling
            // differs only in letter case, because every comparison uses equals.
            String msg =
                    "The operation '%s' is not valid for the ExecutionManager web service.";
            // Thrown as an unchecked WebServiceException rather than written as a fault element,
            // so the provider base class decides how the client sees it.
            throw new WebServiceException(String.format(msg, operationName));
        }
    }

}
