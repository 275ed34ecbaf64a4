package de.bellero.adept2.base.communication.rest;

import io.swagger.v3.oas.annotations.Operation;

import javax.servlet.ServletConfig;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Provides the OpenAPI description of a REST service at <code>openapi</code> in the format the
 * Accept header asks for (JSON or YAML); the query parameters <code>apiLevel</code> and
 * <code>sorted</code> select the API level and the sorting (see {@link BaseOpenApiResource}).
 */
@Path("/openapi")
public class AcceptHeaderOpenApiResource extends BaseOpenApiResource {

	/** The servlet configuration, injected per request. */
	@Context
	protected ServletConfig config;

	/** The application (resource config) of the service, injected per request. */
	@Context
	protected Application app;

	/**
	 * Gets the OpenAPI description as JSON.
	 *
	 * @param headers
	 *            the headers of the request
	 * @param uriInfo
	 *            the URI of the request
	 * @return the description
	 * @throws Exception
	 *             if the description cannot be created
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Operation(operationId = OpenApiVariables.OPEN_API_OPERATION_ID_PREFIX + "json", hidden = true)
	public Response getOpenApiJson(@Context HttpHeaders headers, @Context UriInfo uriInfo) throws Exception {
		// Both methods share one path; JAX-RS chooses between them by matching the Accept header
		// against their Produces types, and the format string passed on follows that choice.
		// hidden = true keeps these endpoints out of the descriptions they serve.
		return super.getOpenApi(headers, config, app, uriInfo, "json");
	}

	/**
	 * Gets the OpenAPI description as YAML.
	 *
	 * @param headers
	 *            the headers of the request
	 * @param uriInfo
	 *            the URI of the request
	 * @return the description
	 * @throws Exception
	 *             if the description cannot be created
	 */
	@GET
	@Produces({ "application/yaml" })
	@Operation(operationId = OpenApiVariables.OPEN_API_OPERATION_ID_PREFIX + "yaml", hidden = true)
	public Response getOpenApiYaml(@Context HttpHeaders headers, @Context UriInfo uriInfo) throws Exception {
		// Chosen when the Accept header prefers application/yaml. config and app are injected per
		// request and handed over as they are.
		return super.getOpenApi(headers, config, app, uriInfo, "yaml");
	}
}
