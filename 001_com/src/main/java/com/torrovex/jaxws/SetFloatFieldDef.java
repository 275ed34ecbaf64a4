/*
 * JAXB request element that defines or updates a floating-point field on a class. The ticket and
 * the class and field names identify the target, followed by flags for requiredness, uniqueness,
 * multiple values, visibility and indexing, layout values for a form grid, colour and CSS strings,
 * and numeric settings for the default, the bounds and the scale. Marshalling follows the
 * propOrder list element by element and reads the fields directly, so the accessors are plain
 * pass-throughs for Java callers with no checks or conversions.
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
 * This list fixes the wire order of all 31 elements. A new field must be added here at its
 * matching schema position, because a bound field missing from propOrder makes JAXB fail when the
 * context is created.
 */
@XmlRootElement(name = "SetFloatFieldDef")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "className",
    "fieldName",
    "isRequired",
    "isUnique",
    "isMultivalue",
    "multiValueLines",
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
    "defaultValue",
    "minVal",
    "maxVal",
    "scale",
    "includeInEquals"
})
public class SetFloatFieldDef implements Serializable {

    // It is sent as base64Binary, and the getter hands back this array itself, so changing it
    // afterwards changes the request.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected String fieldName;
    // The primitive flags carry no annotation yet are still bound under FIELD access, and each one
    // defaults to false when its element is absent.
    protected boolean isRequired;
    protected boolean isUnique;
    protected boolean isMultivalue;
    // This is a primitive long, so it cannot be omitted on marshalling: a value that was never set
    // goes out as 0.
    protected long multiValueLines;
    protected boolean hidden;
    protected boolean indexed;
    protected boolean indexedBMI;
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
    // The three layout counts are primitive longs as well, so each one is always written, with 0
    // when it was never set.
    protected long position;
    protected long emptyColumnsBefore;
    protected long spanOver;
    @XmlElement(required = true)
    protected String labelPosition;
    // BigDecimal maps to xs:decimal, keeping the exact digits of a size such as 12.5 rather than a
    // binary approximation.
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
    // This is a wrapper type with nillable=true, so leaving it null marshals an element with
    // xsi:nil set to true instead of dropping it. A null default and 0.0 therefore stay distinct
    // on the wire.
    @XmlElement(required = true, type = Double.class, nillable = true)
    protected Double defaultValue;
    // Nil is handled the same way as for defaultValue. The bounds are not compared here, so a
    // minVal greater than maxVal passes through unchanged.
    @XmlElement(required = true, type = Double.class, nillable = true)
    protected Double minVal;
    @XmlElement(required = true, type = Double.class, nillable = true)
    protected Double maxVal;
    // It is a Long rather than a primitive so that a null scale can travel as a nil element.
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long scale;
    // It is last in propOrder, so it forms the final element of the request.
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

    // The getter name keeps the is prefix of the field, and JAXB ignores it because it binds
    // fields, not properties.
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

    public boolean isIsMultivalue() {
        return isMultivalue;
    }

    public void setIsMultivalue(boolean value) {
        this.isMultivalue = value;
    }

    public long getMultiValueLines() {
        return multiValueLines;
    }

    public void setMultiValueLines(long value) {
        this.multiValueLines = value;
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

    // This may return null when the request carried a nil default, and unboxing it into a double
    // would then throw a NullPointerException.
    public Double getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Double value) {
        this.defaultValue = value;
    }

    public Double getMinVal() {
        return minVal;
    }

    public void setMinVal(Double value) {
        this.minVal = value;
    }

    public Double getMaxVal() {
        return maxVal;
    }

    public void setMaxVal(Double value) {
        this.maxVal = value;
    }

    // This is null when the scale was sent as nil, so check it before unboxing.
    public Long getScale() {
        return scale;
    }

    public void setScale(Long value) {
        this.scale = value;
    }

    public boolean isIncludeInEquals() {
        return includeInEquals;
    }

    public void setIncludeInEquals(boolean value) {
        this.includeInEquals = value;
    }
}
