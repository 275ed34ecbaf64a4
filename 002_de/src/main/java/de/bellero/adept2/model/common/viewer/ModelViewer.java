package de.bellero.adept2.model.common.viewer;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.util.ArgChecks;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Creates views of maps of string attributes (e.g. plug-in data) through interfaces. The getter
 * <code>getX()</code> (or <code>isX()</code>) of the interface reads the attribute
 * <code>X</code>, converted to the return type, and the setter <code>setX(v)</code> writes it;
 * a missing attribute gives <code>null</code>, or 0 / <code>false</code> for a primitive type.
 * <ul>
 * <li>An array of simple values is kept as the attributes <code>X[0]</code>, <code>X[1]</code>,
 * ...</li>
 * <li>A nested view (an interface type) is kept as the attributes <code>X.Y</code>, an array of
 * them as <code>X[0].Y</code>, <code>X[1].Y</code>, ...</li>
 * <li>Plug-in data is kept as the attribute <code>X</code> holding the plug-in ID and the
 * attributes <code>X.key</code> holding its entries.</li>
 * </ul>
 * The views read and write the map directly, so a view of an unmodifiable map cannot be written.
 */
public final class ModelViewer {

	private ModelViewer() {
	}

	/**
	 * Creates a view of a map of attributes.
	 *
	 * @param <T> the type of the view
	 * @param attributes the attributes
	 * @param viewClass the interface of the view
	 * @return the view
	 */
	public static <T> T createView(Map<String, String> attributes, Class<T> viewClass) {
		ArgChecks.notNull(attributes, "attributes");
		ArgChecks.notNull(viewClass, "viewClass");
		return createView(attributes, viewClass, "");
	}

	private static <T> T createView(Map<String, String> attributes, Class<T> viewClass, String prefix) {
		// Proxy accepts only interfaces, so a class as viewClass fails here with
		// IllegalArgumentException.
		Object proxy = Proxy.newProxyInstance(viewClass.getClassLoader(), new Class<?>[] { viewClass },
				new ViewHandler(attributes, viewClass, prefix));
		return viewClass.cast(proxy);
	}

	/**
	 * Answers the calls of a view.
	 */
	private static class ViewHandler implements InvocationHandler {

		private final Map<String, String> attributes;

		private final Class<?> viewClass;

		/** the prefix of the keys of this view, empty for a top-level view */
		private final String prefix;

		ViewHandler(Map<String, String> attributes, Class<?> viewClass, String prefix) {
			this.attributes = attributes;
			this.viewClass = viewClass;
			this.prefix = prefix;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Of Object's methods a proxy only dispatches equals, hashCode and toString. The
			// default branch is therefore toString, showing the attributes below the prefix.
			if (Object.class == method.getDeclaringClass()) {
				switch (method.getName()) {
					case "equals":
						// Views compare by identity, so two views of the same attributes are never
						// equal.
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return viewClass.getSimpleName() + snapshot(attributes, prefix);
				}
			}
			String name = ModelViewerTools.getAttributeName(method);
			if (null != name) {
				return read(prefix + name, method.getReturnType());
			}
			// A setter must be named "set" plus an attribute name and take exactly one parameter.
			// Any other method, e.g. a getter with arguments, throws below.
			if (method.getName().startsWith("set") && 1 == method.getParameterCount() && method.getName().length() > 3) {
				write(prefix + method.getName().substring(3), method.getParameterTypes()[0], args[0]);
				return null;
			}
			throw new UnsupportedOperationException(String.format("The method %s is neither getter nor setter of a model view.", method));
		}

