/*
 * Models the HasChildrenWithMD5Hash request, carrying a ticket, a numeric id, a required md5Hash
 * string and a status, all bound field by field through JAXB.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "ticket", "id", "md5Hash", "status" })
@XmlRootElement(name = "HasChildrenWithMD5Hash")
public class HasChildrenWithMD5Hash implements Serializable {
	@XmlElement(required = true)
	protected byte[] ticket;
	protected long id;
	@XmlElement(required = true)
	protected String md5Hash;
	// Unlike the status in HasChildren, this field has no @XmlElement. The element is therefore
	// optional in the generated schema, though still named status.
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

	public String getMd5Hash() {
		return md5Hash;
	}

	public void setMd5Hash(String value) {
		this.md5Hash = value;
	}

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType value) {
		this.status = value;
	}
}
