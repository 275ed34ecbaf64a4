package de.bellero.adept2.model.filter;

/**
 * Creates the {@link Attribute}s of a class (or of the objects reached from it).
 */
public interface AttributeFactory {

	/**
	 * @param getterName the name of the getter method giving the value
	 * @return the attribute
	 * @throws IllegalArgumentException if there is no such getter
	 */
	Attribute selectAttribute(String getterName);

	/**
	 * @param getterName the name of a getter giving an object that must be an instance of the
	 *            given class
	 * @param cls the class
	 * @return a factory for the attributes of the object given by the getter
	 * @throws IllegalArgumentException if there is no such getter
	 */
	AttributeFactory goDownAndCast(String getterName, Class<?> cls);

	/**
	 * @param getterName the name of a getter giving a collection or array
	 * @return a factory for the attributes of the elements of the collection
	 * @throws IllegalArgumentException if there is no such getter or it gives no collection
	 */
	AttributeFactory getFactoryForCollectionAttribute(String getterName);
}
