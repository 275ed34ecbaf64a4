/*
 * Attribute subtype holding one required Value; @Valid cascades, so the Value's mandatory type is
 * checked too.
 */
package de.bellero.ilm.model.resourcemodel;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A attribute holding (a reference to) a Value.
 */
@XmlType(name = "ValueAttribute")
public class ValueAttribute extends Attribute {

	private static final long serialVersionUID = 1L;
	
	@NotNull
	@XmlElement(required = true)
	@Valid
	public Value value;

}
