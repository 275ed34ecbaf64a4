/*
 * Completes the inherited activity data with a session identifier and the flags resumed, testMode
 * and viewOnly. Each added field except savepoint is mandatory for validation and XML.
 */
package de.bellero.ilm.model.runtimeenvironment;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Data for processing an activity.
 */
@XmlType(name = "SimpleSessionContext")
public class SimpleSessionContext extends IncompleteSessionContext {

	private static final long serialVersionUID = 1L;

	@NotBlank
	@XmlElement(required = true)
	public String sessionId;
	/** Some data was loaded in this session. */
	@NotNull
	@XmlElement(required = true)
	public Boolean resumed;
	/**
	 * Optional, with no constraint, so null passes validation.
	 */
	public String savepoint;
	@NotNull
	@XmlElement(required = true)
	public Boolean testMode;
	@NotNull
	@XmlElement(required = true)
	public Boolean viewOnly;
}
