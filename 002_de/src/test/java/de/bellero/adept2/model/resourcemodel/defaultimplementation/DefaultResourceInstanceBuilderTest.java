/*
 * Builds a hall resource whose "Tools" list replaces, then pairs it as parent with a sub resource
 * whose list either appends or merges. It checks the combined list of each built instance, then
 * checks that the hall's own list still has its entries and inheritance mode. The factory is
 * shared by the test and both helpers; tools returns the unbuilt list builder, and names turns any
 * list into "Name:entry" strings.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.resourcemodel.AttributeList;
import de.bellero.adept2.model.resourcemodel.AttributeList.ListInheritance;
import de.bellero.adept2.model.resourcemodel.Resource;
import de.bellero.adept2.model.resourcemodel.ValueAttribute;
import de.bellero.adept2.model.resourcemodel.builder.AttributeListBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * A sub resource's list that appends to or merges with the list of its parent resource gives the same instance on
 * every build and leaves the parent's list as stored.
 */
class DefaultResourceInstanceBuilderTest
{
	/**
	 * Every resource, list, attribute and value in the test comes from this one factory, which is
	 * created with a null argument.
	 */
	final ResourceModelFactory rmf = new DefaultResourceModelFactory(null);

	@Test
	void appendingAndMergingListsLeaveTheParentsListAsStored()
	{
		Resource hall = rmf.createResource("hall").setName("Hall").addAttribute(tools(ListInheritance.REPLACE, "drill", "saw"));
		Resource bench = rmf.createResource("bench").setName("Bench").addAttribute(tools(ListInheritance.APPEND, "file"));
		Resource shelf = rmf.createResource("shelf").setName("Shelf").addAttribute(tools(ListInheritance.MERGE, "saw", "tape"));

		// Two rounds: if the first build changed the hall's list in place, the second round would
		// get a different result and fail.
		for (int i = 0; 2 > i; i++)
		{
			assertEquals(List.of("Tools:drill", "Tools:saw", "Tools:file"), names(rmf.createResourceInstance().addParentResource(hall).addSubResource(bench).build(false)
					.getAllAttributes().get("Tools")));
			// Merging keeps the parent's "drill" and "saw" and adds only "tape", so the duplicate
			// "saw" shows up once, not as drill, saw, saw, tape.
			assertEquals(List.of("Tools:drill", "Tools:saw", "Tools:tape"), names(rmf.createResourceInstance().addParentResource(hall).addSubResource(shelf).build(false)
					.getAllAttributes().get("Tools")));
		}
		// Read straight from the parent resource after four builds, so both the entries and the
		// REPLACE mode are checked as they were stored.
		AttributeList<?> stored = (AttributeList<?>) hall.getAttributes().get("Tools");
		assertEquals(List.of("Tools:drill", "Tools:saw"), names(stored));
		assertEquals(ListInheritance.REPLACE, stored.getInheritance());
	}

	private AttributeList<ValueAttribute> tools(ListInheritance inheritance, String... tools)
	{
		AttributeListBuilder<ValueAttribute> ret = rmf.createAttributeList(ValueAttribute.class);
		ret.setName("Tools").setInheritance(inheritance);
		for (String tool : tools)
			ret.addAttribute(rmf.createAttribute(ValueAttribute.class).setName(tool)
					.setValue(rmf.createValue(AdeptDataType.STRING).setString(tool)).build());
		// The builder itself is returned as the list without calling build, which the declared
		// return type allows.
		return ret;
	}

	/**
	 * @return the list's name followed by the name of each entry
	 */
	private static List<String> names(Object list)
	{
		// Takes Object because the attribute maps give untyped values; a non-list argument fails
		// here with ClassCastException.
		AttributeList<?> al = (AttributeList<?>) list;
		return al.getAttributes().stream().map(a -> al.getName() + ":" + a.getName()).collect(Collectors.toList());
	}
}
