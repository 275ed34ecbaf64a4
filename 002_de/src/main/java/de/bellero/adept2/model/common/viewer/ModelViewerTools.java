package de.bellero.adept2.model.common.viewer;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.util.ArgChecks;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Tools describing a model viewer class, i.e. an interface whose getters view a map of string
 * attributes (see {@link ModelViewer}): the getter <code>getX()</code> or <code>isX()</code>
 * reads the attribute <code>X</code>.
 *
 * @param <T> the viewer class
 */
public class ModelViewerTools<T> {

	/** the viewer class */
	private final Class<T> viewerClass;

	/** the attributes viewed */
	private final Map<String, String> attributes;

	/**
	 * @param viewerClass the viewer class
	 * @param attributes the attributes viewed
	 */
	public ModelViewerTools(Class<T> viewerClass, Map<String, String> attributes) {
		this.viewerClass = ArgChecks.notNull(viewerClass, "viewerClass");
		// The attributes are not checked and are kept as given, possibly null.
		this.attributes = attributes;
	}

	/**
	 * @return the attributes viewed
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * @return the getters of the complex attributes (attribute name to getter), i.e. those giving
	 *         a nested view or an array of nested views
	 */
	public Map<String, Method> getComplexMethods() {
		Map<String, Method> ret = new HashMap<>();
		for (Method m : viewerClass.getMethods()) {
			String name = getAttributeName(m);
			if (null != name) {
				// An array of nested views counts by its component type.
				Class<?> type = m.getReturnType().isArray() ? m.getReturnType().getComponentType() : m.getReturnType();
				if (isComplex(type)) {
					ret.put(name, m);
				}
			}
		}
		// A new map is built on every call and returned unmodifiable.
		return Collections.unmodifiableMap(ret);
	}

	/**
	 * @return the attributes whose getters are annotated with {@link SystemDataConsumer}
	 *         (attribute name to annotation)
	 */
	public Map<String, SystemDataConsumer> getSystemDataConsumerAttributes() {
		Map<String, SystemDataConsumer> ret = new HashMap<>();
		for (Method m : viewerClass.getMethods()) {
			String name = getAttributeName(m);
			SystemDataConsumer consumer = m.getAnnotation(SystemDataConsumer.class);
			if (null != name && null != consumer) {
				ret.put(name, consumer);
			}
		}
		return Collections.unmodifiableMap(ret);
	}

	/**
	 * @param m a method of a viewer class
	 * @return the name of the attribute the method reads, <code>null</code> if it is no getter
	 */
	static String getAttributeName(Method m) {
		String ret = null;
		// E.g. getThreshold() reads "Threshold". A method named just "get" or "is" is no getter.
		if (0 == m.getParameterCount() && void.class != m.getReturnType()) {
			String n = m.getName();
			if (n.startsWith("get") && n.length() > 3) {
				ret = n.substring(3);
			} else if (n.startsWith("is") && n.length() > 2 && (boolean.class == m.getReturnType() || Boolean.class == m.getReturnType())) {
				ret = n.substring(2);
			}
		}
		return ret;
	}

	/**
	 * @param type a type of an attribute
	 * @return whether the attribute is a nested view
	 */
	static boolean isComplex(Class<?> type) {
		// Only PluginData itself is excluded, so an interface extending PluginData counts as a
		// nested view.
		return type.isInterface() && PluginData.class != type;
	}
}
