/*
 * Builds a resource instance from a chain of resources that is ordered from the outermost parent
 * to the innermost sub resource, merging their attributes so that later resources override or
 * extend earlier ones. Parents are inserted at the front and sub resources at the end of one
 * shared list. build walks that list in order, recording each name in the path and combining
 * attributes that have the same name. Attribute lists are combined by their inheritance mode
 * through appendAttributeList and mergeAttributeList, which recurse for nested lists, while any
 * other attribute replaces the earlier one. The last resource in the list supplies the instance's
 * name, description and, if requested, its sub resources.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.AttributeList;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.model.resourcemodel.builder.AttributeListBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceInstanceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of the ResourceInstanceBuilder interface.
 */
public class DefaultResourceInstanceBuilder implements ResourceInstanceBuilder
{
	protected final ResourceModelFactory factory;

	/**
	 * Chain of (name, resource) pairs whose first element is the outermost parent; a linked list
	 * keeps inserting at index 0 cheap.
	 */
	protected final List<Pair<String, Resource>> resources;

	/**
	 * Create new default ResourceInstanceBuilder
	 * @param factory ResourceModelFactory
	 */
	public DefaultResourceInstanceBuilder(ResourceModelFactory factory)
	{
		this.factory = factory;
		this.resources = new LinkedList<>();
	}

	@Override
	public List<String> getName()
	{
		// Returns the names in chain order, for example addSubResource(B) followed by
		// addParentResource(A) gives [A, B].
		return CollectionTools.transformList(resources, p -> p.getFirst());
	}

	@Override
	public ResourceInstanceBuilder addSubResource(Resource res)
	{
		this.resources.add(new Pair<>(res.getName(), res));
		return this;
	}

	@Override
	public ResourceInstanceBuilder addParentResource(Resource res)
	{
		// Inserting at the front keeps the list parent first, so every resource already added
		// overrides this resource's attributes.
		this.resources.add(0, new Pair<>(res.getName(), res));
		return this;
	}

	@Override
	public ResourceInstanceBuilder clearResources()
	{
		this.resources.clear();
		return this;
	}

	@Override
	public ResourceInstance build(boolean includeSubs)
	{
		// Maps each attribute name to its combined value so far; since the loop runs from parent
		// to sub, each entry holds the effective attribute up to the current resource.
		Map<String, Attribute> merging = new HashMap<>();
		Resource curr = null;

		// Without at least one resource, curr would stay null and the name lookups after the loop
		// would fail.
		if (this.resources.isEmpty())
		{
			String msg = "No resource has been added yet, cannot build a ResourceInstance.";
			throw new IllegalArgumentException(msg);
		}

		List<String> path = new ArrayList<>(this.resources.size());
		for (Pair<String, Resource> res : this.resources)
		{
			path.add(res.getFirst());
			// curr ends as the last, innermost resource, which supplies the instance's name,
			// description and sub resources.
			curr = res.getSecond();

			for (var attr : curr.getAttributes().entrySet())
			{
				String aName = attr.getKey();
				Attribute currAttr = attr.getValue();
				Attribute parentAttr = merging.get(aName);

				// A list is combined only when it meets an earlier attribute of the same name; a
				// list seen for the first time, or a plain attribute, falls through and simply
				// replaces the entry.
				if (null != parentAttr && currAttr instanceof AttributeList<?>)
				{
					@SuppressWarnings("unchecked")
					AttributeList<Attribute> currAttrList = (AttributeList<Attribute>) currAttr;

					// A list cannot inherit from a plain attribute, so this pairing is rejected
					// instead of being silently replaced.
					if (!(parentAttr instanceof AttributeList<?>))
					{
						String msg = "The attribute '%s' of type '%s' is an attribute list in sub resource '%s'. "
								+ "The inheritance does not work.";
						msg = String.format(msg, aName, parentAttr.getClass().getSimpleName(), res.getFirst());
						throw new IllegalArgumentException(msg);
					}

					@SuppressWarnings("unchecked")
					AttributeList<Attribute> parentAttrList = (AttributeList<Attribute>) parentAttr;

					// For example, parent [a, b] and sub [c] give [a, b, c] under APPEND and [c]
					// under REPLACE, while MERGE overlays entries by name; each continue skips the
					// plain put below, which would otherwise overwrite the combined list.
					switch (currAttrList.getInheritance())
					{
						case APPEND:
							merging.put(aName, appendAttributeList(currAttrList, parentAttrList));
							continue;
						case MERGE:
							merging.put(aName, mergeAttributeList(res.getFirst(), currAttrList, parentAttrList));
							continue;
						case REPLACE:
							merging.put(aName, currAttrList);
							continue;
						default:
							// For any other inheritance value, the earlier attribute is kept
							// unchanged.
							continue;
					}
				}

				merging.put(aName, currAttr);
			}
		}

		ResourceInstance ret;
		// Without sub resources, null is passed in place of the innermost resource's sub
		// resources.
		if (includeSubs)
		{
			ret = new DefaultResourceInstance(path, curr.getName(), curr.getDescription(), merging,
					curr.getSubresources());
		}
		else
		{
			ret = new DefaultResourceInstance(path, curr.getName(), curr.getDescription(), merging, null);
		}

		return ret;
	}

