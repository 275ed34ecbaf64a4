package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.builder.ResourceBuilder;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.xml.NameRules;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Default implementation of Resource
 */
public class DefaultResource implements ResourceBuilder
{
	private static final long serialVersionUID = 1L;

	/**
	 * The ID must be an XML NCName, since it is written as an XML ID.
	 */
	protected final String id;

	private String name;

	private String description;

	/**
	 * Attributes by name, in the order they were added; an attribute with the same name replaces
	 * the former one.
	 */
	private final Map<String, Attribute> attributes = new LinkedHashMap<>();

	/**
	 * Sub resources by ID (as ResModelChange looks them up), in the order they were added.
	 */
	private final Map<String, Resource> subResources = new LinkedHashMap<>();

	public DefaultResource(String id)
	{
		// Rejects null and any ID that is not an NCName. For example, "1abc" (leading digit) and
		// "a:b" (colon) fail, while "res_1" passes.
		this.id = ArgChecks.testNn(id, "id", NameRules::isNCName, "XML Schema ID datatype");
	}

	@Override
	public String getId()
	{
		return this.id;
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
	public Map<String, Attribute> getAttributes()
	{
		// A read-only view that reflects attributes added later.
		return Collections.unmodifiableMap(this.attributes);
	}

	@Override
	public Map<String, Resource> getSubresources()
	{
		return Collections.unmodifiableMap(this.subResources);
	}

	@Override
	public ResourceBuilder setName(String name)
	{
		this.name = ArgChecks.notNull(name, "name");
		return this;
	}

	@Override
	public ResourceBuilder setDescription(String description)
	{
		this.description = description;
		return this;
	}

	@Override
	public ResourceBuilder addAttribute(Attribute attribute)
	{
		ArgChecks.notNull(attribute, "attribute");
		// A second attribute with the same name replaces the first. It keeps the first one's
		// position, since re-putting a key does not change LinkedHashMap order.
		this.attributes.put(attribute.getName(), attribute);
		return this;
	}

	@Override
	public ResourceBuilder addSubResource(Resource resource)
	{
		ArgChecks.notNull(resource, "resource");
		// The same rule applies here: a resource with an ID already present replaces the earlier
		// one and keeps its position.
		this.subResources.put(resource.getId(), resource);
		return this;
	}
}
