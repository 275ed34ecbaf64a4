/*
 * Returns the HasChildrenWithMD5Hash reply as a nillable Boolean result followed by a status.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "hasChildrenWithMD5HashResult", "status" })
@XmlRootElement(name = "HasChildrenWithMD5HashResponse")
public class HasChildrenWithMD5HashResponse implements Serializable {
	// Nillable, so a null result marshals as an xsi:nil element and unmarshals back to null.
	// Callers of the is-getter must check for null before unboxing.
	@XmlElement(name = "HasChildrenWithMD5HashResult", required = true, type = Boolean.class, nillable = true)
	protected Boolean hasChildrenWithMD5HashResult;
	// Carries no @XmlElement, which leaves the status element optional in the schema.
	protected StatusType status;

	public Boolean isHasChildrenWithMD5HashResult() {
		return hasChildrenWithMD5HashResult;
	}

	public void setHasChildrenWithMD5HashResult(Boolean value) {
		this.hasChildrenWithMD5HashResult = value;
	}

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType value) {
		this.status = value;
	}
}
