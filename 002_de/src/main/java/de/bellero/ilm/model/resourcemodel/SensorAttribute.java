/*
 * Attribute subtype that carries one Sensor; the sensor must be present, and @Valid makes
 * validation descend into the Sensor's own required fields.
 */
package de.bellero.ilm.model.resourcemodel;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A attribute holding (a reference to) a Sensor.
 */
@XmlType(name = "SensorAttribute")
public class SensorAttribute extends Attribute {

	private static final long serialVersionUID = 1L;
	
	@NotNull
	@XmlElement(required = true)
	@Valid
	public Sensor sensor;

}
