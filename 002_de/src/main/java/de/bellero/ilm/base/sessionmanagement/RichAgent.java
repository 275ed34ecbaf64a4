package de.bellero.ilm.base.sessionmanagement;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * {@linkplain de.bellero.adept2.base.sessionmanagement.RichAgent}-equivalent.
 */
@XmlType(name = "RichAgent")
public class RichAgent implements Serializable {
	/**
	 * userReadableName and mailAddress must not be null but may be empty. langTag must be a
	 * language tag that Locale.forLanguageTag accepts and is always non-blank.
	 */
	private static final long serialVersionUID = 1L;

	/** The qualified agent to be enriched. */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public QualifiedAgent agent;

	/** The user's name to be seen by others. */
	@NotNull
	@XmlElement(required = true)
	public String userReadableName;

	/**
	 * The mail address of the user.
	 */
	@NotNull
	@XmlElement(required = true)
	public String mailAddress;

	/**
	 * The language tag that represents the language of the user.
	 */
	@NotBlank
	@XmlElement(required = true)
	public String langTag;

	/**
	 * The map of additional attributes, whose keys must not be blank.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> additionalAttributes;
}
