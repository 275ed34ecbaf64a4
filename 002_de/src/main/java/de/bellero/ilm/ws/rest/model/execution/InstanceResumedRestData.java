package de.bellero.ilm.ws.rest.model.execution;

import java.net.URL;

/**
 * Instance resumption data with a notification callback URL for the REST interface.
 */
public class InstanceResumedRestData extends InstanceResumedData {

	private static final long serialVersionUID = 1L;

	/**
	 * Optional for resumption.
	 */
	public URL notificationCallback;
}
