/*
 * ActivityReference subtype that points to a group by a required UUID and name, with an optional
 * execution context string; its subClass value is "GroupReference".
 */
package de.bellero.ilm.model.worklistmodel;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GroupReference")
public class GroupReference
		extends ActivityReference {
	private static final long	serialVersionUID	= 1L;
	
	@NotNull
	@XmlElement(
		required = true)
	public UUID					groupId;
	
	@NotNull
	@XmlElement(
		required = true)
	public String				groupName;
	
	public String				groupExecutionContext;
}
