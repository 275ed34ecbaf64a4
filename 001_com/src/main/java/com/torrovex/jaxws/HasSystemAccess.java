/*
 * Models the HasSystemAccess request, which sends only a ticket and a status. Both are marked
 * required and written in that order.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "ticket", "status" })
@XmlRootElement(name = "HasSystemAccess")
public class HasSystemAccess implements Serializable {
	// Marshalled as base64 text. The setter stores the caller's array as given, so later changes
	// to that array show here.
	@XmlElement(required = true)
	protected byte[] ticket;
	@XmlElement(required = true)
	protected StatusType status;

	public byte[] getTicket() {
		return ticket;
	}

	public void setTicket(byte[] value) {
		this.ticket = value;
	}

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType value) {
		this.status = value;
	}
}
