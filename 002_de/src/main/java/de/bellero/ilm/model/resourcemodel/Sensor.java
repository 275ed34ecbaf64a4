/*
 * Holds a sensor's connection and typing data: a broker URI and topic, a data type and a format,
 * all four required by validation and XML, plus an optional value and process trigger.
 */
package de.bellero.ilm.model.resourcemodel;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.net.URI;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A sensor for monitoring properties.
 */
@XmlType(name = "Sensor")
public class Sensor implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	@XmlElement(required = true)
	public URI broker;
	@NotBlank
	@XmlElement(required = true)
	public String topic;
	@NotNull
	@XmlElement(required = true)
	public ProcessConstants.AdeptDataType dataType;
	@NotBlank
	@XmlElement(required = true)
	public String format;

	@Valid
	public Value value;
	@Valid
	public ProcessTrigger processTrigger;
}
