package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.util.ArgChecks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Default implementation of {@link Attribute}: the value is read by invoking the getters of the
 * path one after the other. A step may require its object to be an instance of a class (set by
 * {@link DefaultAttributeFactory#goDownAndCast(String, Class)}).
 */
public class DefaultAttribute implements Attribute {

	private static final long serialVersionUID = 1L;

	/** the names of the getters */
	private final String[] path;

	/** per step the class the object of the step must be an instance of, <code>null</code> if any */
	private final Class<?>[] requiredTypes;

	/** the declared type of the value */
	private final Class<?> valueType;

	/**
	 * @param path the names of the getters
	 * @param requiredTypes per step the class the object of the step must be an instance of,
	 *            <code>null</code> entries for any
	 * @param valueType the declared type of the value
	 */
	public DefaultAttribute(String[] path, Class<?>[] requiredTypes, Class<?> valueType) {
		ArgChecks.notNull(path, "path");
		ArgChecks.notNull(requiredTypes, "requiredTypes");
		// Each getter has exactly one required-type entry, which is checked before that getter is
		// invoked.
		if (path.length != requiredTypes.length) {
			throw new IllegalArgumentException("The path and the required types must have the same length.");
		}
		// Both arrays are copied, so the attribute stays unchanged after construction.
		this.path = path.clone();
		this.requiredTypes = requiredTypes.clone();
		this.valueType = ArgChecks.notNull(valueType, "valueType");
	}

	@Override
	public String[] getAttributePath() {
		return path.clone();
	}

	@Override
	public Class<?> getValueType() {
		return valueType;
	}

	@Override
	public Object getValue(Object object) {
		Object current = object;
		for (int i = 0; i < path.length; i++) {
			// Only objects that getters are invoked on must be non-null. The result of the last
			// getter may be null and is returned as is. An empty path returns the object itself.
			if (null == current || (null != requiredTypes[i] && !requiredTypes[i].isInstance(current))) {
				String msg = "The object %s has no attribute %s.";
				throw new IllegalArgumentException(String.format(msg, object, Arrays.toString(path)));
			}
			current = invokeGetter(current, path[i]);
		}
		return current;
	}

	/**
	 * Invokes a public getter without arguments.
	 *
	 * @param object the object
	 * @param getterName the name of the getter
	 * @return the result
	 */
	static Object invokeGetter(Object object, String getterName) {
		try {
			Method m = object.getClass().getMethod(getterName);
			// This is needed for public methods declared in a non-public class, which would
			// otherwise throw IllegalAccessException.
			m.setAccessible(true);
			return m.invoke(object);
		} catch (NoSuchMethodException | IllegalAccessException | RuntimeException e) {
			String msg = "The getter '%s' cannot be invoked on %s.";
			throw new IllegalArgumentException(String.format(msg, getterName, object.getClass().getName()), e);
		} catch (InvocationTargetException e) {
			String msg = "The getter '%s' of %s failed.";
			// The getter's own exception is passed as the cause, without the reflection wrapper.
			throw new IllegalArgumentException(String.format(msg, getterName, object.getClass().getName()), e.getCause());
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DefaultAttribute)) {
			return false;
		}
		DefaultAttribute other = (DefaultAttribute) obj;
		return Arrays.equals(path, other.path) && Arrays.equals(requiredTypes, other.requiredTypes) && valueType.equals(other.valueType);
	}

	@Override
	public int hashCode() {
		// Only the path is hashed. That is consistent with equals, because equal attributes always
		// have equal paths.
		return Arrays.hashCode(path);
	}

	@Override
	public String toString() {
		return Arrays.toString(path);
	}
}
