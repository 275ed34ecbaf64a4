package de.bellero.ilm.model.processmodel;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Referenced processes have {@link ReferencedProcess#templId} and depending on
 * {@link ReferencedProcess#fork} the actual references used ont he underlying db.
 */
@XmlType(name = "ReferencedProcess")
public class ReferencedProcess extends LightWeightProcess {

	/**
	 * templId and fork are both required; fork true always starts a fresh session for the
	 * subprocess.
	 */
	private static final long serialVersionUID = 1L;

	/*
	 * Variables
	 */

	/**
	 * This identifier is the corresponding template identifier of this
	 * referenced process.
	 */
	@NotNull
	@XmlElement(required = true)
	public UUID templId;

	/**
	 * If this value is false, it is checked if there is an agent that is
	 * familiar or performing this subprocess - if yes, this agent is used - in
	 * any case the session refering to this agent will be the root session for
	 * this subprocess; thus the agent has the same level of access as the agent
	 * started the root instance. If the value is true, fork is always performed
	 * in order to start a fresh session (without any relation to the existing
	 * sessions).
	 */
	@NotNull
	@XmlElement(required = true)
	public Boolean fork;

}
