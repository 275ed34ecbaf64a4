/*
 * Describes an icon entry extending RegisteredObjectType, with an optional Url, raw icon bytes, a
 * PartIdentification string and a mainIcon flag.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IconInfo", propOrder = { "url", "icon", "partIdentification", "mainIcon" })
public class IconInfoType extends RegisteredObjectType implements Serializable {
	@XmlElement(name = "Url")
	protected String url;
	// The icon bytes travel as base64 text, and the getter returns the stored array, not a copy.
	@XmlElement(name = "Icon")
	protected byte[] icon;
	@XmlElement(name = "PartIdentification")
	protected String partIdentification;
	// Left unannotated, this primitive maps to a lowercase mainIcon element, unlike its
	// capitalised siblings. It reads as false when absent.
	protected boolean mainIcon;

	public String getUrl() {
		return url;
	}

	public void setUrl(String value) {
		this.url = value;
	}

	public byte[] getIcon() {
		return icon;
	}

	public void setIcon(byte[] value) {
		this.icon = value;
	}

	public String getPartIdentification() {
		return partIdentification;
	}

	public void setPartIdentification(String value) {
		this.partIdentification = value;
	}

	public boolean isMainIcon() {
		return mainIcon;
	}

	public void setMainIcon(boolean value) {
		this.mainIcon = value;
	}
}
