package de.bellero.adept2.xml1.core.worklistmanager;

import de.bellero.adept2.base.communication.webservice.WSProviderInitData;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistFilters;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.service.AbstractWebServiceProvider;
import de.bellero.adept2.xml1.base.sessionmanagement.SMMarshaller;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;
import de.bellero.adept2.xml1.model.common.CMNMarshaller;
import de.bellero.adept2.xml1.model.common.collection.RemoteIteratorHandler;
import de.bellero.adept2.xml1.model.execution.EXMMarshaller;
import de.bellero.adept2.xml1.model.filter.FLTUnmarshaller;
import de.bellero.adept2.xml1.model.processmodel.PMUnmarshaller;
import de.bellero.adept2.xml1.model.worklistmodel.WMMarshaller;
import de.bellero.adept2.xml1.model.worklistmodel.WMUnmarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;
import de.bellero.adept2.xml1.util.UtilMarshaller;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This is the web service provider implementation for the worklist manager.
 */
@WebServiceProvider
public class WorklistManagerWebService extends AbstractWebServiceProvider<WorklistManager> {

	/**
	 * The declaration of the endpoint as provided by the <code>sun-jaxws.xml</code>.
	 */
	protected final static String ENDPOINT_DECLARATION =
			"<endpoints xmlns=\"http://java.sun.com/xml/ns/jax-ws/ri/runtime\" version=\"2.0\"><endpoint name=\"RuntimeService/%1$s\" implementation=\"de.bellero.adept2.xml1.core.worklistmanager.WorklistManagerWebService\" wsdl=\"WEB-INF/wsdl/core/worklistmanager/Service.wsdl\" service=\"{http://bellero.de/adept2/xml1/core/worklistmanager}WorklistManager\" port=\"{http://bellero.de/adept2/xml1/core/worklistmanager}WorklistManagerSOAPPort\" url-pattern=\"%%1$s\" /><endpoint name=\"ClientWorklistUpdateListener/%1$s\" implementation=\"de.bellero.adept2.xml1.core.worklistmanager.DummyCWUListenerService\" wsdl=\"WEB-INF/wsdl/core/worklistmanager/ClientWorklistUpdateListener.wsdl\" service=\"{http://bellero.de/adept2/xml1/core/worklistmanager}ClientWorklistUpdateListener\" port=\"{http://bellero.de/adept2/xml1/core/worklistmanager}ClientWorklistUpdateListenerSOAPPort\" url-pattern=\"%%1$sClientWorklistUpdateListener/\" /></endpoints>";

	/**
	 * The logger of this class.
	 */
	protected final static Logger logger = LoggerTools.getLogger(WorklistManagerWebService.class);

	/**
	 * This map maps each (simple) service name to its corresponding worklist manager implementation.
	 */
	static final Map<String, WorklistManager> delegates = new HashMap<String, WorklistManager>();

	/**
	 * This is a collection of the (simple) names of all the worklist managers for which the incoming SOAP node is to be
	 * validated.
	 */
	static final Set<String> valReqServices = new HashSet<String>();

	/**
	 * This is a collection of the (simple) names of all the services for which the outgoing SOAP node is to be
	 * validated.
	 */
	static final Set<String> valRespServices = new HashSet<String>();

	/**
	 * This map contains all incremental worklist updates of the internal worklist managers as retrieved via the method
	 * {@link WorklistUpdateManager#getWorklistUpdatesIncrementally(SessionToken, UUID, WorklistRevision, Filter)}. For
	 * the each incremental worklist update, a unique ID is created and returned. The ID is also used as the key of the
	 * map.
	 */
	protected final static Map<UUID, IncrementalWorklistUpdate> incWlUpdates =
			Collections.synchronizedMap(new HashMap<UUID, IncrementalWorklistUpdate>());

	/**
	 * This map contains all incremental worklists of the internal worklist managers as retrieved via the administration
	 * methods {@code getInternalWorklistIncrementally} and {@code getGlobalWorklistIncrementally}. For the each
	 * incremental worklist, a unique ID is created and returned. The ID is also used as the key of the map.
	 */
	protected final static Map<UUID, IncrementalWorklist<? extends AdministrativeWorklistItem>> incWls =
			Collections.synchronizedMap(new HashMap<UUID, IncrementalWorklist<? extends AdministrativeWorklistItem>>());

	/**
	 * This is the map that contains all external listeners that are registered for updates for worklist items
	 * representing passive instances. Whenever a listener is registered, a stub that simulates the listener is put into
	 * this map as well as the client worklist created via
	 * {@link WorklistUpdateManager#createClientWorklist(SessionToken, UUID, WorklistUpdateConfiguration, boolean)}. The
	 * key of this map is the address which is also passed to the listener stub. If a listener is unregistered, it is
	 * removed from this map.
	 */
	protected final static Map<URI, Pair<ClientWorklist, CWUListenerWSStub>> noTLListener =
			Collections.synchronizedMap(new HashMap<URI, Pair<ClientWorklist, CWUListenerWSStub>>());

	/**
	 * This is the map that contains all external listeners that are registered for updates for worklist items
	 * representing top-level instances. Whenever a listener is registered, a stub that simulates the listener is put
	 * into this map as well as the client worklist created via
	 * {@link WorklistUpdateManager#createClientWorklist(SessionToken, UUID, WorklistUpdateConfiguration, boolean)}. The
	 * key of this map is the address which is also passed to the listener stub. If a listener is unregistered, it is
	 * removed from this map.
	 */
	protected final static Map<URI, Pair<ClientWorklist, CWUListenerWSStub>> tlOnlyListener =
			Collections.synchronizedMap(new HashMap<URI, Pair<ClientWorklist, CWUListenerWSStub>>());
	
	static RemoteIteratorHandler<List<QualifiedAgent>> iterators;
	
	static volatile Schema schema;
	
	static SessionFactory sf;
	static ProcessModelFactory pmf;
	static WorklistModelFactory wmf;
	static ExecutionFactory ef;
	static FilterFactory ff;
	
	
	/**
	 * Initialises the static fields of this class, that is the session factory, the model factories and the handler
	 * for remote iterators.
	 *
	 * @param initData
	 * 		the data providing the session factory and the registry.
	 * @throws ServiceNotKnownException
	 * 		is thrown in case one of the model factories cannot be retrieved from the registry.
	 */
    public static void init(WSProviderInitData initData) throws ServiceNotKnownException {

        // The session factory must be set before any request arrives, because every operation
        // starts by unmarshalling a session token with it.
        sf = initData.get();
        
        Registry registry = initData.getRegistry();
        // Any factory the registry does not know makes the ServiceNotKnownException leave this
        // method at once. The factories after it and the iterator handler are then never assigned.
        pmf = registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
        wmf = registry.getModelFactory("WorklistModelFactory", WorklistModelFactory.class);
        ff = registry.getModelFactory("FilterFactory", FilterFactory.class);
        ef = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);
        
