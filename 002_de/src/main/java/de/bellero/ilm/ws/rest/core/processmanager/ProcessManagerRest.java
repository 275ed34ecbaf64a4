package de.bellero.ilm.ws.rest.core.processmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.filter.Filter;
import de.bellero.ilm.model.processmodel.ExecutableBusinessProcess;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.logmanager.logs.ExecutionLogManagerWebService;
import de.bellero.ilm.ws.core.processmanager.ProcessManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.core.logmanager.logs.ExecutionLogManagerRest;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The root resource for {@link ProcessManager}.
 */
@OpenAPIDefinition(info = @Info(version = ProcessManagerRest.VERSION, title = "{servletName}/ProcessManager"))
@Resource("ProcessManager")
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ProcessManagerRest extends AbstractRootResource<ProcessManager, ProcessManagerWebService>{

	/** The current version. */
	public static final String VERSION = "3.0.0";
	
	/** The instance of the template manager. */
	private TemplateManagerRest templMgr;
	/** The instance of the instance manager. */
	private InstanceManagerRest instMgr;
	
	/**
	 * Web service for the execution log manager, kept so that it can be shut down when this
	 * service is unregistered; null until createWebService has run.
	 */
	private ExecutionLogManagerWebService exLogMgrWs;
	private ExecutionLogManagerRest exLogMgr;
	
	@Override
	protected String getVersion() {
		return VERSION;
	}

	/**
	 * Also builds the sub-resources for templates, instances and execution logs, so their getters
	 * return null until this has been called.
	 */
	@Override
	protected ProcessManagerWebService createWebService(ProcessManager serv, ServiceMetaData smd)
			throws ServiceNotKnownException {
		ProcessManagerWebService ret = new ProcessManagerWebService(serv, smd);
		templMgr = new TemplateManagerRest(ret.getTemplateManager(), getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
				this::getObjectMapper, this::adaptSessionTokenParam);
		instMgr = new InstanceManagerRest(ret.getInstanceManager(), getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
				this::getObjectMapper, this::adaptSessionTokenParam);
		//reuse opened session for webservice of logmanager
		SessionToken session = smd.get().getSessionToken(serv.getURIs());
		// The log manager is looked up with the session already opened for the process manager
		// instead of logging on again.
		LogManager lm = smd.getServiceAccess().getServiceOfType(session, "LogManager", LogManager.class);
		exLogMgrWs = new ExecutionLogManagerWebService(lm, smd);
		exLogMgr = new ExecutionLogManagerRest(exLogMgrWs, getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(),
				this::getObjectMapper, this::adaptSessionTokenParam);
		return ret;
	}
	
	@Override
	public void unregisterService(){
		// The log manager web service is created here rather than by the superclass, so it has to
		// be shut down separately; the null check covers unregistering before createWebService
		// ran.
		super.unregisterService();
		if (null != exLogMgrWs) {
			exLogMgrWs.shutdown();
		}
	}
	
	/**
	 * Returns the instance of the template manager.
	 * 
	 * @return The instance of the template manager.
	 */
	@Path("/TemplateManagerRest")
	@NotNull
	public TemplateManagerRest getTemplateManagerRest() {
		return templMgr;
	}
	
	/**
	 * Returns the instance of the instance manager.
	 * 
	 * @return The instance of the instance manager.
	 */
	@Path("/InstanceManagerRest")
	@NotNull
	public InstanceManagerRest getInstanceManagerRest() {
		return instMgr;
	}
	
	/**
	 * Returns the instance of the execution log manager.
	 * 
	 * @return The instance of the execution log manager.
	 */
	@Path("/ExecutionLogManagerRest")
	@NotNull
	public ExecutionLogManagerRest getExecutionLogManager() {
		return exLogMgr;
	}
	
	/**
	 * Body-less endpoint whose parameter type makes the OpenAPI library include
	 * ExecutableBusinessProcess in the generated model types.
	 */
	@POST
	@Path("/ebp/model-types")
	public void addExecutableBusinessProcessToModel(ExecutableBusinessProcess ebp) {
		//nothing to do here, field is added automatically via openapi library 
	}
	
	/**
	 * Same as above for Filter: exists only so the type appears in the generated model.
	 */
	@POST
	@Path("/filter/model-types")
	public void addFilterToModel(Filter filter) {
		//nothing to do here, field is added automatically via openapi library 
	}
}
