/*
 * Pairs a numeric id with a required className string as the XML type IdClassNamePair, extending
 * RegisteredObjectType.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdClassNamePair", propOrder = { "id", "className" })
public class IdClassNamePairType extends RegisteredObjectType implements Serializable {
	// A primitive, so an id missing from the XML reads as 0 rather than null.
	protected long id;
	@XmlElement(required = true)
	protected String className;

	public long getId() {
		return id;
	}

	public void setId(long value) {
		this.id = value;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String value) {
		this.className = value;
	}
}