		private Object read(String key, Class<?> type) {
			Object ret;
			if (type.isArray()) {
				Class<?> component = type.getComponentType();
				// The length is the highest index found plus one, e.g. keys X[0] and X[3] give
				// length 4, with elements 1 and 2 read as missing.
				int length = arrayLength(attributes, key);
				ret = Array.newInstance(component, length);
				for (int i = 0; i < length; i++) {
					Array.set(ret, i, read(key + '[' + i + ']', component));
				}
			} else if (PluginData.class == type) {
				String id = attributes.get(key);
				// Plug-in data is a copy of the entries; changing it does not write back to the
				// map until the setter is called.
				ret = (null == id) ? null : new DefaultPluginData(id, snapshot(attributes, key + '.'));
			} else if (ModelViewerTools.isComplex(type)) {
				// A nested view is live: it reads and writes the same map under the extended
				// prefix, e.g. "Levels[1].".
				ret = createView(attributes, type, key + '.');
			} else {
				ret = fromString(attributes.get(key), type);
			}
			return ret;
		}

		private void write(String key, Class<?> type, Object value) {
			if (type.isArray()) {
				// All elements are read before the old ones are removed, since they may be views of
				// the very attributes to be replaced.
				List<Map<String, String>> elements = new ArrayList<>();
				List<Object> simple = new ArrayList<>();
				Class<?> component = type.getComponentType();
				// A null array is written as an empty one, i.e. all elements are removed.
				int length = (null == value) ? 0 : Array.getLength(value);
				for (int i = 0; i < length; i++) {
					Object element = Array.get(value, i);
					if (ModelViewerTools.isComplex(component) || PluginData.class == component) {
						Map<String, String> tmp = new HashMap<>();
						// Each element is written under the dummy key "E", giving keys "E", "E.Y"
						// or "E[0]". substring(1) below strips the "E", so "E.Threshold" becomes
						// "X[2].Threshold".
						new ViewHandler(tmp, component, "").write("E", component, element);
						elements.add(tmp);
					} else {
						simple.add(element);
					}
				}
				// All old elements are removed, so a shorter array leaves no stale trailing
				// elements.
				removeArray(attributes, key);
				for (int i = 0; i < length; i++) {
					String elementKey = key + '[' + i + ']';
					if (ModelViewerTools.isComplex(component) || PluginData.class == component) {
						for (Map.Entry<String, String> e : elements.get(i).entrySet()) {
							attributes.put(elementKey + e.getKey().substring(1), e.getValue());
						}
					} else {
						// A null element removes its key. A trailing null therefore shortens the
						// array on reading, e.g. {"a", null} reads back as length 1.
						put(elementKey, asString(simple.get(i)));
					}
				}
			} else if (PluginData.class == type) {
				// The old ID and all old entries are removed first, so entries dropped from the
				// plug-in data do not linger. Null leaves the attribute cleared.
				removeNested(attributes, key);
				if (null != value) {
					PluginData pd = (PluginData) value;
					for (Map.Entry<String, String> e : pd.getPluginData().entrySet()) {
						attributes.put(key + '.' + e.getKey(), e.getValue());
					}
					attributes.put(key, pd.getPluginID());
				}
			} else if (ModelViewerTools.isComplex(type)) {
				// The nested value is copied to a separate map before the old keys are removed,
				// since it may be a view of those very keys.
				Map<String, String> values = new HashMap<>();
				if (null != value) {
					for (Method m : type.getMethods()) {
						String name = ModelViewerTools.getAttributeName(m);
						if (null != name) {
							try {
								new ViewHandler(values, type, "").write(name, m.getReturnType(), m.invoke(value));
							} catch (ReflectiveOperationException e) {
								// A failing getter of the nested value, including one throwing its
								// own exception, becomes an IllegalArgumentException.
								throw new IllegalArgumentException("The nested view cannot be read.", e);
							}
						}
					}
				}
				removeNested(attributes, key);
				for (Map.Entry<String, String> e : values.entrySet()) {
					attributes.put(key + '.' + e.getKey(), e.getValue());
				}
			} else {
				put(key, asString(value));
			}
		}

		private void put(String key, String value) {
			// Null removes the key, so a later read gives null or the primitive default rather
			// than the text "null".
			if (null == value) {
				attributes.remove(key);
			} else {
				attributes.put(key, value);
			}
		}
	}

