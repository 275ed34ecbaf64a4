package de.bellero.adept2.core.runtimemanager.registry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calls the termination notification (<code>unloadingClass(UnloadingClassEvent)</code>) of the implementation class of
 * a non-shared executable component when its component has ended and its class is about to be unloaded.
 */
public class ExecCompTerminationNotifier implements Runnable
{
	private final String activity;

	private final Method method;

	private final Object[] arguments;

	private final Logger logger;

	/**
	 * @param activity
	 *            the name of the activity, for messages
	 * @param method
	 *            the (static) notification method
	 * @param arguments
	 *            its arguments
	 * @param logger
	 *            the logger
	 */
	public ExecCompTerminationNotifier(String activity, Method method, Object[] arguments, Logger logger)
	{
		this.activity = activity;
		this.method = method;
		// The array is copied, so later changes by the caller have no effect. A null array means a
		// call without arguments.
		this.arguments = null == arguments ? new Object[0] : arguments.clone();
		this.logger = logger;
	}

	@Override
	public void run()
	{
		try
		{
			// The receiver is null, so the method is called as a static method.
			method.invoke(null, arguments);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
		{
			String msg = "Could not call the termination notification '%s' of the executable component of activity '%s'.";
			logger.log(Level.WARNING, String.format(msg, method, activity), e);
		}
	}
}
