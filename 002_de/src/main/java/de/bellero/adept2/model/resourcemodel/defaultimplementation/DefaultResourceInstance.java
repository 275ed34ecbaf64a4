package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of ResourceInstance; immutable.
 */
public class DefaultResourceInstance implements ResourceInstance
{
	private static final long serialVersionUID = 1L;

	protected final List<String> path;

	protected final String name;

	protected final String description;

	protected final Map<String, Attribute> allAttributes;

	protected final Map<String, Resource> subResources;

	/**
	 * @param path the names of the resources from the topmost parent down to this one
	 * @param name the name of the resource
	 * @param description the description of the resource
	 * @param allAttributes all attributes, own and inherited
	 * @param subResources the sub resources, <code>null</code> if not included
	 */
	public DefaultResourceInstance(List<String> path, String name, String description, Map<String, Attribute> allAttributes,
			Map<String, Resource> subResources)
	{
		// The path and maps are copied, so later changes to the caller's collections do not reach
		// this instance. The copies are shallow. A null path or attribute map throws
		// NullPointerException.
		this.path = Collections.unmodifiableList(new ArrayList<>(path));
		this.name = name;
		this.description = description;
		// Copying into a LinkedHashMap keeps the iteration order of the given map.
		this.allAttributes = Collections.unmodifiableMap(new LinkedHashMap<>(allAttributes));
		// Null becomes an empty map, so getSubresources never returns null. "Not included" and "no
		// sub resources" then look the same.
		this.subResources = (null == subResources) ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(subResources));
	}

	@Override
	public List<String> getPath()
	{
		return this.path;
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
	public Map<String, Attribute> getAllAttributes()
	{
		return this.allAttributes;
	}

	@Override
	public Map<String, Resource> getSubresources()
	{
		return this.subResources;
	}
}
