/*
 * Wraps the reply to GlobalSearchAsRecordApis: a repeated GlobalSearchAsRecordApisResult element,
 * one per RecordApiType, followed by a status.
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
@XmlType(name = "", propOrder = { "globalSearchAsRecordApisResult", "status" })
@XmlRootElement(name = "GlobalSearchAsRecordApisResponse")
public class GlobalSearchAsRecordApisResponse implements Serializable {
	@XmlElement(name = "GlobalSearchAsRecordApisResult", required = true)
	protected List<RecordApiType> globalSearchAsRecordApisResult;
	@XmlElement(required = true)
	protected StatusType status;

	// Creates the list on first call, so it never returns null. There is no setter, so callers
	// fill the result by adding to the returned live list. An empty list produces no result
	// elements.
	public List<RecordApiType> getGlobalSearchAsRecordApisResult() {
		if (globalSearchAsRecordApisResult == null) {
			globalSearchAsRecordApisResult = new ArrayList<>();
		}
		return this.globalSearchAsRecordApisResult;
	}

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType value) {
		this.status = value;
	}
}
