package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import java.net.URL;

/**
 *    Used to indicate that the execution activity is resumed after a failed attempt. 
 *    Therefore the ServiceCall notifies ProcessEngine with this flag. 
 *       
 *    @param ebpInstRef the execution activity to resume
 *    @param notificationCallback the new endpoint to query the data object for notification
 *    @param newListener the list of possibly new listener to register
 *
 */
public class ActivityExecResumedRestData extends ActivityExecResumedData
{
	private static final long	serialVersionUID		= 1L;	

	/**
	 * Unlike the callback data, this endpoint is not marked NotNull, so a resume may omit it.
	 */
	public URL                  notificationCallback;	
}
