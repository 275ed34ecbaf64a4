/*
 * One delegation step: the required delegating agent, a non-empty list of recipient agents and an
 * optional comment, with every agent validated in depth.
 */
package de.bellero.ilm.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Delegation")
public class Delegation
		implements
		Serializable {
	private static final long			serialVersionUID	= 1L;
	
	@NotNull
	@XmlElement(
		required = true)
	@Valid
	public QualifiedAgent				delegator;
	
	/**
	 * Both a null list and an empty list fail validation, and each recipient is checked as well.
	 */
	@NotEmpty
	@XmlElement(
		required = true)
	public List<@Valid QualifiedAgent>	recipients;
	
	public String						comment;
}
