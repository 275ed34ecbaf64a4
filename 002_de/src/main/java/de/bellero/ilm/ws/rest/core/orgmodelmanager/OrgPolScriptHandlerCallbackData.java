/*
 * Carries, as a serializable request body, the script type and the callback URL at which a remote
 * org policy script handler answers; both fields are bean-validated.
 */
package de.bellero.ilm.ws.rest.core.orgmodelmanager;

import java.io.Serializable;
import java.net.URL;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@SuppressWarnings("javadoc")
public class OrgPolScriptHandlerCallbackData implements Serializable {
	private static final long serialVersionUID = 1L;

	@NotBlank
	public String scriptType;

	@NotNull
	public URL scriptHandlerCallback;
}
