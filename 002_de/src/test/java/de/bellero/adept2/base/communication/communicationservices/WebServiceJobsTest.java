/*
 * Starts one server for the whole class and drives it from outside: most tests log the supervisor
 * on through the form-encoded authentication resource, send the returned token in a header on each
 * REST call, and check both the status and parts of the JSON answer. The server, its base URL and
 * a one-activity template are created once in startServer and shared by every test, so tests that
 * change the resource model roll their transaction back. Other tests call SOAP endpoints through
 * JAX-WS ports built from their WSDL, read the OpenAPI documents, and run the OpenAPI reader and
 * the exception conversion in-process.
 */
package de.bellero.adept2.base.communication.communicationservices;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.executionmanager.InstanceTestTemplates;
import de.bellero.adept2.core.registry.TestLicenceManager;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.ilm.base.security.AuthDataOrgPos;
import de.bellero.ilm.base.security.AuthDataPassword;
import de.bellero.ilm.base.security.AuthDataUserName;
import de.bellero.ilm.base.security.AuthenticationData;
import de.bellero.ilm.base.security.AuthenticationException;
import de.bellero.ilm.base.sessionmanagement.ClientSessionDetails;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.util.Transformation;
import de.bellero.ilm.ws.rest.base.service.openapi.OpenApiReader;
import de.bellero.ilm.ws.soap.base.licensing.LicenceManager;
import de.bellero.ilm.ws.soap.core.orgmodelmanager.OrgModelManager;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.ExternalDocumentation;
import io.swagger.v3.oas.models.Paths;

/**
 * REST and SOAP against a server started behind the licence check: the shipped configuration deploys the services'
 * REST resources (communication service <code>http</code>) and the JAX-WS endpoints (communication service
 * <code>https</code>) on the Jetty servlet service, on a loopback port.
 */
class WebServiceJobsTest
{
	/**
	 * Agent expression given to the template's only activity; the worklist test expects the
	 * supervisor logged on by logon() to see that activity.
	 */
	static final String			SUPERVISOR	= "Agent(userName='supervisor')";
	/**
	 * Caller URI sent in the logon form, in the caller-URI header of every authenticated REST call
	 * and in the hand-built SOAP session token.
	 */
	static final String			CALLER		= "http://client.test/";

	/**
	 * Static, so JUnit supplies one directory for the whole class; the single server keeps its
	 * data there.
	 */
	@TempDir
	static Path					dataDir;
	static TestPlatform			server;
	static String				base;
	static UUID					templateID;
	/**
	 * One HTTP client and one JSON mapper serve all requests made by the static helpers.
	 */
	static final HttpClient		http		= HttpClient.newHttpClient();
	static final ObjectMapper	json		= new ObjectMapper();

	@BeforeAll
	static void startServer() throws Exception
	{
		// Started before base is built, because the port is only known from the running server.
		server = TestPlatform.startServer(dataDir);
		base = String.format("http://127.0.0.1:%d/", server.getHttpPort());
		// Deploys a template with the single activity Check; its ID is shared by the tests that
		// list templates, start an instance and render an image.
		templateID = InstanceTestTemplates.template(server.getClientService(), server.getSession(), "Review").activity("Check", SUPERVISOR).deploy();
	}

	@AfterAll
	static void stopServer()
	{
		// Guards against a failed startServer, which leaves server null.
		if (null != server)
			server.close();
	}

