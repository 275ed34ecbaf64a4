/*
 * Holds the HasSystemAccess reply: a primitive boolean result and a status.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "hasSystemAccessResult", "status" })
@XmlRootElement(name = "HasSystemAccessResponse")
public class HasSystemAccessResponse implements Serializable {
	// As a primitive, the result can never be null: a missing HasSystemAccessResult element reads
	// as false. This differs from the nillable Boolean results of the HasChildren replies.
	@XmlElement(name = "HasSystemAccessResult")
	protected boolean hasSystemAccessResult;
	@XmlElement(required = true)
	protected StatusType status;

	public boolean isHasSystemAccessResult() {
		return hasSystemAccessResult;
	}

	public void setHasSystemAccessResult(boolean value) {
		this.hasSystemAccessResult = value;
	}

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType value) {
		this.status = value;
	}
}
