/*
 * Carries the GlobalSearch request: a ticket, a type string, an expression string, a base search
 * id, two flags and a status. JAXB marshals these straight from the fields in propOrder sequence.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "ticket", "type", "expr", "baseSearchId", "getAll", "tiny", "status" })
@XmlRootElement(name = "GlobalSearch")
public class GlobalSearch implements Serializable {
	// As a byte array, the ticket maps to base64 text in the XML. The getter hands back the stored
	// array itself, so changes the caller makes to it show in this object.
	@XmlElement(required = true)
	protected byte[] ticket;
	@XmlElement(required = true)
	protected String type;
	@XmlElement(required = true)
	protected String expr;
	// This primitive has no annotation, so it maps to an element named baseSearchId and reads as 0
	// when the element is absent. The two flags likewise fall back to false.
	protected long baseSearchId;
	protected boolean getAll;
	protected boolean tiny;
	@XmlElement(required = true)
	protected StatusType status;

	public byte[] getTicket() {
		return ticket;
	}

	public void setTicket(byte[] value) {
		this.ticket = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getExpr() {
		return expr;
	}

	public void setExpr(String value) {
		this.expr = value;
	}

	public long getBaseSearchId() {
		return baseSearchId;
	}

	public void setBaseSearchId(long value) {
		this.baseSearchId = value;
	}

	public boolean isGetAll() {
		return getAll;
	}

	public void setGetAll(boolean value) {
		this.getAll = value;
	}

	public boolean isTiny() {
		return tiny;
	}

	public void setTiny(boolean value) {
		this.tiny = value;
	}

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType value) {
		this.status = value;
	}
}
