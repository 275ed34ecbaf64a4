/*
 * ActivityState subtype that adds the activity it describes as a required reference, checked in
 * depth by @Valid; its subClass becomes "ActivityWithActState" through the inherited initializer.
 */
package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A tuple of an activity and an actState.
 */
@XmlType(name = "ActivityWithActState")
public class ActivityWithActState extends ActivityState {

	private static final long serialVersionUID = 1L;

	@NotNull
	@XmlElement(required = true)
	@Valid
	public EbpInstanceReference activity;
}
