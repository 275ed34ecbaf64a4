/*
 * Extends a paged worklist result with the fields sent only on the first page: worklist id, agent
 * and revision, all required, and optional user attributes. Concrete subclasses supply the item
 * list.
 */
package de.bellero.ilm.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InitialIncWorklistData")
@XmlSeeAlso({ InitialIncAdminWorklistData.class, InitialIncClientWorklistData.class })
public abstract class InitialIncWorklistData<T extends WorklistItem> extends IncWorklistData<T> {
	private static final long	serialVersionUID	= 1L;
	@NotNull
	@XmlElement(required = true)
	public UUID	worklistId;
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

}
