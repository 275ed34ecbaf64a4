package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.AttributeList;
import de.bellero.adept2.model.resourcemodel.AttributeList.ListInheritance;

/**
 * An attribute list that can be changed.
 *
 * @param <T> the kind of the attributes in the list
 */
public interface AttributeListBuilder<T extends Attribute> extends AttributeList<T> {
	/**
	 * @param name the name of the list
	 * @return this builder
	 */
	AttributeListBuilder<T> setName(String name);

	/**
	 * @param description the description of the list
	 * @return this builder
	 */
	AttributeListBuilder<T> setDescription(String description);

	/**
	 * @param inheritance how the list inherits the list of the same name of a parent resource
	 * @return this builder
	 */
	AttributeListBuilder<T> setInheritance(ListInheritance inheritance);

	/**
	 * Appends an attribute.
	 * 
	 * @param attribute the attribute
	 * @return this builder
	 */
	AttributeListBuilder<T> addAttribute(T attribute);

	/**
	 * Replaces an attribute.
	 * 
	 * @param index the index of the attribute to replace
	 * @param attribute the attribute
	 * @return this builder
	 */
	AttributeListBuilder<T> setAttribute(int index, T attribute);
}
