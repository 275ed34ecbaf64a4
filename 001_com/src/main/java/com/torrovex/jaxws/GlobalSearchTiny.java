/*
 * Represents the GlobalSearchTiny request. It has the same ticket, type, expr, baseSearchId and
 * getAll fields as GlobalSearch, but no tiny flag and no rule set. JAXB reads and writes the
 * fields directly in propOrder order.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "ticket", "type", "expr", "baseSearchId", "getAll", "status" })
@XmlRootElement(name = "GlobalSearchTiny")
public class GlobalSearchTiny implements Serializable {
	// The ticket array is stored and returned by reference, and it marshals as base64 text.
	@XmlElement(required = true)
	protected byte[] ticket;
	@XmlElement(required = true)
	protected String type;
	@XmlElement(required = true)
	protected String expr;
	// Unannotated primitives map to elements of the same name. A missing baseSearchId reads as 0
	// and a missing getAll as false, which cannot be told apart from those values sent explicitly.
	protected long baseSearchId;
	protected boolean getAll;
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

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType value) {
		this.status = value;
	}
}
