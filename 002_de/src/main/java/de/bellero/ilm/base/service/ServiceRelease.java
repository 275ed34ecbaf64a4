package de.bellero.ilm.base.service;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Version and build date of a service release.
 */
@XmlType(name = "ServiceRelease")
public class ServiceRelease implements Serializable {
	/**
	 * Both fields are required and non-blank. They are filled from a version and build-date pair.
	 */
	private static final long serialVersionUID = 1L;

	/** The version identifier. */
	@NotBlank
	@XmlElement(required = true)
	public String version;

	/** The build date. */
	@NotBlank
	@XmlElement(required = true)
	public String buildDate;
}
