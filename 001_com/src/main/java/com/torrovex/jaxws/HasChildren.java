/*
 * Models the HasChildren request: a ticket, a numeric id, an optional includeClasses list and a
 * status, written by JAXB in that order.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "ticket", "id", "includeClasses", "status" })
@XmlRootElement(name = "HasChildren")
public class HasChildren implements Serializable {
	@XmlElement(required = true)
	protected byte[] ticket;
	// This is an unannotated primitive, so an absent id element unmarshals as 0.
	protected long id;
	// Without @XmlElement this stays optional and maps to an element named includeClasses. It is
	// null unless set, and a null value produces no element.
	protected ArrayOfincludeClassesItemStringType includeClasses;
	@XmlElement(required = true)
	protected StatusType status;

	public byte[] getTicket() {
		return ticket;
	}

	public void setTicket(byte[] value) {
		this.ticket = value;
	}

	public long getId() {
		return id;
	}

	public void setId(long value) {
		this.id = value;
	}

	public ArrayOfincludeClassesItemStringType getIncludeClasses() {
		return includeClasses;
	}

	public void setIncludeClasses(ArrayOfincludeClassesItemStringType value) {
		this.includeClasses = value;
	}

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType value) {
		this.status = value;
	}
}
