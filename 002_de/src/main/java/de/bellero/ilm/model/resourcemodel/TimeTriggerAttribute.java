/*
 * Attribute subtype that wraps one required TimeTrigger, which may also be a TimedProcessTrigger;
 * @Valid applies that trigger's own constraints as well.
 */
package de.bellero.ilm.model.resourcemodel;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An attribute holding an TimeTrigger.
 */
@XmlType(name = "TimeTriggerAttribute")
public class TimeTriggerAttribute extends Attribute {

	private static final long serialVersionUID = 1L;
	
	@NotNull
	@XmlElement(required = true)
	@Valid
	public TimeTrigger timeTrigger;

}
