/*
 * Root REST resource of the resource model manager, served at / and reporting API version 3.0.0.
 * When createWebService runs, it wraps the manager in a web service and builds the three
 * sub-resources from that web service's parts. The locator methods return those instances, so they
 * give null until createWebService has run. The remaining POST endpoints each take one model type
 * as their request body.
 */
package de.bellero.ilm.ws.rest.core.resmodelmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.resmodelmanager.ResModelManager;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.model.common.AfConfiguration;
import de.bellero.ilm.model.common.SimpleParameter;
import de.bellero.ilm.model.processmodel.DataEdge;
import de.bellero.ilm.model.processmodel.Edge;
import de.bellero.ilm.model.processmodel.ExecutableBusinessProcess;
import de.bellero.ilm.model.processmodel.Node;
import de.bellero.ilm.model.resourcemodel.Attribute;
import de.bellero.ilm.model.resourcemodel.ProcessStartRef;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.resmodelmanager.ResModelManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@OpenAPIDefinition(info = @Info(version = ResModelManagerRest.VERSION, title = "{servletName}/ResModelManager"))
@Resource("ResModelManager")
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ResModelManagerRest
    extends
    AbstractRootResource<ResModelManager, ResModelManagerWebService>
{

	/**
	 * Used both in the OpenAPI info annotation and by getVersion, so the two always match; it must
	 * stay a compile-time constant for the annotation to accept it.
	 */
	public static final String	VERSION		= "3.0.0";


	@Override
	protected String getVersion()
	{
		return VERSION;
	}


	@Override
	protected ResModelManagerWebService createWebService(ResModelManager serv, ServiceMetaData smd)
	    throws ServiceNotKnownException
	{
		// The sub-resources below are built from this new web service's parts, so they can only be
		// created after it exists.
		ResModelManagerWebService ret = new ResModelManagerWebService(serv, smd);

		// Each sub-resource shares this root's request, response and exception handlers and its
		// config, and gets adaptSessionTokenParam as its header-data exception adapter.
		resModExp = new ResModelExplorerRest(ret.getResModelExplorer(), getRequestHandler(),
				getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		resModExprEval = new ResModelExpressionEvaluationRest(ret.getResModelExpressionEvaluation(),
				getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		resModChOp = new ResModelChangeOperationsRest(ret.getResModelChangeOperations(),
				getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);

		return ret;
	}


	/**
	 * Assigned only in createWebService; this one instance then serves every request under
	 * /ResModelExplorer.
	 */
	private ResModelExplorerRest resModExp;

	@Path("/ResModelExplorer")
	@NotNull
	public ResModelExplorerRest getResModelExplorer()
	{
		return resModExp;
	}


	/**
	 * Set in createWebService; the ResModelExpressionEvaluationRest it holds builds its two
	 * iterator sub-resources during construction.
	 */
	private ResModelExpressionEvaluationRest resModExprEval;

	@Path("/ResModelExpressionEvaluation")
	@NotNull
	public ResModelExpressionEvaluationRest getResModelExpressionEvaluation()
	{
		return resModExprEval;
	}


	/**
	 * Set only in createWebService; the object it holds serves every request under
	 * /ResModelChangeOperations.
	 */
	private ResModelChangeOperationsRest resModChOp;

	@Path("/ResModelChangeOperations")
	@NotNull
	public ResModelChangeOperationsRest getResModelChangeOperations()
	{
		return resModChOp;
	}


	@POST
	@Path("/node/model-types")
	public void addNodeToModel(Node node) {}


	@POST
	@Path("/edge/model-types")
	public void addEdgeToModel(Edge edge) {}


	@POST
	@Path("/data-edge/model-types")
	public void addDataEdgeToModel(DataEdge dataEdge) {}


	@POST
	@Path("/ebp/model-types")
	public void addExecutableBusinessProcessToModel(ExecutableBusinessProcess ebp) {}


	@POST
	@Path("/sp/model-types")
	public void addSimpleParameterToModel(SimpleParameter sp) {}


	@POST
	@Path("/afc/model-types")
	public void addAfConfigurationToModel(AfConfiguration afc) {}


	@POST
	@Path("/attr/model-types")
	public void addAttributeToModel(Attribute attr) {}


	@POST
	@Path("/psr/model-types")
	public void addProcessStartRefToModel(ProcessStartRef psr) {}

}
