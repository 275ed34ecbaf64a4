package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.Resource;

/**
 * A resource that can be changed.
 */
public interface ResourceBuilder extends Resource {
	/**
	 * @param name the name of the resource
	 * @return this builder
	 */
	ResourceBuilder setName(String name);

	/**
	 * @param description the description of the resource
	 * @return this builder
	 */
	ResourceBuilder setDescription(String description);

	/**
	 * Adds (or replaces) an attribute.
	 * 
	 * @param attribute the attribute
	 * @return this builder
	 */
	ResourceBuilder addAttribute(Attribute attribute);

	/**
	 * Adds (or replaces) a sub resource.
	 * 
	 * @param resource the sub resource
	 * @return this builder
	 */
	ResourceBuilder addSubResource(Resource resource);
}