	@Test
	void aRestClientLogsOnListsTemplatesStartsAnInstanceAndReadsItsWorklist() throws Exception
	{
		String token = logon();

		// Lists template IDs for the filter list containing NORMAL; the answer carries them in the
		// field templIds.
		JsonNode templates = rest("POST", "ProcessManager/ProcessManager/TemplateManagerRest/TemplateIdIterator/template-id", "[\"NORMAL\"]", token, 200);
		assertTrue(texts(templates.get("templIds")).contains(templateID.toString()), templates.toString());

		JsonNode instanceID = rest("POST", "ExecutionManager/ExecutionManager/InstanceControlRest/instance-start/simple/" + templateID, null, token, 200);
		// The instance ID comes back as a JSON string in UUID text form, 36 characters including
		// the four hyphens.
		assertEquals(36, instanceID.asText().length(), instanceID.toString());

		// The lambda fetches the whole worklist (threshold 0, not notify-only) and picks the first
		// ACTIVITY item of the started instance, or null while none exists.
		JsonNode item = InstanceTestTemplates.await(() -> {
			JsonNode worklist = rest("POST", "WorklistManager/WorklistManager/WorklistUpdateManager/IncrementalWorklist/client-worklist-logon",
					"{\"updateModeThreshold\": 0, \"notifyOnly\": false}", token, 200);
			return stream(worklist.get("itemsFlat")).filter(i -> instanceID.asText().equals(i.path("actRef").path("instanceId").asText()))
					.filter(i -> "ACTIVITY".equals(i.path("actRef").path("refType").asText())).findFirst().orElse(null);
		});
		assertEquals("Check", item.get("title").asText(), item.toString());

		// The OpenAPI document is fetched without a token and without a body.
		JsonNode openApi = rest("GET", "ProcessManager/ProcessManager/openapi.json?apiLevel=FULL", null, null, 200);
		// Only the major version 3 is required, so any 3.x document passes.
		assertTrue(openApi.get("openapi").asText().startsWith("3."), openApi.path("openapi").toString());
		assertTrue(openApi.get("paths").has("/TemplateManagerRest/TemplateIdIterator/template-id"));
	}

	@Test
	void restRefusesWhatTheCodeRefusesWithItsStatus() throws Exception
	{
		// no session token: the session header data is missing
		JsonNode missing = rest("POST", "ProcessManager/ProcessManager/TemplateManagerRest/TemplateIdIterator/template-id", "[\"NORMAL\"]", null, 400);
		assertEquals("ParameterMissingException", missing.get("subClass").asText(), missing.toString());
		// The missing parameter is reported by the name of the header that should have carried the
		// token.
		assertEquals("x-AF-Security-Token", missing.get("name").asText(), missing.toString());
		// a wrong password
		JsonNode wrong = rest("PUT", "OrgModelManager/OrgModelManager/GlobalSecurityManager/authentication", form("supervisor", "wrong"), null, 400);
		assertEquals("AuthenticationException", wrong.get("subClass").asText(), wrong.toString());
		// a template that does not exist (a top-level template ID: negative IDs name embedded and instance-specific ones)
		String token = logon();
		// A freshly generated positive UUID names no deployed template, so the start is refused
		// with 400 instead of failing on the server.
		JsonNode refused = rest("POST", "ExecutionManager/ExecutionManager/InstanceControlRest/instance-start/simple/" + UUIDTools.createPositiveUUID(), null,
				token, 400);
		assertEquals(IllegalArgumentException.class.getName(), refused.get("wrappedExceptionClass").asText(), refused.toString());
		// the status of an instance that does not exist: refused like the other instance queries, not a server error
		JsonNode unknown = rest("POST", "ProcessManager/ProcessManager/InstanceManagerRest/InstanceStatusIterator/instance-status",
				"[\"" + UUIDTools.createPositiveUUID() + "\"]", token, 400);
		assertEquals(IllegalArgumentException.class.getName(), unknown.get("wrappedExceptionClass").asText(), unknown.toString());
	}

