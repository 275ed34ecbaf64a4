package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import java.net.URL;

import javax.validation.constraints.NotNull;

/**
 * Holds the notification endpoint callback
 * @param notificationCallback
 *            the new endpoint to query the data object for notification
 * 
 */
public class ActivityRestCallbackData extends ActivityCallbackData {

	private static final long serialVersionUID = 1L;

	/**
	 * Required, because a REST callback without an endpoint could not be queried.
	 */
	@NotNull
	public URL notificationCallback;
}
