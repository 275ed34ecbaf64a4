/*
 * Exposes a GlobalProvider service as a JSON REST root resource and mounts its global user
 * configuration operations beneath it. createWebService wraps the service in a
 * GlobalProviderWebService and, as a side step, builds the GlobalUserConfigurationRest
 * sub-resource from that web service and from this root's handlers and configuration. The
 * sub-resource getter therefore returns null until createWebService has run, and a later call
 * replaces the sub-resource held.
 */
package de.bellero.ilm.ws.rest.core.globalprovider;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.globalprovider.GlobalProviderWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@OpenAPIDefinition(info = @Info(version = GlobalProviderRest.VERSION, title = "{servletName}/GlobalProvider"))
@Resource("GlobalProvider")
@Path(value = "/")
@Produces(value = MediaType.APPLICATION_JSON)
@Consumes(value = MediaType.APPLICATION_JSON)
public class GlobalProviderRest extends AbstractRootResource<GlobalProvider, GlobalProviderWebService>
{
	/** Version of the service implemented by this class. */
	public static final String VERSION = "1.0.0";

	/**
	 * Assigned only in createWebService, so it is null before that method runs.
	 */
	private GlobalUserConfigurationRest guc;

	@Override
	protected String getVersion()
	{
		return VERSION;
	}

	@Override
	protected GlobalProviderWebService createWebService(GlobalProvider serv, ServiceMetaData smd) throws ServiceNotKnownException
	{
		GlobalProviderWebService ret = new GlobalProviderWebService(serv, smd);
		// The object mapper and the session token adapter are passed as method references rather
		// than values, so the sub-resource uses whatever this root returns at each call.
		guc = new GlobalUserConfigurationRest(ret.getGlobalUserConfiguration(), getRequestHandler(), getResponseHandler(),
			getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		return ret;
	}

	/**
	 * Has no HTTP method annotation, so JAX-RS treats it as a sub-resource locator and hands
	 * requests under this path to the returned object.
	 */
	@Path("/GlobalUserConfigurationRest")
	@NotNull
	public GlobalUserConfigurationRest getGlobalUserConfigurationRest()
	{
		return guc;
	}
}
