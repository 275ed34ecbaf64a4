package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.util.ArgChecks;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.Collection;

/**
 * Default implementation of {@link AttributeFactory}: the getters are looked up in the declared
 * classes, starting with the class given to the filter factory.
 */
public class DefaultAttributeFactory implements AttributeFactory {

	/** the path of getters leading to the objects of this factory */
	private final String[] path;

	/** per step of the path the class the object of the step must be an instance of */
	private final Class<?>[] requiredTypes;

	/** the class of the objects of this factory */
	private final Class<?> cls;

	/**
	 * Creates a factory for the attributes of a class.
	 *
	 * @param cls the class
	 */
	public DefaultAttributeFactory(Class<?> cls) {
		this(new String[0], new Class<?>[0], cls);
	}

	private DefaultAttributeFactory(String[] path, Class<?>[] requiredTypes, Class<?> cls) {
		// The arrays are not copied. They come either fresh from append or empty, and are never
		// changed afterwards.
		this.path = path;
		this.requiredTypes = requiredTypes;
		this.cls = ArgChecks.notNull(cls, "cls");
	}

	@Override
	public Attribute selectAttribute(String getterName) {
		Method m = getGetter(getterName);
		// The object the getter is invoked on must be an instance of this factory's class. The
		// value type is the declared return type, e.g. int.class for a getter returning int.
		return new DefaultAttribute(append(path, getterName), append(requiredTypes, cls), m.getReturnType());
	}

	@Override
	public AttributeFactory goDownAndCast(String getterName, Class<?> castClass) {
		ArgChecks.notNull(castClass, "castClass");
		// This only checks that the getter exists on the current class. The cast class becomes the
		// class of the new factory, and it is checked before that factory's next getter.
		getGetter(getterName);
		// The cast class is required of the object the next getter is invoked on.
		return new DefaultAttributeFactory(append(path, getterName), append(requiredTypes, cls), castClass);
	}

	@Override
	public AttributeFactory getFactoryForCollectionAttribute(String getterName) {
		Method m = getGetter(getterName);
		Class<?> elementType;
		// For an array, the element type is the component type. For a collection, it is taken from
		// the generic return type.
		if (m.getReturnType().isArray()) {
			elementType = m.getReturnType().getComponentType();
		} else if (Collection.class.isAssignableFrom(m.getReturnType())) {
			elementType = getElementType(m.getGenericReturnType());
		} else {
			String msg = "The getter '%s' of %s gives no collection.";
			throw new IllegalArgumentException(String.format(msg, getterName, cls.getName()));
		}
		// The elements are the objects the filters created with the new factory are applied to.
		return new DefaultAttributeFactory(elementType);
	}

	/**
	 * For example, List<String> gives String, List<? extends Foo> gives Foo, and List<List<X>>
	 * gives List. Raw types and type variables give Object.
	 */
	private static Class<?> getElementType(Type collectionType) {
		Class<?> ret = Object.class;
		if (collectionType instanceof ParameterizedType) {
			Type arg = ((ParameterizedType) collectionType).getActualTypeArguments()[0];
			if (arg instanceof WildcardType) {
				arg = ((WildcardType) arg).getUpperBounds()[0];
			}
			if (arg instanceof Class<?>) {
				ret = (Class<?>) arg;
			} else if (arg instanceof ParameterizedType && ((ParameterizedType) arg).getRawType() instanceof Class<?>) {
				ret = (Class<?>) ((ParameterizedType) arg).getRawType();
			}
		}
		return ret;
	}

	/**
	 * @return the public getter without arguments of the class of this factory
	 */
	private Method getGetter(String getterName) {
		ArgChecks.notNull(getterName, "getterName");
		try {
			// Only public methods without parameters, including inherited ones, are found.
			return cls.getMethod(getterName);
		} catch (NoSuchMethodException e) {
			String msg = "The class %s has no getter '%s'.";
			throw new IllegalArgumentException(String.format(msg, cls.getName(), getterName), e);
		}
	}

	private static <T> T[] append(T[] array, T element) {
		T[] ret = Arrays.copyOf(array, array.length + 1);
		// The copy is one longer than the original, so the new element goes into the last index.
		ret[array.length] = element;
		return ret;
	}
}
