package de.bellero.ilm.base.sessionmanagement;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * {@linkplain de.bellero.adept2.base.sessionmanagement.QualifiedAgent}-equivalent.
 */
@XmlType(name = "QualifiedAgent")
public class QualifiedAgent implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The identification number of the agent. */
	@NotNull
	@XmlElement(required = true)
	public Long agentId;

	/** The name of the agent. */
	@NotBlank
	@XmlElement(required = true)
	public String agentName;

	/** The identification number of the current organizational position. */
	@NotNull
	@XmlElement(required = true)
	public Long orgPosId;

	/** The name of the current organizational position. */
	@NotBlank
	@XmlElement(required = true)
	public String orgPosName;

	/** The user session identifier, may be <code>null</code>. */
	public String userSessionId;
}
