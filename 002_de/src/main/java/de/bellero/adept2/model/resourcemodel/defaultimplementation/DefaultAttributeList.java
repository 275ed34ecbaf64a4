/*
 * Holds a mutable list of attributes of one kind, together with a name, a description and an
 * inheritance mode. Setters check their argument and return this for chaining, while getAttributes
 * gives a read-only view.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.builder.AttributeListBuilder;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Default implementation of AttributeList
 *
 * @param <T> the kind of the attributes in the list
 */
public class DefaultAttributeList<T extends Attribute> implements AttributeListBuilder<T>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only reported through getInnerType; addAttribute relies on the generic type alone.
	 */
	protected final Class<T> innerType;

	private String name;

	private String description;

	/**
	 * A list without explicit inheritance replaces the list of its parent.
	 */
	private ListInheritance inheritance = ListInheritance.REPLACE;

	/**
	 * Keeps the order of insertion and allows the same attribute more than once.
	 */
	private final List<T> attributes = new ArrayList<>();

	public DefaultAttributeList(Class<T> innerType)
	{
		this.innerType = ArgChecks.notNull(innerType, "innerType");
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public String getDescription()
	{
		return this.description;
	}

	@Override
	public List<T> getAttributes()
	{
		// A view rather than a snapshot: attributes added later appear in a view fetched earlier.
		return Collections.unmodifiableList(this.attributes);
	}

	@Override
	public ListInheritance getInheritance()
	{
		return this.inheritance;
	}

	@Override
	public Class<T> getInnerType()
	{
		return this.innerType;
	}

	@Override
	public AttributeListBuilder<T> setName(String name)
	{
		this.name = ArgChecks.notNull(name, "name");
		return this;
	}

	@Override
	public AttributeListBuilder<T> setDescription(String description)
	{
		this.description = description;
		return this;
	}

	@Override
	public AttributeListBuilder<T> setInheritance(ListInheritance inheritance)
	{
		this.inheritance = ArgChecks.notNull(inheritance, "inheritance");
		return this;
	}

	@Override
	public AttributeListBuilder<T> addAttribute(T attribute)
	{
		this.attributes.add(ArgChecks.notNull(attribute, "attribute"));
		return this;
	}

	@Override
	public AttributeListBuilder<T> setAttribute(int index, T attribute)
	{
		// Replaces an existing entry only. The index must be in 0..size-1; with two attributes,
		// index 2 throws IndexOutOfBoundsException, and addAttribute is the way to append. The
		// null check runs first, because the argument is evaluated before set.
		this.attributes.set(index, ArgChecks.notNull(attribute, "attribute"));
		return this;
	}
}
