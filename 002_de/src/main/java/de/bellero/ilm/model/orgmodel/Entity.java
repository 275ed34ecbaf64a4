/*
 * Serializable, JAXB-bound org-model entity: a required type plus two non-empty maps keyed by
 * attribute name, one with each value rendered as a string and one with each attribute's DataType.
 */
package de.bellero.ilm.model.orgmodel;

import de.bellero.adept2.model.orgmodel.DataType;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Entity")
public class Entity implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlElement(required = true)
	@NotNull
	public EntityType type;

	/**
	 * Values may be null, since orgmodel Transformation.toIlm stores null for null attributes.
	 */
	@NotEmpty
	public Map<@NotBlank String, String> attributes;

	@NotEmpty
	public Map<@NotBlank String, @NotNull DataType> attributeTypes;
}
