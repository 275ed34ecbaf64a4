/*
 * Creates the default implementations of the resource model's builders and values, returning a new
 * object from each call. The overloads without an ID generate one from a prefix and a random UUID,
 * then delegate to the overload that takes an ID. Attribute and attribute list builders first pass
 * the requested class through checkForAttrSubclass, which accepts only the listed attribute
 * families. The resource instance builder it returns keeps this factory so it can create the
 * merged attribute lists.
 */
package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.AttributeList;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Poi;
import de.bellero.adept2.model.resourcemodel.PoiAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessStartRefAttribute;
import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;
import de.bellero.adept2.model.resourcemodel.ResourceRefAttribute;
import de.bellero.adept2.model.resourcemodel.SensorAttribute;
import de.bellero.adept2.model.resourcemodel.TimeTriggerAttribute;
import de.bellero.adept2.model.resourcemodel.ValueAttribute;
import de.bellero.adept2.model.resourcemodel.builder.AttributeBuilder;
import de.bellero.adept2.model.resourcemodel.builder.AttributeListBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ProcessStartRefBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ProcessTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceInstanceBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ResourceModelFactory;
import de.bellero.adept2.model.resourcemodel.builder.SensorBuilder;
import de.bellero.adept2.model.resourcemodel.builder.TimeTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.TimedProcessTriggerBuilder;
import de.bellero.adept2.model.resourcemodel.builder.ValueBuilder;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.UUIDTools;

import java.util.UUID;

import org.apache.commons.configuration2.Configuration;

/**
 * Default implementation of the ResourceModelFactory. Generated resource and UDT value IDs
 * are a prefix followed by a random UUID.
 */
public class DefaultResourceModelFactory implements ResourceModelFactory
{

	public DefaultResourceModelFactory(Configuration conf)
	{}

	@Override
	public ResourceBuilder createResource()
	{
		// The generated id is "res_" followed by the random UUID; callers that need a fixed id use
		// the overload below.
		return createResource("res_" + UUIDTools.createRandomUUID());
	}

	@Override
	public ResourceBuilder createResource(String id)
	{
		return new DefaultResource(id);
	}

	@Override
	public ValueBuilder createValue(ProcessConstants.AdeptDataType type)
	{
		return new DefaultValue(type);
	}

	@Override
	public IdentifiedUdtValue createUdtValue(UDTValue value)
	{
		// The letter prefix keeps the id usable as an NCName, which DefaultUdtValue requires and
		// which may not begin with a digit.
		return createUdtValue("udt_" + UUIDTools.createRandomUUID(), value);
	}

	/**
	 * This form stores only the type name, with no value behind it.
	 */
	@Override
	public IdentifiedUdtValue createUdtValue(String id, String udtName)
	{
		return new DefaultUdtValue(id, udtName);
	}

	@Override
	public IdentifiedUdtValue createUdtValue(String id, UDTValue value)
	{
		return new DefaultUdtValue(id, value);
	}

	/**
	 * Returns cls unchanged if it is assignable to one of seven attribute families, so an
	 * implementation class of any of them passes; any other class fails with an
	 * IllegalArgumentException naming both classes.
	 */
	protected <T> Class<T> checkForAttrSubclass(Class<T> cls)
	{
		ArgChecks.notNull(cls, "cls");

		if (!ValueAttribute.class.isAssignableFrom(cls) &&
				!PoiAttribute.class.isAssignableFrom(cls) &&
				!SensorAttribute.class.isAssignableFrom(cls) &&
				!TimeTriggerAttribute.class.isAssignableFrom(cls) &&
				!ResourceRefAttribute.class.isAssignableFrom(cls) &&
				!ProcessStartRefAttribute.class.isAssignableFrom(cls) &&
				!AttributeList.class.isAssignableFrom(cls))
		{

			String msg = "Can only create attributes for subclasses of %1$s. %2$s is not a subclass of %1$s.";
			msg = String.format(msg, Attribute.class.getName(), cls.getName());
			throw new IllegalArgumentException(msg);
		}

		return cls;
	}

	@Override
	public <T extends Attribute> AttributeBuilder<T> createAttribute(Class<T> cls)
	{
		return new DefaultAttributeBuilder<>(checkForAttrSubclass(cls));
	}

	@Override
	public <T extends Attribute> AttributeListBuilder<T> createAttributeList(Class<T> cls)
	{
		// The list builder is typed by the class of its entries, which must pass the same check.
		return new DefaultAttributeList<>(checkForAttrSubclass(cls));
	}

	@Override
	public Poi createPoi(UDTValue value)
	{
		return new DefaultPoi(value);
	}

	@Override
	public SensorBuilder createSensor()
	{
		return new DefaultSensor();
	}

	@Override
	public TimeTriggerBuilder createTimeTrigger()
	{
		return new DefaultTimeTrigger();
	}

	@Override
	public ProcessTriggerBuilder createProcessTrigger()
	{
		return new DefaultProcessTrigger();
	}

	@Override
	public ProcessStartRefBuilder createProcessStartReference()
	{
		return new DefaultProcessStartRef();
	}

	@Override
	public TimedProcessTriggerBuilder createTimedProcessTrigger()
	{
		return new DefaultTimedProcessTrigger();
	}

	@Override
	public ProcessTemplateRef.TemplFromProcessType createProcessTemplRefForType(String procType)
	{
		// Without a version argument, the reference carries a null version.
		return new DefaultTemplFromProcessType(procType, null);
	}

	@Override
	public ProcessTemplateRef.TemplFromProcessType createProcessTemplRefForType(String procType, String version)
	{
		return new DefaultTemplFromProcessType(procType, version);
	}

	@Override
	public ProcessTemplateRef.DirectTemplate createProcessTemplRefForTempl(UUID templId)
	{
		return new DefaultDirectTemplate(templId);
	}

	@Override
	public ResourceInstanceBuilder createResourceInstance()
	{
		// Passing this factory lets the builder create the list copies it needs when merging.
		return new DefaultResourceInstanceBuilder(this);
	}

}
