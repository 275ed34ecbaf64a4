package de.bellero.ilm.ws.rest.model.execution;

import java.net.URL;

import javax.validation.constraints.NotNull;

/**
 * Instance creation data with a notification callback URL for the REST interface.
 */
public class InstanceCreationRestData extends InstanceCreationData {

	private static final long serialVersionUID = 1L;

	/**
	 * Required, unlike the callback in the resumption variant.
	 */
	@NotNull
	public URL notificationCallback;
}
