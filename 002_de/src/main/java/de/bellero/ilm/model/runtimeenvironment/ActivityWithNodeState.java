/*
 * Pairs an activity reference with its node state and is the element type of both Ns iterator
 * classes. Both fields are required, and @Valid also checks the reference's own constraints;
 * unlike ActivityWithActState it has no subClass discriminator.
 */
package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A tuple of an activity and its nodeState.
 */
@XmlType(name = "ActivityWithNodeState")
public class ActivityWithNodeState implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	@XmlElement(required = true)
	@Valid
	public EbpInstanceReference activity;

	@NotNull
	@XmlElement(required = true)
	public ProcessConstants.NodeState state;
}
