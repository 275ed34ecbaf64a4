/*
 * Holds the XML reply element GetUsersResponse. JAXB binds the fields directly through field
 * access, so the getters and setters serve only Java callers.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getUsersResult", "status" })
@XmlRootElement(name = "GetUsersResponse")
public class GetUsersResponse implements Serializable {
	// This field is serialized first, as element GetUsersResult, because propOrder lists it before
	// status. If the field is renamed, the propOrder entry must change with it.
	@XmlElement(name = "GetUsersResult", required = true)
	protected ArrayOfUserDefType getUsersResult;
	@XmlElement(required = true)
	protected StatusType status;

	public ArrayOfUserDefType getGetUsersResult() {
		return getUsersResult;
	}

	public void setGetUsersResult(ArrayOfUserDefType value) {
		this.getUsersResult = value;
	}

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType value) {
		this.status = value;
	}
}
