/*
 * Root JSON resource of the org-model manager, mounted at "/". When the base class asks for the
 * web service, createWebService builds it and, from its parts, the four sub-resources that the
 * locator methods hand out under /PolicyResolution, /ModelExplorer, /ClientAdministration and
 * /GlobalSecurityManager. It also offers one direct endpoint that triggers model synchronisation.
 * VERSION feeds both the OpenAPI info and getVersion.
 */
package de.bellero.ilm.ws.rest.core.orgmodelmanager;

import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.orgmodelmanager.OrgModelManagerWebService;
import de.bellero.ilm.ws.rest.base.security.GlobalSecurityManagerRest;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import java.net.HttpURLConnection;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@OpenAPIDefinition(info = @Info(version = OrgModelManagerRest.VERSION, title = "{servletName}/OrgModelManager"))
@Resource("OrgModelManager")
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class OrgModelManagerRest extends AbstractRootResource<OrgModelManager, OrgModelManagerWebService> {

	/**
	 * A compile-time constant, so it can be used in the OpenAPIDefinition annotation and also
	 * returned by getVersion.
	 */
	public static final String VERSION = "3.0.0";
	/**
	 * The sub-resource fields stay null until createWebService has run, so the locators return
	 * null before then.
	 */
	private PolicyResolutionRest polRes;
	private ModelExplorerRest modExp;
	private ClientAdministrationRest clAdm;
	private GlobalSecurityManagerRest gsm;

	@Override
	protected String getVersion() {
		return VERSION;
	}

	@Override
	protected OrgModelManagerWebService createWebService(final OrgModelManager serv, final ServiceMetaData smd) {

		// Each sub-resource is built from its matching part of the new web service before that web
		// service is returned to the base class.
		OrgModelManagerWebService ret = new OrgModelManagerWebService(serv, smd);

		// Each child receives this::adaptSessionTokenParam as its header-data adapter, which
		// ModelExplorerRest then calls as adaptHeaderData.
		this.polRes = new PolicyResolutionRest(ret.getPolicyResolution(), this.getRequestHandler(), this.getResponseHandler(), this.getExceptionHandler(), this.getServiceResourceConfig(),
				this::getObjectMapper, this::adaptSessionTokenParam);
		this.modExp = new ModelExplorerRest(ret.getModelExplorer(), this.getRequestHandler(), this.getResponseHandler(), this.getExceptionHandler(), this.getServiceResourceConfig(),
				this::getObjectMapper, this::adaptSessionTokenParam);
		this.clAdm = new ClientAdministrationRest(ret.getClientAdministration(), this.getRequestHandler(), this.getResponseHandler(), this.getExceptionHandler(), this.getServiceResourceConfig(),
				this::getObjectMapper, this::adaptSessionTokenParam);
		this.gsm = new GlobalSecurityManagerRest(ret.getGlobalSecurityManager(), this.getRequestHandler(), this.getResponseHandler(), this.getExceptionHandler(), this.getServiceResourceConfig(),
				this::getObjectMapper, this::adaptSessionTokenParam);

		return ret;
	}

	@Path("/PolicyResolution")
	@NotNull
	public PolicyResolutionRest getPolicyResolution() {
		return this.polRes;
	}

	@Path("/ModelExplorer")
	@NotNull
	public ModelExplorerRest getModelExplorer() {
		return this.modExp;
	}

	@Path("/ClientAdministration")
	@NotNull
	public ClientAdministrationRest getClientAdministration() {
		return this.clAdm;
	}

	@Path("/GlobalSecurityManager")
	@NotNull
	public GlobalSecurityManagerRest getGlobalSecurityManager() {
		return this.gsm;
	}

	/**
	 * Triggers model synchronisation for the session in the header and returns no body. Only
	 * ParameterException is caught, passed through adaptSessionTokenParam and wrapped as 400.
	 */
	@PUT
	@Path("/model-synchronisation")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@OperationResponse(statusCode = HttpURLConnection.HTTP_BAD_REQUEST, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
	public void synchroniseModel() {
		try {
			this.getWebService().synchroniseModel(Transformation.fromRest(this.getRequestHandler()));
		} catch (ParameterException pe) {
			throw this.getExceptionHandler().wrapExpectedException(this.adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
		}
	}
}