       	// A call to init replaces the handler, so any iterator IDs handed out by an earlier
       	// handler no longer resolve.
       	iterators = new RemoteIteratorHandler<List<QualifiedAgent>>();
    }

	/**
	 * Gets the endpoint declaration string for web service export the given purpose.
	 *
	 * @param simpleServiceName
	 * 		the (simple) name of the exported service. For this web service provider, this means the same as the
	 * 		given worklist manager instance name.
	 * @return the endpoint declaration string.
	 */
	public static String prepareExport(String simpleServiceName) {
		// The declaration carries two kinds of placeholder. "%1$s" is filled with the service name
		// here, so the endpoint names become "RuntimeService/<name>" and
		// "ClientWorklistUpdateListener/<name>". "%%1$s" is an escaped percent sign, so it comes
		// out of this call as a literal "%1$s" in both url-pattern attributes, ready for a second
		// String.format call. Formatting the result only once would leave "%1$s" in the url
		// patterns.
		return String.format(ENDPOINT_DECLARATION, simpleServiceName);
	}
	
	/**
	 * Exports the given worklist manager as a web service.
	 * <p>
	 * If the value of one of the two flags {@code validateRequests} and {@code validateResponses} is {@code true}, the
	 * provider will validate the request or response SOAP nodes, respectively, for the web service corresponding to the
	 * given worklist manager instance. In this case the schema is loaded if it has not been loaded yet. If both flags
	 * are given {@code false}, then the schema is released and no services of this type are validated anymore.
	 *
	 * @param simpleServiceName
	 * 		the (simple) name of the exported web service. For this web service provider, this means the same as
	 * 		the given worklist manager instance name.
	 * @param delegate
	 * 		this is the worklist manager for which a web service is to be created and published.
	 * @param validateRequests
	 * 		if this flag is true, the SOAP nodes of the incoming requests are to be validated against the schema
	 * 		definitions.
	 * @param validateResponses
	 * 		if this flag is true, the SOAP nodes of the outgoing requests are to be validated against the schema
	 * 		definitions.
	 * @throws AbortServiceException
	 * 		this exception is thrown in case the schema for validations cannot be loaded.
	 */
	public static void exportService(String simpleServiceName,
									 WorklistManager delegate,
									 boolean validateRequests,
									 boolean validateResponses) throws AbortServiceException {

		// register the service
		delegates.put(simpleServiceName, delegate);

		// check if to attempt to initialise the schema
		if (validateRequests || validateResponses) {
			// if so, check if the previous attempt to load the schema succeeded
			if (schema == null) {
				// if not, load the schema
				try { schema = getSchema(WorklistManagerWebService.class); }
				catch (SAXException saxe) {
					// The service name is formatted into the message so that the log shows which
					// export failed to load the schema.
					String msg = "Could not load the schema for exporting the worklist manager '%s' as web "
								 + "service. Aborting.";
					// The delegate is already registered in the delegates map when this is thrown,
					// because registration happens before the schema is loaded.
					throw new AbortServiceException(String.format(msg, simpleServiceName), saxe);
				}
			}

			// register
			if (validateRequests) valReqServices.add(simpleServiceName);
			// Adding a name to a set only enables validation for it. Exporting the same name again
			// with a flag set to false does not remove it from that set; only unregisterService
			// removes it.
			if (validateResponses) valRespServices.add(simpleServiceName);

		}
		// otherwise, release the schema once no service validates any more
		else if (valReqServices.isEmpty() && valRespServices.isEmpty()) schema = null;
	}

	/**
	 * This method cancels a previously issued registration to the web service implemented by this class that has been
	 * issued via {@link #exportService(String, WorklistManager, boolean, boolean)}.
	 *
	 * @param simpleServiceName
	 * 		the (simple) name of the exported service. For this web service provider, this means the same as the
	 * 		given worklist manager instance name.
	 */
	public static void unregisterService(String simpleServiceName) {

		// unregister the service
		delegates.remove(simpleServiceName);

		// unregister any schema validation configuration
		valReqServices.remove(simpleServiceName);
		// Removing a name that was never registered is a no-op for all three collections. The
		// shared schema is kept even if no validated service remains.
		valRespServices.remove(simpleServiceName);
	}
	
	public static void shutdown() {
		// The delegates map and the incremental worklist maps are not cleared here; only the
		// remote iterators are shut down.
		iterators.shutdown();
	}

    @Override
    protected WorklistManager getDelegate(String simpleServiceName) {
        // Returns null for a name that was never exported or has been unregistered.
        return delegates.get(simpleServiceName);
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected String getServiceTypeName() {
        return "WorklistManager";
    }

    @Override
    protected String getNamespaceURI() {
        return "http://bellero.de/adept2/xml1/core/worklistmanager";
    }

    @Override
    protected Schema getSchema(String simpleServiceName, boolean response) {
        
        Schema ret = null;
        
        // Returns the shared schema only for names registered for validation in the requested
        // direction. Every other service gets null, meaning no validation.
        if ((response && valRespServices.contains(simpleServiceName))
        	|| (!response && valReqServices.contains(simpleServiceName))) {
        	
        	ret = schema;
        }
        
        return ret;
    }

    @Override
	protected void invokeMethod(WorklistManager delegate,
                                String instanceName,
                                String operationName,
                                Element firstParam,
                                SOAPBody respBody) {

        // The operations read their parameters in sequence. Each XMLHelperTools.nextElement call
        // moves params to the next sibling element, so the order of the reads must match the
        // element order of the request.
        Element params = firstParam;
        Element ret;

        // Every operation below turns a ClassNotFoundException from unmarshalling into an
        // IOException that carries only its message. The client therefore always receives a basic
        // fault in the "xml1/basic" namespace, and the original cause type is lost.
        if ("logon".equals(operationName)) {
            
            try {
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                // delegate call
                UUID uuid = delegate.logon(session);
                
                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                BasicMarshaller.marshalUUID(uuid, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                // The IOException is passed as the exception to marshal, and the fault element
                // serves as both the parent and the context node of the fault structures.
                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                // The same basic fault shape is used for every IOException, whether it came from
                // unmarshalling or from the delegate.
                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        } else if ("logoff".equals(operationName)) {

            // logoff returns nothing, so no return element is created. Without a fault, the body
            // is left as the base class leaves it.
            try {
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                // delegate call
                delegate.logoff(session);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        } else if ("getWorklistConfiguration".equals(operationName)) {

            try {
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                // The worklist ID must directly follow the session token.
                params = XMLHelperTools.nextElement(params);
                UUID worklistID = BasicUnmarshaller.unmarshalUUID(params);
                
                // delegate call
                Map<String, String> configuration = delegate.getWorklistConfiguration(session, worklistID);
                
                // create response element
                if (configuration.size() > 0) {
                    // A configuration that is present but empty produces no return element, so a
                    // client cannot tell an empty map from a missing one.
                    ret = createReturnElement(operationName, respBody);
                    
                    // marshal return value
                    BasicMarshaller.marshalStringMap(configuration, ret, ret);
                }
            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        } else if ("setWorklistConfiguration".equals(operationName)) {

            try {
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID worklistID = BasicUnmarshaller.unmarshalUUID(params);
                params = XMLHelperTools.nextElement(params);
                Map<String, String> configuration = null;
                // The configuration element is optional. When it is missing, null is passed to the
                // delegate.
                if (XMLHelperTools.hasTagName(params, new String[] {"worklistConfiguration"})) {
                    configuration = BasicUnmarshaller.unmarshalStringMap(params);
                }
                
                // delegate call
                delegate.setWorklistConfiguration(session, worklistID, configuration);
            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        } else if ("getOrgModelManager".equals(operationName)) {

            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                // delegate call
                URI[] orgModelManager = delegate.getOrgModelManager(session);
                
                // create response element
                if (orgModelManager.length > 0) {
                    // An empty array of org model manager URIs produces no return element.
                    ret = createReturnElement(operationName, respBody);
                    
                    // marshal return value
                    BasicMarshaller.marshalURIArray(orgModelManager, ret, ret);
                }

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrCreateClientWorklistNoTL".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID worklistID = BasicUnmarshaller.unmarshalUUID(params);
                params = XMLHelperTools.nextElement(params);
                // This filter excludes items of top-level instances. It is fixed by the operation
                // name and cannot be chosen by the client, and it is applied both to a supplied
                // configuration and to the default pull configuration.
                Filter filter = WorklistFilters.noTopLevelInstances(ff);
                WorklistUpdateConfiguration configuration;
                // The configuration element is optional. Only when it is present is params
                // advanced past it, so emptyWorklist is read from whichever element comes next.
                if (XMLHelperTools.hasTagName(params, new String[] {"worklistConfiguration"})) {
                    configuration = WMUnmarshaller.unmarshalWorklistUpdateConfiguration(wmf, filter, params);
                    params = XMLHelperTools.nextElement(params);
                } else {
                    // Without an explicit configuration the worklist falls back to a pull
                    // configuration with the same filter.
                    configuration = wmf.createPullWorklistConfiguration(filter);
                }
                // emptyWorklist is required: unlike the elements around it, its tag is not
                // checked.
                boolean emptyWorklist = BasicUnmarshaller.unmarshalBoolean(params);
                params = XMLHelperTools.nextElement(params);
                boolean ignoreAggregation = false;
                // ignoreAggregation and aggregateGroups are optional and must appear in this
                // order. If aggregateGroups comes first it is not recognised, and
                // ignoreAggregation stays false as well.
                if (XMLHelperTools.hasTagName(params, new String[] {"ignoreAggregation"})) {
                    ignoreAggregation = BasicUnmarshaller.unmarshalBoolean(params);
                    params = XMLHelperTools.nextElement(params);
                }
                boolean aggregateGroups = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"aggregateGroups"})) {
                	// This is the last element read, so params is not advanced afterwards.
                	aggregateGroups = BasicUnmarshaller.unmarshalBoolean(params);
                }
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                // The client worklist is created before the response element, so a failure here
                // leaves no partial return element.
                ClientWorklist clientWorklist = updMgr.createClientWorklist(session, worklistID, configuration, emptyWorklist);
                
                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // set aggregation information
                clientWorklist.setAggregateGroups(aggregateGroups);
                
                // marshal return value
                WMMarshaller.marshalClientWorklist(clientWorklist, ignoreAggregation, ret, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrCreateClientWorklistTLOnly".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID worklistID = BasicUnmarshaller.unmarshalUUID(params);
                params = XMLHelperTools.nextElement(params);
                // This filter keeps only items of top-level instances. Otherwise this branch
                // parses exactly like updMgrCreateClientWorklistNoTL.
                Filter filter = WorklistFilters.onlyTopLevelInstances(ff);
                WorklistUpdateConfiguration configuration;
                if (XMLHelperTools.hasTagName(params, new String[] {"worklistConfiguration"})) {
                    configuration = WMUnmarshaller.unmarshalWorklistUpdateConfiguration(wmf, filter, params);
                    params = XMLHelperTools.nextElement(params);
                } else {
                    configuration = wmf.createPullWorklistConfiguration(filter);
                }
                boolean emptyWorklist = BasicUnmarshaller.unmarshalBoolean(params);
                params = XMLHelperTools.nextElement(params);
                boolean ignoreAggregation = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"ignoreAggregation"})) {
                    ignoreAggregation = BasicUnmarshaller.unmarshalBoolean(params);
                    params = XMLHelperTools.nextElement(params);
                }
                boolean aggregateGroups = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"aggregateGroups"})) {
                	aggregateGroups = BasicUnmarshaller.unmarshalBoolean(params);
                }
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                ClientWorklist clientWorklist = updMgr.createClientWorklist(session, worklistID, configuration, emptyWorklist);
                
                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // set aggregation information
                clientWorklist.setAggregateGroups(aggregateGroups);
                
                // marshal return value
                WMMarshaller.marshalClientWorklist(clientWorklist, ignoreAggregation, ret, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrLogonAndCreateClientWorklistNoTL".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                // Unlike the create variants, there is no worklist ID here. The worklist is
                // determined by logging on with the session, so the configuration follows the
                // session token directly.
                params = XMLHelperTools.nextElement(params);
                Filter filter = WorklistFilters.noTopLevelInstances(ff);
                WorklistUpdateConfiguration configuration;
                if (XMLHelperTools.hasTagName(params, new String[] {"worklistConfiguration"})) {
                    configuration = WMUnmarshaller.unmarshalWorklistUpdateConfiguration(wmf, filter, params);
                    params = XMLHelperTools.nextElement(params);
                } else {
                    configuration = wmf.createPullWorklistConfiguration(filter);
                }
                boolean emptyWorklist = BasicUnmarshaller.unmarshalBoolean(params);
                params = XMLHelperTools.nextElement(params);
                boolean ignoreAggregation = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"ignoreAggregation"})) {
                    ignoreAggregation = BasicUnmarshaller.unmarshalBoolean(params);
                    params = XMLHelperTools.nextElement(params);
                }
                boolean aggregateGroups = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"aggregateGroups"})) {
                	aggregateGroups = BasicUnmarshaller.unmarshalBoolean(params);
                }
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                // logonAndCreateClientWorklist replaces logon plus createClientWorklist, so the
                // client needs no separate worklist ID.
                ClientWorklist clientWorklist = updMgr.logonAndCreateClientWorklist(session, configuration, emptyWorklist);
                
                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // set aggregation information
                clientWorklist.setAggregateGroups(aggregateGroups);
                
                // marshal return value
                WMMarshaller.marshalClientWorklist(clientWorklist, ignoreAggregation, ret, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrLogonAndCreateClientWorklistTLOnly".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                // The same parsing as the NoTL logon variant, but with the top-level-only filter.
                Filter filter = WorklistFilters.onlyTopLevelInstances(ff);
                WorklistUpdateConfiguration configuration;
                if (XMLHelperTools.hasTagName(params, new String[] {"worklistConfiguration"})) {
                    configuration = WMUnmarshaller.unmarshalWorklistUpdateConfiguration(wmf, filter, params);
                    params = XMLHelperTools.nextElement(params);
                } else {
                    configuration = wmf.createPullWorklistConfiguration(filter);
                }
                boolean emptyWorklist = BasicUnmarshaller.unmarshalBoolean(params);
                params = XMLHelperTools.nextElement(params);
                boolean ignoreAggregation = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"ignoreAggregation"})) {
                    ignoreAggregation = BasicUnmarshaller.unmarshalBoolean(params);
                    params = XMLHelperTools.nextElement(params);
                }
                boolean aggregateGroups = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"aggregateGroups"})) {
                	aggregateGroups = BasicUnmarshaller.unmarshalBoolean(params);
                }
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                ClientWorklist clientWorklist = updMgr.logonAndCreateClientWorklist(session, configuration, emptyWorklist);
                
                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // set aggregation information
                clientWorklist.setAggregateGroups(aggregateGroups);
                
                // marshal return value
                WMMarshaller.marshalClientWorklist(clientWorklist, ignoreAggregation, ret, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrLogonAndCreateClientWorklistsNoTL".equals(operationName)) {
            
            try {
                
                // obtain request structures
                List<SessionToken> sessions = SMUnmarshaller.unmarshalSessionTokenList(sf, params);
                params = XMLHelperTools.nextElement(params);
                Filter filter = WorklistFilters.noTopLevelInstances(ff);
                WorklistUpdateConfiguration configuration;
                if (XMLHelperTools.hasTagName(params, new String[] {"worklistConfiguration"})) {
                    configuration = WMUnmarshaller.unmarshalWorklistUpdateConfiguration(wmf, filter, params);
                    params = XMLHelperTools.nextElement(params);
                } else {
                    configuration = wmf.createPullWorklistConfiguration(filter);
                }
                boolean emptyWorklist = BasicUnmarshaller.unmarshalBoolean(params);
                params = XMLHelperTools.nextElement(params);
                boolean ignoreAggregation = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"ignoreAggregation"})) {
                    ignoreAggregation = BasicUnmarshaller.unmarshalBoolean(params);
                    params = XMLHelperTools.nextElement(params);
                }
                boolean aggregateGroups = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"aggregateGroups"})) {
                	aggregateGroups = BasicUnmarshaller.unmarshalBoolean(params);
                }
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                // The result list keeps the order of the session list, so the client can match
                // each worklist to its session by position.
                List<ClientWorklist> clientWorklists = new ArrayList<ClientWorklist>(sessions.size());
                for (int i = 0; i < sessions.size(); ++i) {
                	// A failure for one session aborts the whole loop. Worklists already created
                	// for earlier sessions are not returned.
                	ClientWorklist cwl = updMgr.logonAndCreateClientWorklist(sessions.get(i), configuration, emptyWorklist);
                	// Unlike the single-session variants, aggregateGroups is set here only when
                	// aggregation is not ignored.
                	if (!ignoreAggregation)
                		cwl.setAggregateGroups(aggregateGroups);
                	clientWorklists.add(cwl);
                }
                
                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                WMMarshaller.marshalClientWorklistList(clientWorklists, ignoreAggregation, ret, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrLogonAndCreateClientWorklistsTLOnly".equals(operationName)) {
            
            try {
                
                // obtain request structures
                List<SessionToken> sessions = SMUnmarshaller.unmarshalSessionTokenList(sf, params);
                params = XMLHelperTools.nextElement(params);
                Filter filter = WorklistFilters.onlyTopLevelInstances(ff);
                WorklistUpdateConfiguration configuration;
                if (XMLHelperTools.hasTagName(params, new String[] {"worklistConfiguration"})) {
                    configuration = WMUnmarshaller.unmarshalWorklistUpdateConfiguration(wmf, filter, params);
                    params = XMLHelperTools.nextElement(params);
                } else {
                    configuration = wmf.createPullWorklistConfiguration(filter);
                }
                boolean emptyWorklist = BasicUnmarshaller.unmarshalBoolean(params);
                params = XMLHelperTools.nextElement(params);
                boolean ignoreAggregation = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"ignoreAggregation"})) {
                    ignoreAggregation = BasicUnmarshaller.unmarshalBoolean(params);
                    params = XMLHelperTools.nextElement(params);
                }
                boolean aggregateGroups = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"aggregateGroups"})) {
                	aggregateGroups = BasicUnmarshaller.unmarshalBoolean(params);
                }
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                List<ClientWorklist> clientWorklists = new ArrayList<ClientWorklist>(sessions.size());
                for (int i = 0; i < sessions.size(); ++i) {
                	ClientWorklist cwl = updMgr.logonAndCreateClientWorklist(sessions.get(i), configuration, emptyWorklist);
                	if (!ignoreAggregation)
                		cwl.setAggregateGroups(aggregateGroups);
                	clientWorklists.add(cwl);
                }
                
                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                WMMarshaller.marshalClientWorklistList(clientWorklists, ignoreAggregation, ret, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrLogonAndCreateClientWorklistsFiltered".equals(operationName)) {
            
            try {
                
                // obtain request structures
                List<SessionToken> sessions = SMUnmarshaller.unmarshalSessionTokenList(sf, params);
                params = XMLHelperTools.nextElement(params);
                // Every filter criterion is optional and stays null when its element is absent.
                // The criteria must appear in the order checked below; an element out of order is
                // not recognised and stops the criteria that follow it from being read.
                SerialisablePair<ComparisonOperator, String> titleFilter = null;
                SerialisablePair<ComparisonOperator, String> procTypeFilter = null;
                SerialisablePair<ComparisonOperator, String> procInstNameFilter = null;
                SerialisablePair<ComparisonOperator, Integer> prioFilter = null;
                SerialisablePair<ComparisonOperator, Long> actDateFilter = null;
                SerialisablePair<ComparisonOperator, Long> dueDateFilter = null;
                SerialisablePair<ComparisonOperator, Long> resubDateFilter = null;
                boolean inclTlpi = false;
                // This operation has no emptyWorklist element, so the worklists are always created
                // with false.
                boolean emptyWorklist = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"filterTitle"})) {
                    titleFilter = FLTUnmarshaller.unmarshalStringComparison(params);
                    params = XMLHelperTools.nextElement(params);
                }
                if (XMLHelperTools.hasTagName(params, new String[] {"filterProcessType"})) {
                    procTypeFilter = FLTUnmarshaller.unmarshalStringComparison(params);
                    params = XMLHelperTools.nextElement(params);
                }
                if (XMLHelperTools.hasTagName(params, new String[] {"filterProcessInstanceName"})) {
                    procInstNameFilter = FLTUnmarshaller.unmarshalStringComparison(params);
                    params = XMLHelperTools.nextElement(params);
                }
                if (XMLHelperTools.hasTagName(params, new String[] {"filterPriority"})) {
                    prioFilter = FLTUnmarshaller.unmarshalIntComparison(params);
                    params = XMLHelperTools.nextElement(params);
                }
                if (XMLHelperTools.hasTagName(params, new String[] {"filterActivationDate"})) {
                    actDateFilter = FLTUnmarshaller.unmarshalLongComparison(params);
                    params = XMLHelperTools.nextElement(params);
                }
                if (XMLHelperTools.hasTagName(params, new String[] {"filterDueDate"})) {
                    dueDateFilter = FLTUnmarshaller.unmarshalLongComparison(params);
                    params = XMLHelperTools.nextElement(params);
                }
                if (XMLHelperTools.hasTagName(params, new String[] {"filterResubmissionDate"})) {
                    resubDateFilter = FLTUnmarshaller.unmarshalLongComparison(params);
                    params = XMLHelperTools.nextElement(params);
                }
                if (XMLHelperTools.hasTagName(params, new String[] {"filterIncludeTlpi"})) {
                    inclTlpi = BasicUnmarshaller.unmarshalBoolean(params);
                    params = XMLHelperTools.nextElement(params);
                }
                // The resubmission date is a criterion only in this operation; the administrative
                // filtered query passes null in its place. inclTlpi defaults to false when its
                // element is absent.
                Filter filter = WorklistFilters.createFilter(ff, titleFilter, procTypeFilter, procInstNameFilter, prioFilter, actDateFilter, dueDateFilter, resubDateFilter, inclTlpi);
                // The configuration is always a pull configuration built from the filter. This
                // operation accepts no worklistConfiguration element.
                WorklistUpdateConfiguration wuc = wmf.createPullWorklistConfiguration(filter);
                boolean ignoreAggregation = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"ignoreAggregation"})) {
                    ignoreAggregation = BasicUnmarshaller.unmarshalBoolean(params);
                    params = XMLHelperTools.nextElement(params);
                }
                boolean aggregateGroups = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"aggregateGroups"})) {
                	aggregateGroups = BasicUnmarshaller.unmarshalBoolean(params);
                }
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                List<ClientWorklist> clientWorklists = new ArrayList<ClientWorklist>(sessions.size());
                for (int i = 0; i < sessions.size(); ++i) {
                	ClientWorklist cwl = updMgr.logonAndCreateClientWorklist(sessions.get(i), wuc, emptyWorklist);
                	if (!ignoreAggregation)
                		cwl.setAggregateGroups(aggregateGroups);
                	clientWorklists.add(cwl);
                }
                
                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                WMMarshaller.marshalClientWorklistList(clientWorklists, ignoreAggregation, ret, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrGetWorklistUpdatesNoTL".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID worklistID = BasicUnmarshaller.unmarshalUUID(params);
                params = XMLHelperTools.nextElement(params);
                // The revision is the last element of the request.
                WorklistRevision revision = WMUnmarshaller.unmarshalWorklistRevision(wmf, params);
                // The filter is fixed by the operation name, so updates for top-level items are
                // never returned by this variant.
                Filter filter = WorklistFilters.noTopLevelInstances(ff);
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                WorklistUpdate update = updMgr.getWorklistUpdates(session, worklistID, revision, filter);
                
                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                WMMarshaller.marshalWorklistUpdate(update, ret, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrGetWorklistUpdatesTLOnly".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID worklistID = BasicUnmarshaller.unmarshalUUID(params);
                params = XMLHelperTools.nextElement(params);
                WorklistRevision revision = WMUnmarshaller.unmarshalWorklistRevision(wmf, params);
                // The top-level-only counterpart of updMgrGetWorklistUpdatesNoTL.
                Filter filter = WorklistFilters.onlyTopLevelInstances(ff);
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                WorklistUpdate update = updMgr.getWorklistUpdates(session, worklistID, revision, filter);
                
                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                WMMarshaller.marshalWorklistUpdate(update, ret, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrGetWorklistUpdatesIncrementallyNoTL".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID worklistID = BasicUnmarshaller.unmarshalUUID(params);
                params = XMLHelperTools.nextElement(params);
                WorklistRevision revision = WMUnmarshaller.unmarshalWorklistRevision(wmf, params);
                Filter filter = WorklistFilters.noTopLevelInstances(ff);
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                // The incremental update is kept on the server and only its ID is returned. The
                // client then reads it with the incrementalWorklistUpdate operations.
                IncrementalWorklistUpdate update = updMgr.getWorklistUpdatesIncrementally(session, worklistID, revision, filter);

                // create response element
                UUID updateID = UUIDTools.createRandomUUID();
                // The random ID is both the map key and the handle given to the client. The entry
                // remains until incrementalWorklistUpdateDrop removes it.
                incWlUpdates.put(updateID, update);
                // The update is stored before the response element is created, so it is already
                // reachable once its ID has been sent.
                ret = createReturnElement(operationName, respBody);

                // marshal return value
                BasicMarshaller.marshalUUID(updateID, ret);
            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrGetWorklistUpdatesIncrementallyTLOnly".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID worklistID = BasicUnmarshaller.unmarshalUUID(params);
                params = XMLHelperTools.nextElement(params);
                WorklistRevision revision = WMUnmarshaller.unmarshalWorklistRevision(wmf, params);
                Filter filter = WorklistFilters.onlyTopLevelInstances(ff);
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                IncrementalWorklistUpdate update = updMgr.getWorklistUpdatesIncrementally(session, worklistID, revision, filter);

                // create response element
                UUID updateID = UUIDTools.createRandomUUID();
                // The update is stored under a fresh random ID, just as in the NoTL variant, and
                // kept until it is dropped.
                incWlUpdates.put(updateID, update);
                ret = createReturnElement(operationName, respBody);

                // marshal return value
                BasicMarshaller.marshalUUID(updateID, ret);
            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrAddClientWorklistUpdateListenerNoTL".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID worklistID = BasicUnmarshaller.unmarshalUUID(params);
                params = XMLHelperTools.nextElement(params);
                // Here a missing configuration element leaves configuration null, and null is
                // passed to createClientWorklist. The create operations instead fall back to a
                // pull configuration.
                WorklistUpdateConfiguration configuration = null;
                if (XMLHelperTools.hasTagName(params, new String[] {"worklistConfiguration"})) {
                    // The no-top-level filter is only built when a configuration is supplied,
                    // since it is only used to unmarshal that configuration.
                    Filter filter = WorklistFilters.noTopLevelInstances(ff);
                    configuration = WMUnmarshaller.unmarshalWorklistUpdateConfiguration(wmf, filter, params);
                    params = XMLHelperTools.nextElement(params);
                }
                boolean emptyWorklist = BasicUnmarshaller.unmarshalBoolean(params);
                params = XMLHelperTools.nextElement(params);
                boolean ignoreAggregation = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"ignoreAggregation"})) {
                    ignoreAggregation = BasicUnmarshaller.unmarshalBoolean(params);
                    params = XMLHelperTools.nextElement(params);
                }
                boolean aggregateGroups = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"aggregateGroups"})) {
                	aggregateGroups = BasicUnmarshaller.unmarshalBoolean(params);
                	// This variant advances past aggregateGroups because the listener URI still
                	// follows it.
                	params = XMLHelperTools.nextElement(params);
                }
            	
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                // The client worklist is created before the listener URI is read.
                ClientWorklist cw = updMgr.createClientWorklist(session, worklistID, configuration, emptyWorklist);
                // The listener URI is both the address given to the stub and the key for a later
                // removal.
                URI uri = BasicUnmarshaller.unmarshalURI(params);
                try {

                    // The stub validates the outgoing update requests if any exported service
                    // validates its responses, and the incoming listener answers if any service
                    // validates its requests. These flags are global and not tied to this service
                    // name.
                    CWUListenerWSStub listener = new CWUListenerWSStub(uri,
                                                                       !valRespServices.isEmpty(),
                                                                       !valReqServices.isEmpty());
                    // The stub is attached and stored before the worklist is registered for
                    // updates, so it is in place when the first update is delivered.
                    cw.addWorklistListener(listener);
                    // Adding a listener again under the same URI replaces the stored pair, and the
                    // older pair can no longer be found by the remove operation.
                    noTLListener.put(uri, new Pair<ClientWorklist, CWUListenerWSStub>(cw, listener));

                } catch (SOAPException se) {
                    // Stub creation failures are not faults in the service namespace. A
                    // WebServiceException ends the request instead, and the client worklist that
                    // was already created is not registered for updates.
                    String msg = "There have been problems creating the listener stub "
                                 + "(SOAP request factory could not be created). The listener is not registered.";
                    throw new WebServiceException(msg, se);

                } catch (SAXException se) {
                    String msg = "There have been problems creating the listener stub "
                                 + "(the schema for validation could not be loaded). The listener is not registered.";
                    throw new WebServiceException(msg, se);
                }
                
                // create response element
                ret = createReturnElement(operationName, respBody);

                // set aggregation information
                cw.setAggregateGroups(aggregateGroups);
                
                // marshal return value
                WMMarshaller.marshalClientWorklist(cw, ignoreAggregation, ret, ret);
                
                // register the client worklist for updates
                updMgr.addUpdateableClientWorklist(session, cw);
                
            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrRemoveClientWorklistUpdateListenerNoTL".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                URI uri = BasicUnmarshaller.unmarshalURI(params);
                
                // retrieve the local client worklist and the listener
                Pair<ClientWorklist, CWUListenerWSStub> pair = noTLListener.remove(uri);
                // An unknown URI is reported as a WebServiceException rather than a fault, and no
                // delegate call is made.
                if (pair == null) {
                    String msg = "The worklist update listener '%s' has not been registered for "
                                 + "worklist updates (no TL). Unregistering is ignored.";
                    throw new WebServiceException(String.format(msg, uri));
                }
                ClientWorklist cw = pair.getFirst();
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                // The worklist is removed from the update manager before the stub is detached, so
                // no new update is sent to a listener that is being removed.
                updMgr.removeUpdateableClientWorklist(session, cw);
                
                // remove listener implementation
                cw.removeWorklistListener(pair.getSecond());

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        
        } else if ("updMgrAddClientWorklistUpdateListenerTLOnly".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID worklistID = BasicUnmarshaller.unmarshalUUID(params);
                params = XMLHelperTools.nextElement(params);
                // The same as updMgrAddClientWorklistUpdateListenerNoTL, but with the
                // top-level-only filter and the tlOnlyListener map. A URI may be registered in
                // both maps at the same time.
                WorklistUpdateConfiguration configuration = null;
                if (XMLHelperTools.hasTagName(params, new String[] {"worklistConfiguration"})) {
                    Filter filter = WorklistFilters.onlyTopLevelInstances(ff);
                    configuration = WMUnmarshaller.unmarshalWorklistUpdateConfiguration(wmf, filter, params);
                    params = XMLHelperTools.nextElement(params);
                }
                boolean emptyWorklist = BasicUnmarshaller.unmarshalBoolean(params);
                params = XMLHelperTools.nextElement(params);
                boolean ignoreAggregation = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"ignoreAggregation"})) {
                    ignoreAggregation = BasicUnmarshaller.unmarshalBoolean(params);
                    params = XMLHelperTools.nextElement(params);
                }
                boolean aggregateGroups = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"aggregateGroups"})) {
                	aggregateGroups = BasicUnmarshaller.unmarshalBoolean(params);
                	params = XMLHelperTools.nextElement(params);
                }
            	
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                // The client worklist is created before the listener URI is read. The URI follows
                // the optional aggregation elements.
                ClientWorklist cw = updMgr.createClientWorklist(session, worklistID, configuration, emptyWorklist);
                URI uri = BasicUnmarshaller.unmarshalURI(params);
                try {

                    CWUListenerWSStub listener = new CWUListenerWSStub(uri,
                                                                       !valRespServices.isEmpty(),
                                                                       !valReqServices.isEmpty());
                    cw.addWorklistListener(listener);
                    // Keyed by URI in the top-level-only map, separate from the NoTL
                    // registrations.
                    tlOnlyListener.put(uri, new Pair<ClientWorklist, CWUListenerWSStub>(cw, listener));

                } catch (SOAPException se) {
                    String msg = "There have been problems creating the listener stub "
                                 + "(SOAP request factory could not be created). The listener is not registered.";
                    throw new WebServiceException(msg, se);

                } catch (SAXException se) {
                    String msg = "There have been problems creating the listener stub "
                                 + "(the schema for validation could not be loaded). The listener is not registered.";
                    throw new WebServiceException(msg, se);
                }
                
                // create response element
                ret = createReturnElement(operationName, respBody);

                // set aggregation information
                cw.setAggregateGroups(aggregateGroups);
                
                // marshal return value
                WMMarshaller.marshalClientWorklist(cw, ignoreAggregation, ret, ret);
                
                // register the client worklist for updates
                updMgr.addUpdateableClientWorklist(session, cw);
                
            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrRemoveClientWorklistUpdateListenerTLOnly".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                URI uri = BasicUnmarshaller.unmarshalURI(params);
                
                // retrieve the local client worklist and the listener
                Pair<ClientWorklist, CWUListenerWSStub> pair = tlOnlyListener.remove(uri);
                if (pair == null) {
                    String msg = "The worklist update listener '%s' has not been registered for "
                                 + "worklist updates for items representing top-level instances. Unregistering is "
                                 + "ignored.";
                    throw new WebServiceException(String.format(msg, uri));
                }
                ClientWorklist cw = pair.getFirst();
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                updMgr.removeUpdateableClientWorklist(session, cw);
                
                // remove listener implementation
                cw.removeWorklistListener(pair.getSecond());

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrIsRegisteredForUpdates".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID worklistID = BasicUnmarshaller.unmarshalUUID(params);
                params = XMLHelperTools.nextElement(params);
                // The client worklist is identified by a long, not a UUID, and it follows the
                // worklist UUID.
                long clientWorklistId = BasicUnmarshaller.unmarshalLong(params);
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                boolean reg = updMgr.isRegisteredForUpdates(session, worklistID, clientWorklistId);
                
                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                BasicMarshaller.marshalBoolean(reg, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrRejectWorklistItem".equals(operationName)) {

            try {

                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID worklistID = BasicUnmarshaller.unmarshalUUID(params);
                params = XMLHelperTools.nextElement(params);
                // The whole worklist item is unmarshalled, but only its ID is passed to the
                // delegate.
                WorklistItem item = WMUnmarshaller.unmarshalWorklistItem(wmf, ef, params);

                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                updMgr.rejectWorklistItem(session, worklistID, item.getID());
            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrUpdateIndividualSettings".equals(operationName)) {

            try {

                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                // The client worklist item is sent in full. Its individual settings are taken from
                // it by the update manager.
                ClientWorklistItem item = WMUnmarshaller.unmarshalClientWorklistItem(wmf, ef, params);

                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                boolean success = updMgr.updateIndividualSettings(session, item);

                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                BasicMarshaller.marshalBoolean(success, ret);
            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrGetAttachedDataContext".equals(operationName)) {

            try {

                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID worklistItemID = BasicUnmarshaller.unmarshalUUID(params);

                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                ParameterDataContext dataContext = updMgr.getAttachedDataContext(session, worklistItemID);

                // create response element
                if (dataContext != null) {
                    ret = createReturnElement(operationName, respBody);
                    
                    // marshal return value
                    EXMMarshaller.marshalParameterDataContext(dataContext, ret, ret, getLogger());
                }

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrSetMailNotification".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                RichAgent mailReceiver = SMUnmarshaller.unmarshalRichAgent(params);
                params = XMLHelperTools.nextElement(params);
                boolean mailNotify = BasicUnmarshaller.unmarshalBoolean(params);
                // The filter only affects how a supplied configuration is unmarshalled. When no
                // configuration follows, it is not used.
                Filter filter = WorklistFilters.noTopLevelInstances(ff);
                WorklistUpdateConfiguration configuration = null;
                params = XMLHelperTools.nextElement(params);
                // The configuration is optional and must be the last element. When it is absent,
                // null is passed to the delegate.
                if (params != null) {
                    configuration = WMUnmarshaller.unmarshalWorklistUpdateConfiguration(wmf, filter, params);
                }
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                updMgr.setMailNotification(session, mailReceiver, mailNotify, configuration);
                
            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrGetMailNotificationInformation".equals(operationName)) {
            
            try {

                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(params);
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                WorklistUpdateConfiguration info = updMgr.getMailNotificationInformation(session, agent);
                
                // create response element
                if (info != null) {
                    ret = createReturnElement(operationName, respBody);
                    
                    // marshal return value
                    WMMarshaller.marshalWorklistUpdateConfiguration(info, ret, ret);
                }

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrGetPossibleAbsentees".equals(operationName)) {

            try {

                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                Set<QualifiedAgent> absentees = updMgr.getPossibleAbsentees(session);

                // create response element
                if (absentees != null && absentees.size() > 0) {
                    ret = createReturnElement(operationName, respBody);
                    
                    // marshal return value
                    SMMarshaller.marshalQualifiedAgentList(absentees, ret, ret);
                }

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrGetPossibleAbsenteesIterator".equals(operationName)) {

            try {

                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                RemoteIterator<List<QualifiedAgent>> absentees = updMgr.getPossibleAbsenteesIterator(session);

                // register iterator
                UUID iteratorID = iterators.add(absentees);
                
                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                BasicMarshaller.marshalUUID(iteratorID, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrSetAbsent".equals(operationName)) {

            try {

                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                QualifiedAgent absentee = SMUnmarshaller.unmarshalQualifiedAgent(params);
                params = XMLHelperTools.nextElement(params);
                // from and to are read as longs in this order. Their meaning and any range check
                // are left to the delegate.
                long from = BasicUnmarshaller.unmarshalLong(params);
                params = XMLHelperTools.nextElement(params);
                long to = BasicUnmarshaller.unmarshalLong(params);
                params = XMLHelperTools.nextElement(params);
                // The substitution rule is the text of the fifth element. If that element is
                // missing, this dereferences null.
                String substitutionRule = params.getTextContent();

                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                updMgr.setAbsent(session, absentee, from, to, substitutionRule);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrDropAbsence".equals(operationName)) {

            try {

                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(params);

                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                updMgr.dropAbsence(session, agent);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        
        } else if ("updMgrGetAbsenceInformation".equals(operationName)) {

            try {

                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(params);
                
                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                WorklistUpdateManager.AbsenceInformation info = updMgr.getAbsenceInformation(session, agent);

                // create response element
                if (info != null) {
                    ret = createReturnElement(operationName, respBody);

                    // marshal return value
                    WLMMarshaller.marshalAbsenceInformation(info, ret, ret);
                }

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("updMgrSetPresent".equals(operationName)) {

            try {

                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(params);

                // delegate call
                WorklistUpdateManager updMgr = delegate.getWorklistUpdateManager();
                updMgr.setPresent(session, agent);
                
            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("delgMgrGetDelegationRecipients".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                WorklistItem item = WMUnmarshaller.unmarshalWorklistItem(wmf, ef, params);

                // delegate call
                Set<QualifiedAgent> recipients = delegate.getDelegationManager().getDelegationRecipients(session, item.getID());

                // create response element
                if (recipients.size() > 0) {
                    ret = createReturnElement(operationName, respBody);
                    
                    // marshal return value
                    SMMarshaller.marshalQualifiedAgentList(recipients, ret, ret);
                }

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        } else if ("delgMgrGetDelegationRecipientsIterator".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                WorklistItem item = WMUnmarshaller.unmarshalWorklistItem(wmf, ef, params);

                // delegate call
                RemoteIterator<List<QualifiedAgent>> absentees = delegate.getDelegationManager().getDelegationRecipientsIterator(session, item.getID());

                // register iterator
                UUID iteratorID = iterators.add(absentees);
                
                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                BasicMarshaller.marshalUUID(iteratorID, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        } else if ("delgMgrDelegateWorkItem".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                WorklistItem item = WMUnmarshaller.unmarshalWorklistItem(wmf, ef, params);
                params = XMLHelperTools.nextElement(params);
                Set<QualifiedAgent> recipients = SMUnmarshaller.unmarshalQualifiedAgentSet(params);
                // The comment is optional and must be the last element; null means no comment.
                String comment = null;
                params = XMLHelperTools.nextElement(params);
                if (params != null) {
                    comment = params.getTextContent();
                }

                // delegate call
                try {

                	// An invalid item state is reported as a worklist model fault rather than a
                	// basic fault. Any IOException still reaches the outer handler.
                	delegate.getDelegationManager().delegateWorkItem(session, item.getID(), recipients, comment);

                } catch (InvalidWorklistItemStateException e) {

                	ret = logAndCreateFaultElement(e,
                                                   instanceName,
                                                   "http://bellero.de/adept2/xml1/model/worklistmodel",
                                                   operationName,
                                                   respBody);

                	WLMMarshaller.marshalInvalidWorklistItemStateException(e, ret);
                }

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        } else if ("delgMgrDelegateBack".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                WorklistItem item = WMUnmarshaller.unmarshalWorklistItem(wmf, ef, params);
                params = XMLHelperTools.nextElement(params);
                String reply = null;
                // The reply is optional and must follow the item; null means no reply.
                if (params != null) {
                    reply = params.getTextContent();
                }

                // delegate call
                try {

                	// As with delegateWorkItem, an invalid item state produces a worklist model
                	// fault.
                	delegate.getDelegationManager().delegateBack(session, item.getID(), reply);

                } catch (InvalidWorklistItemStateException e) {

                	ret = logAndCreateFaultElement(e,
                                                   instanceName,
                                                   "http://bellero.de/adept2/xml1/model/worklistmodel",
                                                   operationName,
                                                   respBody);

                	WLMMarshaller.marshalInvalidWorklistItemStateException(e, ret);
                }

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }

        } else if ("wlAdmGetWorklistID".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(params);

                // delegate call
                UUID worklistID = delegate.getAdministration().getWorklistID(session, agent);
                
                // create response element
                if (null != worklistID) {

                    ret = createReturnElement(operationName, respBody);
                    
                    // marshal return value
                    BasicMarshaller.marshalUUID(worklistID, ret);
                }

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("wlAdmGetInternalWorklist".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID worklistID = BasicUnmarshaller.unmarshalUUID(params);

                // delegate call
                Worklist<? extends AdministrativeWorklistItem> worklist = delegate.getAdministration().getInternalWorklist(session, worklistID);
                
                // create response element
                ret = createReturnElement(operationName, respBody);

                // marshal return value
                WMMarshaller.marshalAdministrativeWorklist(worklist, ret, ret, getLogger());

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("wlAdmGetInternalWorklistIncrementally".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID worklistID = BasicUnmarshaller.unmarshalUUID(params);
                params = XMLHelperTools.nextElement(params);
                // Both flags are required here and must appear in this order, unlike the optional
                // aggregation elements of the update manager operations.
                boolean respectAggregation = BasicUnmarshaller.unmarshalBoolean(params);
                params = XMLHelperTools.nextElement(params);
                boolean aggregateGroups = BasicUnmarshaller.unmarshalBoolean(params);

                // delegate call
                IncrementalWorklist<? extends AdministrativeWorklistItem> worklist = delegate.getAdministration().getInternalWorklistIncrementally(session, worklistID, respectAggregation, aggregateGroups);

                // create response element
                UUID wlID = UUIDTools.createRandomUUID();
                // The incremental worklist is kept until incrementalWorklistDrop is called with
                // this ID.
                incWls.put(wlID, worklist);
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                BasicMarshaller.marshalUUID(wlID, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("wlAdmGetGlobalWorklist".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);

                // delegate call
                Worklist<? extends AdministrativeWorklistItem> worklist = delegate.getAdministration().getGlobalWorklist(session);

                // create response element
                ret = createReturnElement(operationName, respBody);

                // marshal return value
                WMMarshaller.marshalAdministrativeWorklist(worklist, ret, ret, getLogger());

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("wlAdmGetGlobalWorklistIncrementally".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                // The global variant takes no worklist ID; the two flags follow the session token
                // directly.
                boolean respectAggregation = BasicUnmarshaller.unmarshalBoolean(params);
                params = XMLHelperTools.nextElement(params);
                boolean aggregateGroups = BasicUnmarshaller.unmarshalBoolean(params);

                // delegate call
                IncrementalWorklist<? extends AdministrativeWorklistItem> worklist = delegate.getAdministration().getGlobalWorklistIncrementally(session, respectAggregation, aggregateGroups);

                // create response element
                UUID wlID = UUIDTools.createRandomUUID();
                // Stored in the same map as internal incremental worklists, so the same
                // incrementalWorklist operations serve both kinds.
                incWls.put(wlID, worklist);
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                BasicMarshaller.marshalUUID(wlID, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("wlAdmGetGlobalWorklistFiltered".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                SerialisablePair<ComparisonOperator, String> titleFilter = null;
                SerialisablePair<ComparisonOperator, String> procTypeFilter = null;
                SerialisablePair<ComparisonOperator, String> procInstNameFilter = null;
                SerialisablePair<ComparisonOperator, Integer> prioFilter = null;
                SerialisablePair<ComparisonOperator, Long> actDateFilter = null;
                SerialisablePair<ComparisonOperator, Long> dueDateFilter = null;
                // Unlike updMgrLogonAndCreateClientWorklistsFiltered, this operation has no
                // resubmission date criterion.
                boolean inclTlpi = false;
                if (XMLHelperTools.hasTagName(params, new String[] {"filterTitle"})) {
                    titleFilter = FLTUnmarshaller.unmarshalStringComparison(params);
                    params = XMLHelperTools.nextElement(params);
                }
                if (XMLHelperTools.hasTagName(params, new String[] {"filterProcessType"})) {
                    procTypeFilter = FLTUnmarshaller.unmarshalStringComparison(params);
                    params = XMLHelperTools.nextElement(params);
                }
                if (XMLHelperTools.hasTagName(params, new String[] {"filterProcessInstanceName"})) {
                    procInstNameFilter = FLTUnmarshaller.unmarshalStringComparison(params);
                    params = XMLHelperTools.nextElement(params);
                }
                if (XMLHelperTools.hasTagName(params, new String[] {"filterPriority"})) {
                    prioFilter = FLTUnmarshaller.unmarshalIntComparison(params);
                    params = XMLHelperTools.nextElement(params);
                }
                if (XMLHelperTools.hasTagName(params, new String[] {"filterActivationDate"})) {
                    actDateFilter = FLTUnmarshaller.unmarshalLongComparison(params);
                    params = XMLHelperTools.nextElement(params);
                }
                if (XMLHelperTools.hasTagName(params, new String[] {"filterDueDate"})) {
                    dueDateFilter = FLTUnmarshaller.unmarshalLongComparison(params);
                    params = XMLHelperTools.nextElement(params);
                }
                // filterIncludeTlpi is the last element here, so params is not advanced after it.
                if (XMLHelperTools.hasTagName(params, new String[] {"filterIncludeTlpi"})) {
                    inclTlpi = BasicUnmarshaller.unmarshalBoolean(params);
                }
                // null takes the place of the resubmission date criterion, which this operation
                // cannot receive.
                Filter filter = WorklistFilters.createFilter(ff, titleFilter, procTypeFilter, procInstNameFilter, prioFilter,
                                                             actDateFilter, dueDateFilter, null, inclTlpi);

                // delegate call
                Worklist<? extends AdministrativeWorklistItem> worklist = delegate.getAdministration().getGlobalWorklist(session, filter);

                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                WMMarshaller.marshalAdministrativeWorklist(worklist, ret, ret, getLogger());

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("wlAdmGetWorklistsContaining".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);

                // delegate call
                Map<QualifiedAgent, UUID> map = delegate.getAdministration().getWorklistsContaining(session, activity);

                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                SMMarshaller.marshalQualifiedAgentUUIDMap(map, ret, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        
        } else if ("wlAdmIsOnWorklistResponse".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                EBPInstanceReference activity = PMUnmarshaller.unmarshalEBPInstanceReference(pmf, params);
                params = XMLHelperTools.nextElement(params);
                QualifiedAgent agent = SMUnmarshaller.unmarshalQualifiedAgent(params);

                // delegate call
                boolean onWl = delegate.getAdministration().isOnWorklist(session, activity, agent);

                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                BasicMarshaller.marshalBoolean(onWl, ret);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("wlAdmRedistributeItemsSAR".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                // The rule is taken from the element's text content as it stands, without
                // trimming.
                String staffAssignmentRule = params.getTextContent();

                // delegate call
                delegate.getAdministration().redistributeItems(session, staffAssignmentRule);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("wlAdmRedistributeItemsRegExp".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                // The regular expression is passed to the delegate as raw text content.
                String regExp = params.getTextContent();

                // delegate call
                delegate.getAdministration().redistributeItemsRegExp(session, regExp);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("wlAdmRedistributeItemsID".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                // The list of item IDs is passed to the delegate as unmarshalled.
                Collection<UUID> worklistItemIDs = BasicUnmarshaller.unmarshalUUIDList(params);

                // delegate call
                delegate.getAdministration().redistributeItems(session, worklistItemIDs);

            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
            
        } else if ("wlAdmRemoveInternalWorklist".equals(operationName)) {
            
            try {
                
                // obtain request structures
                SessionToken session = SMUnmarshaller.unmarshalSessionToken(sf, params);
                params = XMLHelperTools.nextElement(params);
                UUID worklistId = BasicUnmarshaller.unmarshalUUID(params);

                // delegate call
                boolean success = delegate.getAdministration().removeInternalWorklist(session, worklistId);
                
                // create response element
                ret = createReturnElement(operationName, respBody);
                
                // marshal return value
                BasicMarshaller.marshalBoolean(success, ret);
                
            } catch (ClassNotFoundException cnfe) {

                // make a basic exception
                IOException ioe = new IOException(cnfe.getMessage());

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(ioe,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(ioe, ret, ret);

            } catch (IOException e) {

                // create the fault element and in the same step, create the fault structures node
                ret = logAndCreateFaultElement(e,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/basic",
                                               operationName,
                                               respBody);

                BasicMarshaller.marshalBasicException(e, ret, ret);
            }
        
        } else if ("incrementalWorklistGetAggregateGroups".equals(operationName)) {

            // The operations on stored incremental worklists and updates take no session token.
            // The ID returned when the object was stored is the only key.
            UUID wlId = BasicUnmarshaller.unmarshalUUID(params);
            IncrementalWorklist<? extends AdministrativeWorklistItem> worklist = incWls.get(wlId);
            // An unknown or already dropped ID ends the request with a WebServiceException rather
            // than a fault element.
            if (worklist == null) {
                String msg = "The designated ID '%s' does not refer to a valid incremental worklist.";
                throw new WebServiceException(String.format(msg, wlId));
            }
            boolean respAggr = worklist.getAggregateGroups();
            // These responses are created in the worklist model namespace, not the worklist
            // manager namespace used by the other operations.
            ret = createReturnElement("http://bellero.de/adept2/xml1/model/worklistmodel", operationName, respBody);
            BasicMarshaller.marshalBoolean(respAggr, ret);
        
        } else if ("incrementalWorklistGetRespectAggregation".equals(operationName)) {

            UUID wlId = BasicUnmarshaller.unmarshalUUID(params);
            IncrementalWorklist<? extends AdministrativeWorklistItem> worklist = incWls.get(wlId);
            if (worklist == null) {
                String msg = "The designated ID '%s' does not refer to a valid incremental worklist.";
                throw new WebServiceException(String.format(msg, wlId));
            }
            // The stored worklist is read without being removed, so it can be queried repeatedly.
            boolean respAggr = worklist.getRespectAggregation();
            ret = createReturnElement("http://bellero.de/adept2/xml1/model/worklistmodel", operationName, respBody);
            BasicMarshaller.marshalBoolean(respAggr, ret);
        
        } else if ("incrementalWorklistGetNext".equals(operationName)) {

            UUID wlID = BasicUnmarshaller.unmarshalUUID(params);
            params = XMLHelperTools.nextElement(params);
            // count is read after the ID, and before the lookup, so a malformed count fails even
            // for an unknown ID.
            int count = BasicUnmarshaller.unmarshalInteger(params);
            IncrementalWorklist<? extends AdministrativeWorklistItem> worklist = incWls.get(wlID);
            if (worklist == null) {
                String msg = "The designated ID '%s' does not refer to a valid incremental worklist.";
                throw new WebServiceException(String.format(msg, wlID));
            }
            List<? extends AdministrativeWorklistItem> next = worklist.getNext(count);
            ret = createReturnElement("http://bellero.de/adept2/xml1/model/worklistmodel", operationName, respBody);
            WMMarshaller.marshalAdministrativeWorklistItems(next, ret, ret, getLogger());
        
        } else if ("incrementalWorklistGetNextFrom".equals(operationName)) {

            UUID wlID = BasicUnmarshaller.unmarshalUUID(params);
            params = XMLHelperTools.nextElement(params);
            int count = BasicUnmarshaller.unmarshalInteger(params);
            params = XMLHelperTools.nextElement(params);
            // count comes before start in the request.
            int start = BasicUnmarshaller.unmarshalInteger(params);
            IncrementalWorklist<? extends AdministrativeWorklistItem> worklist = incWls.get(wlID);
            if (worklist == null) {
                String msg = "The designated ID '%s' does not refer to a valid incremental worklist.";
                throw new WebServiceException(String.format(msg, wlID));
            }
            List<? extends AdministrativeWorklistItem> next = worklist.getNext(count, start);
            ret = createReturnElement("http://bellero.de/adept2/xml1/model/worklistmodel", operationName, respBody);
            WMMarshaller.marshalAdministrativeWorklistItems(next, ret, ret, getLogger());
        
        } else if ("incrementalWorklistGetPrevious".equals(operationName)) {

            UUID wlID = BasicUnmarshaller.unmarshalUUID(params);
            params = XMLHelperTools.nextElement(params);
            int count = BasicUnmarshaller.unmarshalInteger(params);
            IncrementalWorklist<? extends AdministrativeWorklistItem> worklist = incWls.get(wlID);
            if (worklist == null) {
                String msg = "The designated ID '%s' does not refer to a valid incremental worklist.";
                throw new WebServiceException(String.format(msg, wlID));
            }
            List<? extends AdministrativeWorklistItem> prev = worklist.getPrevious(count);
            ret = createReturnElement("http://bellero.de/adept2/xml1/model/worklistmodel", operationName, respBody);
            WMMarshaller.marshalAdministrativeWorklistItems(prev, ret, ret, getLogger());
        
        } else if ("incrementalWorklistDrop".equals(operationName)) {

            UUID wlID = BasicUnmarshaller.unmarshalUUID(params);
            // The entry is removed before drop is called, so the ID is invalid afterwards even if
            // drop fails.
            IncrementalWorklist<? extends AdministrativeWorklistItem> worklist = incWls.remove(wlID);
            if (worklist == null) {
                String msg = "The designated ID '%s' does not refer to a valid incremental worklist.";
                throw new WebServiceException(String.format(msg, wlID));
            }
            worklist.drop();
            // The empty response confirms the drop; there is no return value.
            createEmptyResponse("http://bellero.de/adept2/xml1/model/worklistmodel", operationName, respBody);
        
        } else if ("incrementalWorklistUpdateGetAll".equals(operationName)) {

            UUID wlUpdID = BasicUnmarshaller.unmarshalUUID(params);
            IncrementalWorklistUpdate update = incWlUpdates.get(wlUpdID);
            if (update == null) {
                String msg = "The designated ID '%s' does not refer to a valid incremental worklist update.";
                throw new WebServiceException(String.format(msg, wlUpdID));
            }
            // The entry stays in the map after getAll. Only incrementalWorklistUpdateDrop removes
            // it.
            Collection<WorklistItemUpdate<ClientWorklistItem>> all = update.getAll();
            ret = createReturnElement("http://bellero.de/adept2/xml1/model/worklistmodel", operationName, respBody);
            WMMarshaller.marshalWorklistItemUpdateCollection(all, ret, ret);
        
        } else if ("incrementalWorklistUpdateGetNext".equals(operationName)) {

            UUID wlUpdID = BasicUnmarshaller.unmarshalUUID(params);
            params = XMLHelperTools.nextElement(params);
            int count = BasicUnmarshaller.unmarshalInteger(params);
            IncrementalWorklistUpdate update = incWlUpdates.get(wlUpdID);
            if (update == null) {
                String msg = "The designated ID '%s' does not refer to a valid incremental worklist update.";
                throw new WebServiceException(String.format(msg, wlUpdID));
            }
            Collection<WorklistItemUpdate<ClientWorklistItem>> next = update.getNext(count);
            ret = createReturnElement("http://bellero.de/adept2/xml1/model/worklistmodel", operationName, respBody);
            WMMarshaller.marshalWorklistItemUpdateCollection(next, ret, ret);
        
        } else if ("incrementalWorklistUpdateDrop".equals(operationName)) {

            UUID wlUpdID = BasicUnmarshaller.unmarshalUUID(params);
            // The entry is removed before drop is called, so a repeated drop with the same ID is
            // reported as invalid.
            IncrementalWorklistUpdate update = incWlUpdates.remove(wlUpdID);
            if (update == null) {
                String msg = "The designated ID '%s' does not refer to a valid incremental worklist update.";
                throw new WebServiceException(String.format(msg, wlUpdID));
            }
            update.drop();
            createEmptyResponse("http://bellero.de/adept2/xml1/model/worklistmodel", operationName, respBody);
            
        } else if ("qualifiedAgentRemoteIteratorGetNext".equals(operationName)) {

            // The iterator operations also take no session token. Failures of the handler are
            // reported as data source or data consistency faults, each in its own namespace.
            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            params = XMLHelperTools.nextElement(params);

            int count = BasicUnmarshaller.unmarshalInteger(params);

            try {

                Collection<QualifiedAgent> next = iterators.getNext(iteratorID, count);

                // The result goes into a separate variable, ret2, because ret is only assigned on
                // the fault paths of this branch.
                Element ret2 = createReturnElement("http://bellero.de/adept2/xml1/base/sessionmanagement", operationName, respBody);
                SMMarshaller.marshalQualifiedAgentList(next, ret2, ret2);

            } catch (DataSourceException dse) {

                ret = logAndCreateFaultElement(dse,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/util",
                                               operationName,
                                               respBody);

                UtilMarshaller.marshalDataSourceException(dse, ret, ret);

            } catch (DataConsistencyException dce) {

                ret = logAndCreateFaultElement(dce,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/model/common",
                                               operationName,
                                               respBody);

                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);

            }

        } else if ("qualifiedAgentRemoteIteratorGetNextFrom".equals(operationName)) {

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            params = XMLHelperTools.nextElement(params);

            int count = BasicUnmarshaller.unmarshalInteger(params);
            params = XMLHelperTools.nextElement(params);

            // start follows count.
            int start = BasicUnmarshaller.unmarshalInteger(params);

            try {

                Collection<QualifiedAgent> next = iterators.getNext(iteratorID, count, start);

                Element ret2 = createReturnElement("http://bellero.de/adept2/xml1/base/sessionmanagement", operationName, respBody);
                SMMarshaller.marshalQualifiedAgentList(next, ret2, ret2);

            } catch (DataSourceException dse) {

                ret = logAndCreateFaultElement(dse,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/util",
                                               operationName,
                                               respBody);

                UtilMarshaller.marshalDataSourceException(dse, ret, ret);

            } catch (DataConsistencyException dce) {

                ret = logAndCreateFaultElement(dce,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/model/common",
                                               operationName,
                                               respBody);

                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);

            }

        } else if ("qualifiedAgentRemoteIteratorGetPrevious".equals(operationName)) {

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            params = XMLHelperTools.nextElement(params);

            int count = BasicUnmarshaller.unmarshalInteger(params);

            try {

                Collection<QualifiedAgent> prev = iterators.getPrevious(iteratorID, count);

                Element ret2 = createReturnElement("http://bellero.de/adept2/xml1/base/sessionmanagement", operationName, respBody);
                SMMarshaller.marshalQualifiedAgentList(prev, ret2, ret2);

            } catch (DataSourceException dse) {

                ret = logAndCreateFaultElement(dse,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/util",
                                               operationName,
                                               respBody);

                UtilMarshaller.marshalDataSourceException(dse, ret, ret);

            } catch (DataConsistencyException dce) {

                ret = logAndCreateFaultElement(dce,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/model/common",
                                               operationName,
                                               respBody);

                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);

            }

        } else if ("qualifiedAgentRemoteIteratorGetAll".equals(operationName)) {

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {

                Collection<QualifiedAgent> all = iterators.getAll(iteratorID);

                Element ret2 = createReturnElement("http://bellero.de/adept2/xml1/base/sessionmanagement", operationName, respBody);
                SMMarshaller.marshalQualifiedAgentList(all, ret2, ret2);

            } catch (DataSourceException dse) {

                ret = logAndCreateFaultElement(dse,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/util",
                                               operationName,
                                               respBody);

                UtilMarshaller.marshalDataSourceException(dse, ret, ret);

            } catch (DataConsistencyException dce) {

                ret = logAndCreateFaultElement(dce,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/model/common",
                                               operationName,
                                               respBody);

                CMNMarshaller.marshalDataConsistencyException(dce, ret, ret);

            }

        } else if ("qualifiedAgentRemoteIteratorIsSnapshot".equals(operationName)) {

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {

                // Only a DataSourceException is possible here; there is no data consistency fault.
                boolean isSnapshot = iterators.isSnapshot(iteratorID);

                Element ret2 = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalBoolean(isSnapshot, ret2);

            } catch (DataSourceException dse) {

                ret = logAndCreateFaultElement(dse,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/util",
                                               operationName,
                                               respBody);

                UtilMarshaller.marshalDataSourceException(dse, ret, ret);

            }

        } else if ("qualifiedAgentRemoteIteratorIsForwardOnly".equals(operationName)) {

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {

                boolean isForwardOnly = iterators.isForwardOnly(iteratorID);

                Element ret2 = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalBoolean(isForwardOnly, ret2);

            } catch (DataSourceException dse) {

                ret = logAndCreateFaultElement(dse,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/util",
                                               operationName,
                                               respBody);

                UtilMarshaller.marshalDataSourceException(dse, ret, ret);

            }

        } else if ("qualifiedAgentRemoteIteratorGetRemainingAliveTime".equals(operationName)) {

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            // The remaining alive time declares no checked exception, so there is no fault path in
            // this branch.
            long remAliveTime = iterators.getRemainingAliveTime(iteratorID);

            Element ret2 = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
            BasicMarshaller.marshalLong(remAliveTime, ret2);

        } else if ("qualifiedAgentRemoteIteratorKeepAlive".equals(operationName)) {

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);
            params = XMLHelperTools.nextElement(params);

            long aliveTime = BasicUnmarshaller.unmarshalLong(params);

            try {

                // The handler returns the remaining alive time after the keep-alive, and that
                // value is sent back to the client.
                long remAliveTime = iterators.keepAlive(iteratorID, aliveTime);

                Element ret2 = createReturnElement("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);
                BasicMarshaller.marshalLong(remAliveTime, ret2);

            } catch (DataSourceException dse) {

                ret = logAndCreateFaultElement(dse,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/util",
                                               operationName,
                                               respBody);

                UtilMarshaller.marshalDataSourceException(dse, ret, ret);

            }

        } else if ("qualifiedAgentRemoteIteratorDrop".equals(operationName)) {

            UUID iteratorID = BasicUnmarshaller.unmarshalUUID(params);

            try {

                // After a successful drop the ID is no longer valid in the handler.
                iterators.drop(iteratorID);

                createEmptyResponse("http://bellero.de/adept2/xml1/model/common/collection", operationName, respBody);

            } catch (DataSourceException dse) {

                ret = logAndCreateFaultElement(dse,
                                               instanceName,
                                               "http://bellero.de/adept2/xml1/util",
                                               operationName,
                                               respBody);

                UtilMarshaller.marshalDataSourceException(dse, ret, ret);

            }

        } else {
            // An unknown operation ends the request with a WebServiceException rather than a fault
            // element.
            String msg = String.format("The operation '%s' is not valid for the WorklistManager web service.",
                                       operationName);
            throw new WebServiceException(msg);
        }
    }
}
