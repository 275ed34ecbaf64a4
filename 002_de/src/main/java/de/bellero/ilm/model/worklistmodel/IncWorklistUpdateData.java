/*
 * A serializable page of worklist item updates for a paging session. The subclass name in subClass
 * lets Jackson restore the right concrete type.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "IncWorklistUpdateData")
@XmlSeeAlso({ InitialIncWorklistUpdateData.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(value = InitialIncWorklistUpdateData.class) })
public class IncWorklistUpdateData implements Serializable {
	private static final long serialVersionUID = 1L;
	@NotBlank
	@XmlElement(required = true)
	public String subClass = this.getClass().getSimpleName();
	// Filled only while the session stays open; a dropped result leaves it unset.
	public UUID incUpdId;
	@NotNull
	@XmlElement(required = true)
	public Long remAliveTime;
	// Together with remAliveTime 0, true tells the client that the update id is no longer usable.
	@NotNull
	@XmlElement(required = true)
	public Boolean dropped;
	public List<@Valid ClientWorklistItemUpdate> itemUpdates;

}