	@Test
	void aTimeTriggerThatFiresOnceComesBackThroughRestWithoutAPeriod() throws Exception
	{
		String token = logon();
		String changes = "ResModelManager/ResModelManager/ResModelChangeOperations/";
		// Opens a change transaction; its ID, answered as a JSON string, goes into every later
		// path of this test.
		String transaction = rest("PUT", changes + "transaction/start", null, token, 200).asText();
		// a time trigger with a date only (no period): it fires once
		String trigger = "{\"subClass\": \"TimeTrigger\", \"date\": \"2030-01-01T12:00:00Z\", \"relToPrevStart\": false}";
		String resource = "{\"id\": \"alarm\", \"name\": \"Alarm\", \"attributes\": [{\"subClass\": \"TimeTriggerAttribute\", "
				+ "\"name\": \"once\", \"timeTrigger\": " + trigger + "}]}";
		// Adding answers 204 with no body, which rest() turns into a null node.
		rest("POST", changes + "resource/" + transaction, "{\"resource\": " + resource + "}", token, 204);
		// the update answers with the resource as stored (added without a parent, the resource is not returned)
		JsonNode updated = rest("PUT", changes + "resource/" + transaction, resource, token, 200);
		// The rollback runs before the assertions, so a failing assertion still leaves no open
		// transaction or stored resource on the shared server.
		rest("DELETE", changes + "transaction/" + transaction + "/rollback", null, token, 204);
		JsonNode returned = updated.get("attributes").get(0).get("timeTrigger");
		// A period counts as absent whether the field is left out or sent as JSON null.
		assertTrue(returned.path("period").isMissingNode() || returned.get("period").isNull(), returned.toString());
		// Only the date part is compared, so a different rendering of the time or zone still
		// passes.
		assertTrue(returned.get("date").asText().startsWith("2030-01-01"), returned.toString());
	}

	@Test
	void aValueThatOnlyReferencesAUdtCanBeSentBackThroughRest() throws Exception
	{
		String token = logon();
		String changes = "ResModelManager/ResModelManager/ResModelChangeOperations/";
		String transaction = rest("PUT", changes + "transaction/start", null, token, 200).asText();
		// Stores a user-defined value under the reference locFacA with type FloatPair, so the
		// resource below can refer to it without carrying a value.
		rest("PUT", changes + "udt/" + transaction, "{\"subClass\": \"IdentifiedUdtValue\", \"udtRef\": \"locFacA\", \"udtName\": \"FloatPair\", \"value\": \"AQI=\"}",
				token, 200);
		// the value as the services answer it: only the reference to the UDT, without its value
		String resource = "{\"id\": \"filler\", \"name\": \"Filler\", \"attributes\": [{\"subClass\": \"ValueAttribute\", \"name\": \"Location\", "
				+ "\"value\": {\"type\": \"USERDEFINED\", \"udtValue\": {\"subClass\": \"IdentifiedUdtValue\", \"udtRef\": \"locFacA\", \"udtName\": \"FloatPair\"}}}]}";
		rest("POST", changes + "resource/" + transaction, "{\"resource\": " + resource + "}", token, 204);
		JsonNode updated = rest("PUT", changes + "resource/" + transaction, resource, token, 200);
		rest("DELETE", changes + "transaction/" + transaction + "/rollback", null, token, 204);
		JsonNode udt = updated.get("attributes").get(0).get("value").get("udtValue");
		// Reference and type name are joined so both are checked in one assertion; a failure shows
		// the whole updated resource.
		assertEquals("locFacA FloatPair", udt.path("udtRef").asText() + " " + udt.path("udtName").asText(), updated.toString());
	}

	@Test
	void theSoapServicesAnswerASoapCall() throws Exception
	{
		// A JAX-WS port of the org model manager, built from its WSDL with the namespace for
		// core/orgmodelmanager.
		OrgModelManager omm = soap("OrgModelManager", "core/orgmodelmanager", OrgModelManager.class);
		ClientSessionDetails session = omm.authenticate(authData("supervisor", "password"));
		assertEquals("supervisor", session.agent.agent.agentName);

		// The SOAP session token is assembled by hand from the logon answer: a random session ID,
		// the returned token text and the caller URI.
		SessionToken token = new SessionToken();
		token.sessionId = UUID.randomUUID();
		token.token = session.token;
		token.callerUris = List.of(new URI(CALLER));
		LicenceManager lm = soap("LicenceManager", "base/licensing", LicenceManager.class);
		assertEquals(TestLicenceManager.LICENCE.getLicensee(), lm.getLicenceInformation(token).licensee);

		// A wrong password surfaces as the web-service AuthenticationException class, not as a
		// generic SOAP fault.
		assertThrows(AuthenticationException.class, () -> omm.authenticate(authData("supervisor", "wrong")));
	}

