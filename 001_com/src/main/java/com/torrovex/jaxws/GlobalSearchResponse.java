/*
 * Pairs a single GlobalSearchResult of type GlobalSearchType with a status in the
 * GlobalSearchResponse reply, bound field by field through JAXB.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "globalSearchResult", "status" })
@XmlRootElement(name = "GlobalSearchResponse")
public class GlobalSearchResponse implements Serializable {
	// The element name is capitalised while the Java field is not. propOrder refers to the field
	// name, so both must change together if the field is renamed.
	@XmlElement(name = "GlobalSearchResult", required = true)
	protected GlobalSearchType globalSearchResult;
	@XmlElement(required = true)
	protected StatusType status;

	public GlobalSearchType getGlobalSearchResult() {
		return globalSearchResult;
	}

	public void setGlobalSearchResult(GlobalSearchType value) {
		this.globalSearchResult = value;
	}

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType value) {
		this.status = value;
	}
}
