/*
 * Holds the GlobalSearchTinyResponse reply: a list of long values, each written as its own
 * GlobalSearchTinyResult element, and a status.
 */
package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "globalSearchTinyResult", "status" })
@XmlRootElement(name = "GlobalSearchTinyResponse")
public class GlobalSearchTinyResponse implements Serializable {
	// This element is not marked required, so the list may be empty. type = Long.class pins the
	// element type for the boxed values.
	@XmlElement(name = "GlobalSearchTinyResult", type = Long.class)
	protected List<Long> globalSearchTinyResult;
	@XmlElement(required = true)
	protected StatusType status;

	// Creates the list lazily so callers never see null. Since no setter exists, results are added
	// through the returned live list.
	public List<Long> getGlobalSearchTinyResult() {
		if (globalSearchTinyResult == null) {
			globalSearchTinyResult = new ArrayList<>();
		}
		return this.globalSearchTinyResult;
	}

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType value) {
		this.status = value;
	}
}