	@Test
	void aTemplateImageIsAPngThroughRestAndTheClientService() throws Exception
	{
		// Expected first eight bytes of both images.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
		// The REST answer carries the image in a JSON text field; Jackson's binaryValue decodes it
		// from base64.
		JsonNode image = rest("PUT", "ProcessImageRenderer/ProcessImageRenderer/template/" + templateID, null, logon(), 200);
		// Only the first eight bytes are compared; the type field serves as the failure message.
		assertArrayEquals(png, Arrays.copyOf(image.get("image").binaryValue(), 8), image.path("type").toString());
		// The same image read in-process through the client service must start with the same
		// bytes.
		byte[] local = server.getClientService().getProcessImageRenderer().getTemplate(server.getSession(), templateID, null).getImage();
		assertArrayEquals(png, Arrays.copyOf(local, 8));
	}

	@Test
	void theOpenApiOfACallbackListsTheMediaTypesItsMethodProduces() throws Exception
	{
		JsonNode openApi = rest("GET", "OrgModelManager/OrgModelManager/openapi.json?apiLevel=FULL", null, null, 200);
		// Walks from the subscription operation into its evaluateScript callback and that
		// callback's post operation.
		JsonNode evaluate = openApi.get("paths").get("/PolicyResolution/org-policy-script-handler-subscription-callback").get("post").get("callbacks")
				.get("evaluateScript").get("{$request.body#/scriptHandlerCallback}/scriptEvaluation").get("post");
		// the method produces JSON and plain text, its class JSON only
		assertTrue(evaluate.get("responses").get("200").get("content").has("text/plain"), evaluate.get("responses").toString());
	}

	@Test
	void anExplicitDocumentationLinkIsKeptAndAMissingOneIsTheJavadoc() throws Exception
	{
		// the top-level link is the root resource's, not that of a sub-resource read before the root ends
		JsonNode openApi = rest("GET", "ProcessManager/ProcessManager/openapi.json?apiLevel=FULL", null, null, 200);
		// The top-level link must end in the page of the root resource.
		assertTrue(openApi.get("externalDocs").get("url").asText().endsWith("/ProcessManagerRest.html"), openApi.get("externalDocs").toString());

		OpenApiReader reader = new OpenApiReader();
		// The reader takes the Javadoc base URL from the application properties, which an
		// anonymous Application supplies here.
		reader.setApplication(new Application()
		{
			@Override
			public Map<String, Object> getProperties()
			{
				return Map.of("OA_JavadocServletBaseUrl", "http://javadoc.test/");
			}
		});
		// Reads only the nested DocumentedResource with no further options, so the result does not
		// depend on the running server.
		Paths paths = reader.read(Set.of(DocumentedResource.class), Map.of()).getPaths();
		assertEquals("http://docs.test/explicit", paths.get("/docs/explicit").getGet().getExternalDocs().getUrl());
		String described = paths.get("/docs/described").getGet().getExternalDocs().getUrl();
		// With no URL given, the link is built from the configured base and names the method as an
		// anchor, such as one starting with the base and containing #described(.
		assertTrue(null != described && described.startsWith("http://javadoc.test/") && described.contains("#described("), described);
	}

	@Test
	void anUnknownServiceKeepsItsNameWhenConvertedForTheWebServices()
	{
		// Converts the platform exception to its web-service counterpart; the cast fails if
		// another class is produced.
		IlmException converted = Transformation.toIlm(new ServiceNotKnownException("cluster", "DataManager", "main"));
		de.bellero.ilm.base.service.ServiceNotKnownException snke = (de.bellero.ilm.base.service.ServiceNotKnownException) converted;
		// Cluster, service type and instance must keep their values and their order.
		assertEquals(List.of("cluster", "DataManager", "main"), Arrays.asList(snke.clusterName, snke.serviceType, snke.serviceInstance));
	}

	// ============================== helpers