	/**
	 * Returns the parent's entries followed by the current entries, for example parent [a, b] and
	 * current [c] give [a, b, c]. The parent is copied, with its name and description, and never
	 * extended in place, as it may be the list stored in a parent resource.
	 */
	protected AttributeList<Attribute> appendAttributeList(AttributeList<Attribute> current,
			AttributeList<Attribute> parent)
	{
		AttributeListBuilder<Attribute> ret = this.factory.createAttributeList(parent.getInnerType());
		ret.setName(parent.getName()).setDescription(parent.getDescription());

		for (Attribute a : parent.getAttributes())
		{
			ret.addAttribute(a);
		}

		for (Attribute a : current.getAttributes())
		{
			ret.addAttribute(a);
		}

		ret.setInheritance(AttributeList.ListInheritance.APPEND);

		return ret;
	}

	/**
	 * Overlays current on a copy of parent by entry name: a current entry whose name is in the
	 * parent takes that entry's position, and any other entry is appended. For example, parent
	 * [x=1, y=2] and current [y=5, z=3] give [x=1, y=5, z=3]. resName is used only in the error
	 * message.
	 */
	protected AttributeList<Attribute> mergeAttributeList(String resName, AttributeList<Attribute> current,
			AttributeList<Attribute> parent)
	{
		// Maps each parent entry name to its position; if names repeat, the last position wins, so
		// a current entry replaces only that one.
		Map<String, Integer> pIndex = new HashMap<>(parent.getAttributes().size());
		for (int i = 0; parent.getAttributes().size() > i; i++)
		{
			Attribute parentA = parent.getAttributes().get(i);
			pIndex.put(parentA.getName(), i);
		}

		// The result is a copy of the parent, with its name and description; the parent may be the
		// list stored in a parent resource and is never changed in place.
		AttributeListBuilder<Attribute> ret = this.factory.createAttributeList(parent.getInnerType());
		ret.setName(parent.getName()).setDescription(parent.getDescription());

		for (Attribute a : parent.getAttributes())
		{
			ret.addAttribute(a);
		}

		for (Attribute a : current.getAttributes())
		{
			if (pIndex.containsKey(a.getName()))
			{
				int index = pIndex.get(a.getName());

				// A nested list meeting a parent entry of the same name is combined with it by the
				// same rules as in build, recursively.
				if (a instanceof AttributeList<?>)
				{
					Attribute parentA = parent.getAttributes().get(index);

					if (!(parentA instanceof AttributeList<?>))
					{
						String msg = "The nested attribute '%s' of type '%s' is an attribute list in sub resource '%s'. "
								+ "The inheritance does not work.";
						msg = String.format(msg, a.getName(), parentA.getClass().getSimpleName(), resName);
						throw new IllegalArgumentException(msg);
					}

					@SuppressWarnings("unchecked")
					AttributeList<Attribute> al = (AttributeList<Attribute>) a;
					@SuppressWarnings("unchecked")
					AttributeList<Attribute> parentAl = (AttributeList<Attribute>) parentA;

					// The switch has no default, so any other inheritance value leaves the copied
					// parent entry at this index.
					switch (al.getInheritance())
					{
						case APPEND:
							ret.setAttribute(index, appendAttributeList(al, parentAl));
							continue;
						case MERGE:
							ret.setAttribute(index, mergeAttributeList(resName, al, parentAl));
							continue;
						case REPLACE:
							ret.setAttribute(index, al);
							continue;
					}
				}
				else
				{
					// A plain attribute takes over the parent entry's slot, which keeps the
					// parent's order.
					ret.setAttribute(index, a);
				}
			}
			else
			{
				// Names absent from the parent are appended in the current list's order.
				ret.addAttribute(a);
			}
		}

		ret.setInheritance(AttributeList.ListInheritance.MERGE);

		return ret;
	}

}
