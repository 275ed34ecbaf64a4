package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.Attribute;
import de.bellero.adept2.model.resourcemodel.Poi;
import de.bellero.adept2.model.resourcemodel.ProcessStartRef;
import de.bellero.adept2.model.resourcemodel.Sensor;
import de.bellero.adept2.model.resourcemodel.TimeTrigger;
import de.bellero.adept2.model.resourcemodel.Value;

/**
 * Builds an attribute of the kind given when the builder was created; only the setter of that kind is relevant.
 *
 * @param <T> the kind of attribute built
 */
public interface AttributeBuilder<T extends Attribute> {
	/**
	 * @param name the name of the attribute
	 * @return this builder
	 */
	AttributeBuilder<T> setName(String name);

	/**
	 * @param description the description of the attribute
	 * @return this builder
	 */
	AttributeBuilder<T> setDescription(String description);

	/**
	 * @param value the value of a value attribute
	 * @return this builder
	 */
	AttributeBuilder<T> setValue(Value value);

	/**
	 * @param poi the point of interest of a POI attribute
	 * @return this builder
	 */
	AttributeBuilder<T> setPoi(Poi poi);

	/**
	 * @param sensor the sensor of a sensor attribute
	 * @return this builder
	 */
	AttributeBuilder<T> setSensor(Sensor sensor);

	/**
	 * @param timeTrigger the time trigger of a time trigger attribute
	 * @return this builder
	 */
	AttributeBuilder<T> setTimeTrigger(TimeTrigger timeTrigger);

	/**
	 * @param resourceRef the ID of the resource referred to by a resource reference attribute
	 * @return this builder
	 */
	AttributeBuilder<T> setResourceRef(String resourceRef);

	/**
	 * @param processStartRef the process start reference of a process start reference attribute
	 * @return this builder
	 */
	AttributeBuilder<T> setProcessStartRef(ProcessStartRef processStartRef);

	/**
	 * @return the attribute
	 */
	T build();
}
