/*
 * Extends an update page with the fields sent only on the first page: worklist id, source and
 * target revision, maximum priority and optional user attributes.
 */
package de.bellero.ilm.model.worklistmodel;

import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InitialIncWorklistUpdateData")
public class InitialIncWorklistUpdateData extends IncWorklistUpdateData {
	private static final long serialVersionUID = 1L;
	@NotNull
	@XmlElement(required = true)
	public UUID worklistId;
	@NotNull
	@XmlElement(required = true)
	@Valid
	public WorklistRevision sourceRevision;
	@NotNull
	@XmlElement(required = true)
	@Positive
	public Long targetRevision;
	@NotNull
	@XmlElement(required = true)
	public Integer maxPriority;
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> userAttributes;

}
