package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.adept2.model.resourcemodel.Poi;
import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;
import de.bellero.adept2.model.resourcemodel.Resource;
import java.util.UUID;

/**
 * Factory for the objects of the resource model.
 */
public interface ResourceModelFactory {
	/**
	 * @return a builder of a resource with a generated ID
	 */
	ResourceBuilder createResource();

	/**
	 * @param id the ID of the resource
	 * @return a builder of the resource
	 */
	ResourceBuilder createResource(String id);

	/**
	 * @param type the data type of the value
	 * @return a builder of the value
	 */
	ValueBuilder createValue(AdeptDataType type);

	/**
	 * @param value the value
	 * @return the value with a generated ID
	 */
	IdentifiedUdtValue createUdtValue(UDTValue value);

	/**
	 * @param id the ID of the value
	 * @param udtName the name of the user-defined type
	 * @return a value of which only the ID and type are known
	 */
	IdentifiedUdtValue createUdtValue(String id, String udtName);

	/**
	 * @param id the ID of the value
	 * @param value the value
	 * @return the value with the given ID
	 */
	IdentifiedUdtValue createUdtValue(String id, UDTValue value);

	/**
	 * @param <T> the kind of attribute
	 * @param cls the interface of the kind of attribute
	 * @return a builder of the attribute
	 */
	<T extends Attribute> AttributeBuilder<T> createAttribute(Class<T> cls);

	/**
	 * @param <T> the kind of the attributes in the list
	 * @param cls the interface of the kind of the attributes in the list
	 * @return a builder of the attribute list
	 */
	<T extends Attribute> AttributeListBuilder<T> createAttributeList(Class<T> cls);

	/**
	 * @param value the value describing the point of interest
	 * @return the point of interest
	 */
	Poi createPoi(UDTValue value);

	/**
	 * @return a builder of a sensor
	 */
	SensorBuilder createSensor();

	/**
	 * @return a builder of a time trigger
	 */
	TimeTriggerBuilder createTimeTrigger();

	/**
	 * @return a builder of a process trigger
	 */
	ProcessTriggerBuilder createProcessTrigger();

	/**
	 * @return a builder of a process start reference
	 */
	ProcessStartRefBuilder createProcessStartReference();

	/**
	 * @return a builder of a timed process trigger
	 */
	TimedProcessTriggerBuilder createTimedProcessTrigger();

	/**
	 * @param procType the process type
	 * @return a reference to the current template of the process type
	 */
	ProcessTemplateRef.TemplFromProcessType createProcessTemplRefForType(String procType);

	/**
	 * @param procType the process type
	 * @param version the version
	 * @return a reference to the template of the process type in the version
	 */
	ProcessTemplateRef.TemplFromProcessType createProcessTemplRefForType(String procType, String version);

	/**
	 * @param templId the ID of the template
	 * @return a reference to the template
	 */
	ProcessTemplateRef.DirectTemplate createProcessTemplRefForTempl(UUID templId);

	/**
	 * @return a builder of a resource instance
	 */
	ResourceInstanceBuilder createResourceInstance();

	/**
	 * Creates a copy of a resource made of this factory's objects: same ID (a new one if the
	 * given resource has none), name, description and attributes, and the sub-resources copied
	 * the same way.
	 *
	 * @param res the resource to copy
	 * @return the copy
	 */
	default Resource createResource(Resource res) {
		// The copy keeps the ID of the given resource, so it can replace it wherever resources are
		// looked up by ID. Only a null ID makes the factory generate a new one.
		ResourceBuilder ret = (null == res.getId()) ? createResource() : createResource(res.getId());
		ret.setName(res.getName());
		ret.setDescription(res.getDescription());
		// A null attribute or sub-resource map counts as empty, because the given resource may be
		// any implementation of Resource.
		if (null != res.getAttributes()) {
			for (Attribute attribute : res.getAttributes().values()) {
				// Attributes are passed to the builder as they are. Unlike sub-resources, they are
				// not rebuilt through this factory.
				ret.addAttribute(attribute);
			}
		}
		if (null != res.getSubresources()) {
			for (Resource sub : res.getSubresources().values()) {
				// This recurses once per level of the sub-resource tree. The tree must be finite
				// and free of cycles, or the call never returns.
				ret.addSubResource(createResource(sub));
			}
		}
		// A ResourceBuilder is itself a Resource, so the builder is returned as the copy with no
		// separate build step.
		return ret;
	}
}
