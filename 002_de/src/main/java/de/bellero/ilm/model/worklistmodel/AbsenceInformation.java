/*
 * Serializable record of one absence: the absent agent, a fromDate and a toDate held as Long
 * values, all three required, and an optional substitution rule text.
 */
package de.bellero.ilm.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AbsenceInformation")
public class AbsenceInformation
		implements
		Serializable {
	private static final long	serialVersionUID	= 1L;
	
	@NotNull
	@XmlElement(
		required = true)
	public Long					fromDate;
	
	@NotNull
	@XmlElement(
		required = true)
	public Long					toDate;
	
	@NotNull
	@XmlElement(
		required = true)
	@Valid
	public QualifiedAgent		absentee;
	
	public String				substitutionRule;
}
