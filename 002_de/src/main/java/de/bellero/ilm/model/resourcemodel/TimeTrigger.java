package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.time.ZonedDateTime;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A date or period (relative to the previous start).
 * <br>
 * For periods the date denotes the start of the first period.
 */
@XmlType(name = "TimeTrigger")
@XmlSeeAlso({TimedProcessTrigger.class})
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(TimedProcessTrigger.class) })
public class TimeTrigger implements Serializable {

	private static final long serialVersionUID = 1L;

	// Defaults to the simple class name, so the JSON type id matches the registered subtype name,
	// for example "TimedProcessTrigger".
	@NotBlank
	@XmlElement(required = true)
	public String subClass = getClass().getSimpleName();

	// Start of the first period, or the single trigger time when period is null.
	@NotNull
	@XmlElement(required = true)
	public ZonedDateTime date;
	/** The time between the previous and the next start. */
	public String period;
	/** Use the previous start or stop as a reference for the period? */
	@NotNull
	@XmlElement(required = true)
	public Boolean relToPrevStart;
}
