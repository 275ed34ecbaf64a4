/*
 * Models the GlobalSearchAsRecordApis request, which matches GlobalSearch field for field except
 * that a required ruleSet element, placed just before status, takes the place of the tiny flag.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "ticket", "type", "expr", "baseSearchId", "getAll", "ruleSet", "status" })
@XmlRootElement(name = "GlobalSearchAsRecordApis")
public class GlobalSearchAsRecordApis implements Serializable {
	// JAXB writes the byte array as base64. The getter returns the same array reference it stores,
	// not a copy.
	@XmlElement(required = true)
	protected byte[] ticket;
	@XmlElement(required = true)
	protected String type;
	@XmlElement(required = true)
	protected String expr;
	// Left unannotated, baseSearchId and getAll keep their field names as element names and
	// default to 0 and false when missing.
	protected long baseSearchId;
	protected boolean getAll;
	// required = true marks the element as mandatory in the generated schema. JAXB does not
	// enforce it when unmarshalling by default.
	@XmlElement(required = true)
	protected RuleSetBaseType ruleSet;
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

	public RuleSetBaseType getRuleSet() {
		return ruleSet;
	}

	public void setRuleSet(RuleSetBaseType value) {
		this.ruleSet = value;
	}

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType value) {
		this.status = value;
	}
}
