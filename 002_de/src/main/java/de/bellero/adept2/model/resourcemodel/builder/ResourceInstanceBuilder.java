package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import java.util.List;

/**
 * Builds a resource instance from a chain of resources, from the topmost parent to the most specific sub resource.
 */
public interface ResourceInstanceBuilder {
	/**
	 * @return the names of the resources added, from the topmost parent down
	 */
	List<String> getName();

	/**
	 * Adds a resource below those added so far.
	 * 
	 * @param resource the resource
	 * @return this builder
	 */
	ResourceInstanceBuilder addSubResource(Resource resource);

	/**
	 * Adds a resource above those added so far.
	 * 
	 * @param resource the resource
	 * @return this builder
	 */
	ResourceInstanceBuilder addParentResource(Resource resource);

	/**
	 * Removes all resources added.
	 * 
	 * @return this builder
	 */
	ResourceInstanceBuilder clearResources();

	/**
	 * @param includeSubs whether the sub resources of the most specific resource are included
	 * @return the resource instance
	 */
	ResourceInstance build(boolean includeSubs);
}
