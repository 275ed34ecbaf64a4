package de.bellero.adept2.util.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;

/**
 * Wraps a method or a constructor, so both can be chosen by the same code (e.g. by their parameter
 * types).
 */
public class MethodWrapper {

	/**
	 * Executable is the common supertype of Method and Constructor, so one field holds either and
	 * getParameterTypes needs no case split.
	 */
	private final Executable executable;

	/**
	 * @param method the wrapped method
	 */
	public MethodWrapper(Method method) {
		this.executable = method;
	}

	/**
	 * @param constructor the wrapped constructor
	 */
	public MethodWrapper(Constructor<?> constructor) {
		this.executable = constructor;
	}

	/**
	 * @return the parameter types of the wrapped method or constructor
	 */
	public Class<?>[] getParameterTypes() {
		return executable.getParameterTypes();
	}

	/**
	 * @return the wrapped method or <code>null</code> if a constructor is wrapped
	 */
	public Method getMethod() {
		// For a non-null wrapped executable, exactly one of getMethod and getConstructor returns
		// non-null.
		return executable instanceof Method ? (Method) executable : null;
	}

	/**
	 * @return the wrapped constructor or <code>null</code> if a method is wrapped
	 */
	public Constructor<?> getConstructor() {
		return executable instanceof Constructor ? (Constructor<?>) executable : null;
	}

	@Override
	public String toString() {
		return executable.toString();
	}
}
