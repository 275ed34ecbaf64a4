/*
 * Adds id-generation settings to FieldDefinitionType as the XML type IdGenerator. Its six optional
 * fields are bound directly by JAXB in propOrder sequence.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdGenerator", propOrder = { "idPattern", "startNumber", "year", "isYearPattern",
		"correspondingDateSource", "useNumbering" })
public class IdGeneratorType extends FieldDefinitionType implements Serializable {
	// None of these fields carries @XmlElement, so each maps to an element named exactly like the
	// field. All of them use object types that stay null when the element is absent.
	protected String idPattern;
	protected String startNumber;
	protected Long year;
	// The field's own "is" prefix yields the getter name isIsYearPattern and the element name
	// isYearPattern.
	protected Boolean isYearPattern;
	protected String correspondingDateSource;
	protected String useNumbering;

	public String getIdPattern() {
		return idPattern;
	}

	public void setIdPattern(String value) {
		this.idPattern = value;
	}

	public String getStartNumber() {
		return startNumber;
	}

	public void setStartNumber(String value) {
		this.startNumber = value;
	}

	public Long getYear() {
		return year;
	}

	public void setYear(Long value) {
		this.year = value;
	}

	public Boolean isIsYearPattern() {
		return isYearPattern;
	}

	public void setIsYearPattern(Boolean value) {
		this.isYearPattern = value;
	}

	public String getCorrespondingDateSource() {
		return correspondingDateSource;
	}

	public void setCorrespondingDateSource(String value) {
		this.correspondingDateSource = value;
	}

	public String getUseNumbering() {
		return useNumbering;
	}

	public void setUseNumbering(String value) {
		this.useNumbering = value;
	}
}
