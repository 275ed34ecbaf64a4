/*
 * Wraps the HasChildren reply: a nillable Boolean result plus a status.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "hasChildrenResult", "status" })
@XmlRootElement(name = "HasChildrenResponse")
public class HasChildrenResponse implements Serializable {
	// Because the element is nillable, a null result is written as an empty element with xsi:nil
	// rather than omitted. Reading such an element back yields null.
	@XmlElement(name = "HasChildrenResult", required = true, type = Boolean.class, nillable = true)
	protected Boolean hasChildrenResult;
	@XmlElement(required = true)
	protected StatusType status;

	// Returns the wrapper, so check for null before using the result as a boolean.
	public Boolean isHasChildrenResult() {
		return hasChildrenResult;
	}

	public void setHasChildrenResult(Boolean value) {
		this.hasChildrenResult = value;
	}

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType value) {
		this.status = value;
	}
}
