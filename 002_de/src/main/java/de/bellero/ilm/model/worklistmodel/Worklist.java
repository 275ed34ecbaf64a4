/*
 * Base type for serializable worklists with typed items. It holds the required id, agent and
 * revision and optional user attributes. Subclasses say where the items are kept through the
 * abstract accessors. Jackson uses the subClass property to pick AdminWorklist, ClientWorklist or
 * PlainWorklist on reading.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Worklist")
@XmlSeeAlso({ AdminWorklist.class, ClientWorklist.class, PlainWorklist.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(value = AdminWorklist.class), @JsonSubTypes.Type(value = ClientWorklist.class),
		@JsonSubTypes.Type(value = PlainWorklist.class) })
public abstract class Worklist<T extends WorklistItem> implements Serializable {
	private static final long serialVersionUID = 1L;
	@NotBlank
	@XmlElement(required = true)
	public String subClass = this.getClass().getSimpleName();
	@NotNull
	@XmlElement(required = true)
	public UUID id;
	@NotNull
	@XmlElement(required = true)
	@Valid
	public QualifiedAgent agent;
	@NotNull
	@XmlElement(required = true)
	@Valid
	public WorklistRevision revision;
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> userAttributes;

	// The following property is ignored during marshalling
	@XmlTransient
	@JsonIgnore
	public abstract List<@Valid T> getItemsFlatAbstract();

	// Hidden from both XML and JSON, like the getter, so the items are written only through each
	// subclass's own field.
	@XmlTransient
	@JsonIgnore
	public abstract void setItemsFlatAbstract(List<@Valid T> itemsFlatAbstract);
}