	/**
	 * Logs the supervisor (org position -1) on at the security resource.
	 * 
	 * @return the security token of the session
	 */
	private static String logon()
	{
		// The answer is a JSON array of sessions; exactly one is expected, and its token text is
		// returned.
		JsonNode sessions = rest("PUT", "OrgModelManager/OrgModelManager/GlobalSecurityManager/authentication", form("supervisor", "password"), null, 200);
		assertEquals(1, sessions.size(), sessions.toString());
		return sessions.get(0).get("token").asText();
	}

	private static String form(String user, String password)
	{
		// Each value is URL-encoded and userName comes first, which is how rest() recognises a
		// form body.
		return "userName=" + enc(user) + "&orgPosId=-1&callerUri=" + enc(CALLER) + "&password=" + enc(password);
	}

	private static String enc(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Sends a request to a REST resource (below <code>/BelleRoREST/</code>) and checks the status.
	 */
	private static JsonNode rest(String method, String path, String body, String token, int status)
	{
		try
		{
			// Every request asks for JSON; a null body is sent as an empty body rather than
			// omitted.
			HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(base + "BelleRoREST/" + path)).header("Accept", "application/json")
					.method(method, null == body ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
			// Form bodies are told apart from JSON by their leading userName= field.
			if (null != body)
				rb.header("Content-Type", body.startsWith("userName=") ? "application/x-www-form-urlencoded" : "application/json");
			// Token and caller URI are sent together; calls without a token send neither header.
			if (null != token)
				rb.header("x-AF-Security-Token", token).header("x-AF-Caller-URI", CALLER);
			HttpResponse<String> resp = http.send(rb.build(), BodyHandlers.ofString());
			// The status is checked before parsing, so a wrong status reports the raw body.
			assertEquals(status, resp.statusCode(), method + " " + path + ": " + resp.body());
			// An empty body, as after a 204, becomes a JSON null node rather than being parsed.
			return resp.body().isEmpty() ? json.nullNode() : json.readTree(resp.body());
		}
		catch (Exception e)
		{
			// Assertion failures are Errors and pass through unchanged; I/O and parse failures are
			// wrapped, so callers, including the worklist lambda, handle no checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	private static Stream<JsonNode> stream(JsonNode array)
	{
		// Copies the elements, so a null array yields an empty stream.
		List<JsonNode> ret = new ArrayList<JsonNode>();
		if (null != array)
			array.forEach(ret::add);
		return ret.stream();
	}

	private static List<String> texts(JsonNode array)
	{
		return stream(array).map(JsonNode::asText).collect(Collectors.toList());
	}

	/**
	 * Credentials as three separate SOAP authentication entries: user name, password and org
	 * position -1.
	 */
	private static List<AuthenticationData> authData(String user, String password)
	{
		AuthDataUserName u = new AuthDataUserName();
		u.userName = user;
		AuthDataPassword p = new AuthDataPassword();
		p.password = password;
		AuthDataOrgPos o = new AuthDataOrgPos();
		o.orgPosId = -1L;
		return List.of(u, p, o);
	}

	private static <T> T soap(String type, String namespacePath, Class<T> endpointInterface) throws Exception
	{
		// The service type appears twice below the SOAP root in the WSDL path, and the namespace
		// path picks the QName.
		URL wsdl = new URL(String.format("%sBelleRoSOAP/%s/%s/?wsdl", base, type, type));
		return Service.create(wsdl, new QName("http://bellero.de/ilm/ws/soap/" + namespacePath, type)).getPort(endpointInterface);
	}

	/**
	 * Input for OpenApiReader only; the methods return null because only their annotations are
	 * read.
	 */
	@Resource("Docs")
	@javax.ws.rs.Path("/docs")
	@Produces("application/json")
	public static class DocumentedResource
	{
		/**
		 * Carries an explicit URL, which the reader must keep.
		 */
		@GET
		@javax.ws.rs.Path("/explicit")
		@ExternalDocumentation(url = "http://docs.test/explicit")
		public String explicit()
		{
			return null;
		}

		/**
		 * Has a description but no URL, so the reader must fill in a Javadoc link.
		 */
		@GET
		@javax.ws.rs.Path("/described")
		@ExternalDocumentation(description = "described")
		public String described()
		{
			return null;
		}
	}
}