	/**
	 * @return the number of elements of the array attribute with the key
	 */
	private static int arrayLength(Map<String, String> attributes, String key) {
		int ret = 0;
		String start = key + '[';
		for (String k : attributes.keySet()) {
			if (k.startsWith(start)) {
				// Keys such as X[2].Y count for index 2. Empty or non-numeric brackets like "X[]"
				// or "X[a]" are skipped.
				int end = k.indexOf(']', start.length());
				if (end > start.length()) {
					try {
						ret = Math.max(ret, Integer.parseInt(k.substring(start.length(), end)) + 1);
					} catch (NumberFormatException e) {
						// no element of this array
					}
				}
			}
		}
		return ret;
	}

	/**
	 * @return the attributes below the prefix, with the prefix removed from the keys
	 */
	private static Map<String, String> snapshot(Map<String, String> attributes, String prefix) {
		Map<String, String> ret = new HashMap<>();
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				ret.put(e.getKey().substring(prefix.length()), e.getValue());
			}
		}
		return ret;
	}

	private static void removeArray(Map<String, String> attributes, String key) {
		String start = key + '[';
		// This also removes the nested keys of the elements, e.g. X[1].Y. The '[' keeps X from
		// matching an attribute XY.
		attributes.keySet().removeIf(k -> k.startsWith(start));
	}

	private static void removeNested(Map<String, String> attributes, String key) {
		String start = key + '.';
		Iterator<String> it = attributes.keySet().iterator();
		while (it.hasNext()) {
			String k = it.next();
			// This removes the attribute itself, e.g. a plug-in ID, and everything below it. The
			// '.' keeps X from matching XY.
			if (k.equals(key) || k.startsWith(start)) {
				it.remove();
			}
		}
	}

	/**
	 * Converts an attribute to a simple type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object fromString(String s, Class<?> type) {
		if (null == s) {
			return type.isPrimitive() ? defaultValue(type) : null;
		}
		// Strings are returned untrimmed; all other types are parsed from the trimmed text.
		// Unparsable text throws NumberFormatException or IllegalArgumentException.
		String t = s.trim();
		Object ret;
		if (String.class == type) {
			ret = s;
		} else if (long.class == type || Long.class == type) {
			ret = Long.valueOf(t);
		} else if (int.class == type || Integer.class == type) {
			ret = Integer.valueOf(t);
		} else if (short.class == type || Short.class == type) {
			ret = Short.valueOf(t);
		} else if (byte.class == type || Byte.class == type) {
			ret = Byte.valueOf(t);
		} else if (double.class == type || Double.class == type) {
			ret = Double.valueOf(t);
		} else if (float.class == type || Float.class == type) {
			ret = Float.valueOf(t);
		} else if (boolean.class == type || Boolean.class == type) {
			// Anything but "true", ignoring case, gives false.
			ret = Boolean.valueOf(t);
		} else if (char.class == type || Character.class == type) {
			// Only the first character is kept; an empty text gives '\0'.
			ret = t.isEmpty() ? defaultValue(char.class) : t.charAt(0);
		} else if (UUID.class == type) {
			ret = UUID.fromString(t);
		} else if (type.isEnum()) {
			ret = Enum.valueOf((Class<? extends Enum>) type, t);
		} else {
			throw new IllegalArgumentException(String.format("The type %s cannot be viewed.", type.getName()));
		}
		return ret;
	}

	private static Object defaultValue(Class<?> primitive) {
		// A new one-element primitive array holds the type's default, e.g. 0, false or '\0'.
		return Array.get(Array.newInstance(primitive, 1), 0);
	}

	private static String asString(Object value) {
		String ret;
		if (null == value) {
			ret = null;
		} else if (value instanceof Enum<?>) {
			// Enums are stored by name(), which Enum.valueOf in fromString reads back; an
			// overridden toString would not match.
			ret = ((Enum<?>) value).name();
		} else {
			ret = value.toString();
		}
		return ret;
	}
}
