/*
 * REST form of a client's session details, bound to JSON and checked by bean validation: the agent
 * and the token are required, while the caller URI and extra attributes may be absent.
 */
package de.bellero.ilm.ws.rest.base.sessionmanagement;

import de.bellero.ilm.base.sessionmanagement.RichAgent;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class ClientSessionDetails implements Serializable
{
	private static final long serialVersionUID = 1L;

	@NotNull
	@Valid
	public RichAgent agent;

	@NotNull
	@Schema(format = "byte", description = "This is Base64-URL-encoded (RFC 4648, table 2)!")
	public String token;

	public URI callerUri;
	public Map<@NotBlank String, String> addAttributes;
}
