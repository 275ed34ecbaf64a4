/*
 * JAXB request element that defines an ID-generating field on a class. The ticket and the class
 * and field names identify the field, followed by flags for requiredness, uniqueness, visibility
 * and indexing, form layout values, colour and CSS strings, and the generator settings
 * startNumber, idPattern and correspondingDateSource. Unlike SetFloatFieldDef it has no
 * multi-value or numeric range elements. Elements are marshalled in propOrder sequence straight
 * from the fields, and the accessors only store and return values.
 */
package com.torrovex.jaxws;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * These 28 names fix the wire order. They must match the field names exactly, and every bound
 * field has to appear once, or JAXB rejects the class when it builds its context.
 */
@XmlRootElement(name = "SetIDGeneratorFieldDef")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "className",
    "fieldName",
    "isRequired",
    "isUnique",
    "hidden",
    "indexed",
    "indexedBMI",
    "propertyWalkerSource",
    "linguisticSource",
    "linguisticFunction",
    "description",
    "newRow",
    "disableFieldHint",
    "position",
    "emptyColumnsBefore",
    "spanOver",
    "labelPosition",
    "labelSize",
    "elementSize",
    "backgroundColor",
    "labelColor",
    "fontColor",
    "fieldCSS",
    "startNumber",
    "idPattern",
    "correspondingDateSource",
    "includeInEquals"
})
public class SetIDGeneratorFieldDef implements Serializable {

    // The ticket is encoded as base64Binary, and the accessors store and return the same array
    // without copying.
    @XmlElement(required = true)
    protected byte[] ticket;
    // className and fieldName together select the target. Both are plain strings, and nothing here
    // checks for blank values.
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected String fieldName;
    // The unannotated primitive flags are bound anyway, and any flag absent from incoming XML
    // keeps its default of false.
    protected boolean isRequired;
    protected boolean isUnique;
    protected boolean hidden;
    protected boolean indexed;
    protected boolean indexedBMI;
    // Strings marked required become minOccurs=1 in a generated schema, but nothing in this class
    // stops them from being null.
    @XmlElement(required = true)
    protected String propertyWalkerSource;
    @XmlElement(required = true)
    protected String linguisticSource;
    @XmlElement(required = true)
    protected String linguisticFunction;
    @XmlElement(required = true)
    protected String description;
    protected boolean newRow;
    protected boolean disableFieldHint;
    // The layout counts are primitive longs and are always marshalled, so a count that was never
    // set goes out as 0.
    protected long position;
    protected long emptyColumnsBefore;
    protected long spanOver;
    @XmlElement(required = true)
    protected String labelPosition;
    // BigDecimal maps to xs:decimal and keeps the exact digits, so for example 0.75 stays 0.75.
    @XmlElement(required = true)
    protected BigDecimal labelSize;
    @XmlElement(required = true)
    protected BigDecimal elementSize;
    @XmlElement(required = true)
    protected String backgroundColor;
    @XmlElement(required = true)
    protected String labelColor;
    @XmlElement(required = true)
    protected String fontColor;
    @XmlElement(required = true)
    protected String fieldCSS;
    // Unlike the strings around it, startNumber is a primitive long and cannot be null. An unset
    // value is sent as 0, and no range check is applied here.
    protected long startNumber;
    // The pattern is kept as a plain string, and this class does not parse or validate it.
    @XmlElement(required = true)
    protected String idPattern;
    @XmlElement(required = true)
    protected String correspondingDateSource;
    // It is the final element of the request according to propOrder.
    protected boolean includeInEquals;

    public byte[] getTicket() {
        return ticket;
    }

    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String value) {
        this.className = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String value) {
        this.fieldName = value;
    }

    // The getter is named after the is-prefixed field, and JAXB does not use it since it binds
    // fields directly.
    public boolean isIsRequired() {
        return isRequired;
    }

    public void setIsRequired(boolean value) {
        this.isRequired = value;
    }

    public boolean isIsUnique() {
        return isUnique;
    }

    public void setIsUnique(boolean value) {
        this.isUnique = value;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean value) {
        this.hidden = value;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public void setIndexed(boolean value) {
        this.indexed = value;
    }

    public boolean isIndexedBMI() {
        return indexedBMI;
    }

    public void setIndexedBMI(boolean value) {
        this.indexedBMI = value;
    }

    public String getPropertyWalkerSource() {
        return propertyWalkerSource;
    }

    public void setPropertyWalkerSource(String value) {
        this.propertyWalkerSource = value;
    }

    public String getLinguisticSource() {
        return linguisticSource;
    }

    public void setLinguisticSource(String value) {
        this.linguisticSource = value;
    }

    public String getLinguisticFunction() {
        return linguisticFunction;
    }

    public void setLinguisticFunction(String value) {
        this.linguisticFunction = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public boolean isNewRow() {
        return newRow;
    }

    public void setNewRow(boolean value) {
        this.newRow = value;
    }

    public boolean isDisableFieldHint() {
        return disableFieldHint;
    }

    public void setDisableFieldHint(boolean value) {
        this.disableFieldHint = value;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long value) {
        this.position = value;
    }

    public long getEmptyColumnsBefore() {
        return emptyColumnsBefore;
    }

    public void setEmptyColumnsBefore(long value) {
        this.emptyColumnsBefore = value;
    }

    public long getSpanOver() {
        return spanOver;
    }

    public void setSpanOver(long value) {
        this.spanOver = value;
    }

    public String getLabelPosition() {
        return labelPosition;
    }

    public void setLabelPosition(String value) {
        this.labelPosition = value;
    }

    public BigDecimal getLabelSize() {
        return labelSize;
    }

    public void setLabelSize(BigDecimal value) {
        this.labelSize = value;
    }

    public BigDecimal getElementSize() {
        return elementSize;
    }

    public void setElementSize(BigDecimal value) {
        this.elementSize = value;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String value) {
        this.backgroundColor = value;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(String value) {
        this.labelColor = value;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String value) {
        this.fontColor = value;
    }

    public String getFieldCSS() {
        return fieldCSS;
    }

    public void setFieldCSS(String value) {
        this.fieldCSS = value;
    }

    // This returns 0 both when the request carried 0 and when the element was absent, because the
    // primitive cannot record absence.
    public long getStartNumber() {
        return startNumber;
    }

    public void setStartNumber(long value) {
        this.startNumber = value;
    }

    public String getIdPattern() {
        return idPattern;
    }

    public void setIdPattern(String value) {
        this.idPattern = value;
    }

    // This may be null if the element was absent on unmarshal, and no default is substituted.
    public String getCorrespondingDateSource() {
        return correspondingDateSource;
    }

    public void setCorrespondingDateSource(String value) {
        this.correspondingDateSource = value;
    }

    public boolean isIncludeInEquals() {
        return includeInEquals;
    }

    public void setIncludeInEquals(boolean value) {
        this.includeInEquals = value;
    }
}
