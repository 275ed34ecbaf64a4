package de.bellero.adept2.util.reflection;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiFunction;

import org.apache.commons.lang3.ClassUtils;

/**
 * Helpers for classes and their hierarchies.
 */
public final class ReflectionTools {

	/**
	 * Visits classes and accumulates a result.
	 *
	 * @param <R> the type of the result
	 */
	@FunctionalInterface
	public interface ClassVisitor<R> {

		/**
		 * @param cls the visited class
		 * @param result the result so far, <code>null</code> before the first class
		 * @return the new result
		 */
		R visit(Class<?> cls, R result);

		/**
		 * @param visit the function applied to every class and the result so far
		 * @return a visitor that visits every class with the function
		 */
		static <R> ClassVisitor<R> visitAllWith(BiFunction<Class<?>, R, R> visit) {
			return visit::apply;
		}
	}

	private ReflectionTools() {
	}

	/**
	 * Visits the class, then its superclasses up to {@link Object}, and, if wanted, all interfaces
	 * they implement (each once, after the classes, nearest first).
	 *
	 * @param cls the class
	 * @param visitor the visitor
	 * @param includeIfaces whether the interfaces are visited
	 * @return the result of the visitor after the last class
	 */
	public static <R> R visitClassHierarchy(Class<?> cls, ClassVisitor<R> visitor, boolean includeIfaces) {
		R ret = null;
		Deque<Class<?>> ifaceQueue = new ArrayDeque<>();
		// The chain ends at null after Object, and at once for interfaces, primitives and void,
		// whose superclass is null.
		for (Class<?> c = cls; null != c; c = c.getSuperclass()) {
			ret = visitor.visit(c, ret);
			for (Class<?> i : c.getInterfaces()) {
				// Interfaces of nearer classes are queued first, giving breadth first order from
				// the start class.
				ifaceQueue.add(i);
			}
		}
		if (includeIfaces) {
			Set<Class<?>> visited = new LinkedHashSet<>();
			while (!ifaceQueue.isEmpty()) {
				Class<?> i = ifaceQueue.poll();
				// An interface reached on several paths is visited once, at its first and nearest
				// position.
				if (visited.add(i)) {
					ret = visitor.visit(i, ret);
					for (Class<?> s : i.getInterfaces()) {
						ifaceQueue.add(s);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Measures how far a type is from a declared (parameter) type: 0 if they are equal (also
	 * primitive and wrapper type), else the least number of steps up the class and interface
	 * hierarchy of <code>type</code> to reach <code>declared</code>; a <code>null</code> type (a
	 * <code>null</code> value) fits any reference type with distance 0.
	 *
	 * @param declared the declared type
	 * @param type the type of a value
	 * @return the distance or {@link Integer#MAX_VALUE} if a value of the type cannot be assigned to
	 *         the declared type
	 */
	public static int distance(Class<?> declared, Class<?> type) {
		if (null == type) {
			// A null type stands for a null value, which cannot go into a primitive parameter.
			return declared.isPrimitive() ? Integer.MAX_VALUE : 0;
		}
		// The true argument allows autoboxing, so int fits Integer and Object.
		if (!ClassUtils.isAssignable(type, declared, true)) {
			return Integer.MAX_VALUE;
		}
		if (declared.isPrimitive() || type.isPrimitive()) {
			// Any primitive ends the measure here without a hierarchy search: int to Integer is 0,
			// int to long or int to Object is 1.
			return ClassUtils.primitiveToWrapper(declared).equals(ClassUtils.primitiveToWrapper(type)) ? 0 : 1;
		}
		// breadth first search up the hierarchy
		int dist = 0;
		Set<Class<?>> level = new LinkedHashSet<>();
		level.add(type);
		while (!level.isEmpty()) {
			if (level.contains(declared)) {
				return dist;
			}
			Set<Class<?>> next = new LinkedHashSet<>();
			for (Class<?> c : level) {
				if (null != c.getSuperclass()) {
					next.add(c.getSuperclass());
				}
				for (Class<?> i : c.getInterfaces()) {
					next.add(i);
				}
				if (c.isInterface() || c.isArray()) {
					// Interfaces have no superclass, so Object is added as their next step; e.g.
					// distance(Object, List) is 1.
					next.add(Object.class);
				}
			}
			level = next;
			dist++;
		}
		// assignable, but not reachable by the search (e.g. arrays of subtypes)
		return dist;
	}

	/**
	 * @param cls the class
	 * @return the path of the Javadoc page of the class relative to the Javadoc root, e.g.
	 *         "de/bellero/x/Outer.Inner.html"
	 */
	public static String getJavadocRefString(Class<?> cls) {
		// The default package gives an empty prefix and no leading slash.
		String pkg = null == cls.getPackage() ? "" : cls.getPackage().getName();
		// "a.b.Outer$Inner" becomes "Outer.Inner", the name Javadoc gives the page of a nested
		// class.
		String simpleNames = cls.getName().substring(pkg.isEmpty() ? 0 : pkg.length() + 1).replace('$', '.');
		StringBuilder sb = new StringBuilder();
		if (!pkg.isEmpty()) {
			sb.append(pkg.replace('.', '/')).append('/');
		}
		sb.append(simpleNames).append(".html");
		return sb.toString();
	}

	/**
	 * @param method the method
	 * @return the path of the Javadoc anchor of the method relative to the Javadoc root, e.g.
	 *         "de/bellero/x/Cls.html#name(java.lang.String,int)"
	 */
	public static String getJavadocRefString(Method method) {
		StringBuilder sb = new StringBuilder(getJavadocRefString(method.getDeclaringClass()));
		sb.append('#').append(method.getName()).append('(');
		Class<?>[] params = method.getParameterTypes();
		for (int i = 0; i < params.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			// getTypeName writes arrays as "java.lang.String[]", not in the "[L...;" form.
			sb.append(params[i].getTypeName());
		}
		sb.append(')');
		return sb.toString();
	}
}
