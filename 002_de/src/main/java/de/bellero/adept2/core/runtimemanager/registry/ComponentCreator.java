package de.bellero.adept2.core.runtimemanager.registry;

import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates executable components in the environment they run in (e.g. in their thread).
 */
public interface ComponentCreator
{
	/**
	 * Creates the component.
	 *
	 * @param componentClass the class of the component
	 * @param constructor the constructor to call
	 * @param parameters the parameters of the constructor
	 * @param terminationNotifier run when the component ends (to unload its class), may be null
	 * @return the component
	 */
	public Object createComponent(Class<? extends ExecutableComponent> componentClass, Constructor<?> constructor,
			Object[] parameters, Runnable terminationNotifier) throws IllegalAccessException,
			IllegalArgumentException, InstantiationException, InvocationTargetException, InterruptedException;
}
