package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import javax.validation.constraints.NotNull;

/**
 *    Used to indicate that the execution activity is stopped because it failed. 
 *    Therefore the ServiceCall notifies ProcessEngine with this flag. 
 *    @param errorCode error code of the exception
 *    @param state state of the activity
 *    @param errorMessage message of the exception
 *  
 *
 */
public class ActivityExecFailedData extends ActivityExecData
{

	private static final long	serialVersionUID		= 1L;	

	/**
	 * The error code is mandatory; message and state may be left null.
	 */
	@NotNull
	public Long          errorCode;
	
	public String        errorMessage;
	
	public String        state;
}
