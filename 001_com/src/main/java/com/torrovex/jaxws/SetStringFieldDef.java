package com.torrovex.jaxws;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="ticket"/>
 *         &lt;element name="className" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="fieldName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="isRequired" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="isUnique" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="isMultivalue" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="multiValueLines" type="{http://www.w3.org/2001/XMLSchema}unsignedInt"/>
 *         &lt;element name="hidden" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="index" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="indexedBMI" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="propertyWalkerSource" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="linguisticSource" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="linguisticFunction" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="newRow" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="disableFieldHint" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="position" type="{http://www.w3.org/2001/XMLSchema}unsignedInt"/>
 *         &lt;element name="emptyColumnsBefore" type="{http://www.w3.org/2001/XMLSchema}unsignedInt"/>
 *         &lt;element name="spanOver" type="{http://www.w3.org/2001/XMLSchema}unsignedInt"/>
 *         &lt;element name="labelPosition" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="labelSize" type="{http://www.w3.org/2001/XMLSchema}decimal"/>
 *         &lt;element name="elementSize" type="{http://www.w3.org/2001/XMLSchema}decimal"/>
 *         &lt;element name="backgroundColor" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="labelColor" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="fontColor" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="fieldCSS" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="defaultValue" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="pattern" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="minLen" type="{http://www.w3.org/2001/XMLSchema}long" nillable="true"/>
 *         &lt;element name="maxLen" type="{http://www.w3.org/2001/XMLSchema}long" nillable="true"/>
 *         &lt;element name="fieldSize" type="{http://www.w3.org/2001/XMLSchema}unsignedInt"/>
 *         &lt;element name="indexType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="includeInEquals" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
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
        "index",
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
        "pattern",
        "minLen",
        "maxLen",
        "fieldSize",
        "indexType",
        "includeInEquals"
})
@XmlRootElement(name = "SetStringFieldDef")
public class SetStringFieldDef implements Serializable {
    // The ticket is mapped as a byte array, so JAXB exchanges it as base64 text in the XML. The
    // getter and setter hand over the array itself, with no copy made.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Required only means the element is always written out. A null here is still possible in
    // Java, and JAXB then omits the element on output.
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected String fieldName;
    // Primitive booleans always marshal, and they default to false when the element is absent on
    // input, so "not sent" cannot be told apart from false.
    protected boolean isRequired;
    protected boolean isUnique;
    protected boolean isMultivalue;
    // The schema declares unsignedInt, but the field is held as a long so the full 0 to 4294967295
    // range fits. Negative values set from Java still get marshalled as they are.
    protected long multiValueLines;
    protected boolean hidden;
    // In this class the flag is named index. In SetTimeFieldDef it is named indexed. The element
    // names follow the field names, so they are not interchangeable.
    protected boolean index;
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
    // Position, emptyColumnsBefore and spanOver are unsignedInt in the schema, held as long. Each
    // one is 0 when the element is missing.
    protected long position;
    protected long emptyColumnsBefore;
    protected long spanOver;
    @XmlElement(required = true)
    protected String labelPosition;
    // Label and element sizes are decimals, so they keep exact scale: 1.50 stays 1.50 rather than
    // turning into a binary floating-point value.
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
    @XmlElement(required = true)
    protected String defaultValue;
    @XmlElement(required = true)
    protected String pattern;
    // The element is required but nillable. A null Long is therefore written as an element with
    // xsi:nil="true" rather than being left out. This is how "no minimum" gets sent.
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long minLen;
    // This follows the same nil rule as minLen. Nothing here checks that minLen is less than or
    // equal to maxLen.
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long maxLen;
    // The field is unsignedInt, held as a long, and it defaults to 0 if absent.
    protected long fieldSize;
    @XmlElement(required = true)
    protected String indexType;
    // This is the last element in propOrder. JAXB writes the elements in the order listed there,
    // so adding or reordering fields must keep propOrder in step with the schema sequence.
    protected boolean includeInEquals;

    /**
     * Gets the value of the ticket property.
     *
     * @return possible object is
     * byte[]
     */
    public byte[] getTicket() {
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     *
     * @param value allowed object is
     *              byte[]
     */
    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    /**
     * Gets the value of the className property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getClassName() {
        return className;
    }

    /**
     * Sets the value of the className property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setClassName(String value) {
        this.className = value;
    }

    /**
     * Gets the value of the fieldName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Sets the value of the fieldName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFieldName(String value) {
        this.fieldName = value;
    }

    /**
     * Gets the value of the isRequired property.
     */
    public boolean isIsRequired() {
        return isRequired;
    }

    /**
     * Sets the value of the isRequired property.
     */
    public void setIsRequired(boolean value) {
        this.isRequired = value;
    }

    /**
     * Gets the value of the isUnique property.
     */
    public boolean isIsUnique() {
        return isUnique;
    }

    /**
     * Sets the value of the isUnique property.
     */
    public void setIsUnique(boolean value) {
        this.isUnique = value;
    }

    /**
     * Gets the value of the isMultivalue property.
     */
    public boolean isIsMultivalue() {
        return isMultivalue;
    }

    /**
     * Sets the value of the isMultivalue property.
     */
    public void setIsMultivalue(boolean value) {
        this.isMultivalue = value;
    }

    /**
     * Gets the value of the multiValueLines property.
     */
    public long getMultiValueLines() {
        return multiValueLines;
    }

    /**
     * Sets the value of the multiValueLines property.
     */
    public void setMultiValueLines(long value) {
        this.multiValueLines = value;
    }

    /**
     * Gets the value of the hidden property.
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Sets the value of the hidden property.
     */
    public void setHidden(boolean value) {
        this.hidden = value;
    }

    /**
     * Gets the value of the index property.
     */
    public boolean isIndex() {
        return index;
    }

    /**
     * Sets the value of the index property.
     */
    public void setIndex(boolean value) {
        this.index = value;
    }

    /**
     * Gets the value of the indexedBMI property.
     */
    public boolean isIndexedBMI() {
        return indexedBMI;
    }

    /**
     * Sets the value of the indexedBMI property.
     */
    public void setIndexedBMI(boolean value) {
        this.indexedBMI = value;
    }

    /**
     * Gets the value of the propertyWalkerSource property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPropertyWalkerSource() {
        return propertyWalkerSource;
    }

    /**
     * Sets the value of the propertyWalkerSource property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPropertyWalkerSource(String value) {
        this.propertyWalkerSource = value;
    }

    /**
     * Gets the value of the linguisticSource property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLinguisticSource() {
        return linguisticSource;
    }

    /**
     * Sets the value of the linguisticSource property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLinguisticSource(String value) {
        this.linguisticSource = value;
    }

    /**
     * Gets the value of the linguisticFunction property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLinguisticFunction() {
        return linguisticFunction;
    }

    /**
     * Sets the value of the linguisticFunction property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLinguisticFunction(String value) {
        this.linguisticFunction = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the newRow property.
     */
    public boolean isNewRow() {
        return newRow;
    }

    /**
     * Sets the value of the newRow property.
     */
    public void setNewRow(boolean value) {
        this.newRow = value;
    }

    /**
     * Gets the value of the disableFieldHint property.
     */
    public boolean isDisableFieldHint() {
        return disableFieldHint;
    }

    /**
     * Sets the value of the disableFieldHint property.
     */
    public void setDisableFieldHint(boolean value) {
        this.disableFieldHint = value;
    }

    /**
     * Gets the value of the position property.
     */
    public long getPosition() {
        return position;
    }

    /**
     * Sets the value of the position property.
     */
    public void setPosition(long value) {
        this.position = value;
    }

    /**
     * Gets the value of the emptyColumnsBefore property.
     */
    public long getEmptyColumnsBefore() {
        return emptyColumnsBefore;
    }

    /**
     * Sets the value of the emptyColumnsBefore property.
     */
    public void setEmptyColumnsBefore(long value) {
        this.emptyColumnsBefore = value;
    }

    /**
     * Gets the value of the spanOver property.
     */
    public long getSpanOver() {
        return spanOver;
    }

    /**
     * Sets the value of the spanOver property.
     */
    public void setSpanOver(long value) {
        this.spanOver = value;
    }

    /**
     * Gets the value of the labelPosition property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLabelPosition() {
        return labelPosition;
    }

    /**
     * Sets the value of the labelPosition property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLabelPosition(String value) {
        this.labelPosition = value;
    }

    /**
     * Gets the value of the labelSize property.
     *
     * @return possible object is
     * {@link BigDecimal }
     */
    public BigDecimal getLabelSize() {
        return labelSize;
    }

    /**
     * Sets the value of the labelSize property.
     *
     * @param value allowed object is
     *              {@link BigDecimal }
     */
    public void setLabelSize(BigDecimal value) {
        this.labelSize = value;
    }

    /**
     * Gets the value of the elementSize property.
     *
     * @return possible object is
     * {@link BigDecimal }
     */
    public BigDecimal getElementSize() {
        return elementSize;
    }

    /**
     * Sets the value of the elementSize property.
     *
     * @param value allowed object is
     *              {@link BigDecimal }
     */
    public void setElementSize(BigDecimal value) {
        this.elementSize = value;
    }

    /**
     * Gets the value of the backgroundColor property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Sets the value of the backgroundColor property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setBackgroundColor(String value) {
        this.backgroundColor = value;
    }

    /**
     * Gets the value of the labelColor property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLabelColor() {
        return labelColor;
    }

    /**
     * Sets the value of the labelColor property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLabelColor(String value) {
        this.labelColor = value;
    }

    /**
     * Gets the value of the fontColor property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFontColor() {
        return fontColor;
    }

    /**
     * Sets the value of the fontColor property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFontColor(String value) {
        this.fontColor = value;
    }

    /**
     * Gets the value of the fieldCSS property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFieldCSS() {
        return fieldCSS;
    }

    /**
     * Sets the value of the fieldCSS property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFieldCSS(String value) {
        this.fieldCSS = value;
    }

    /**
     * Gets the value of the defaultValue property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the value of the defaultValue property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    /**
     * Gets the value of the pattern property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * Sets the value of the pattern property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPattern(String value) {
        this.pattern = value;
    }

    /**
     * Gets the value of the minLen property.
     *
     * @return possible object is
     * {@link Long }
     */
    public Long getMinLen() {
        return minLen;
    }

    /**
     * Sets the value of the minLen property.
     *
     * @param value allowed object is
     *              {@link Long }
     */
    public void setMinLen(Long value) {
        this.minLen = value;
    }

    /**
     * Gets the value of the maxLen property.
     *
     * @return possible object is
     * {@link Long }
     */
    public Long getMaxLen() {
        return maxLen;
    }

    /**
     * Sets the value of the maxLen property.
     *
     * @param value allowed object is
     *              {@link Long }
     */
    public void setMaxLen(Long value) {
        this.maxLen = value;
    }

    /**
     * Gets the value of the fieldSize property.
     */
    public long getFieldSize() {
        return fieldSize;
    }

    /**
     * Sets the value of the fieldSize property.
     */
    public void setFieldSize(long value) {
        this.fieldSize = value;
    }

    /**
     * Gets the value of the indexType property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getIndexType() {
        return indexType;
    }

    /**
     * Sets the value of the indexType property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setIndexType(String value) {
        this.indexType = value;
    }

    /**
     * Gets the value of the includeInEquals property.
     */
    public boolean isIncludeInEquals() {
        return includeInEquals;
    }

    /**
     * Sets the value of the includeInEquals property.
     */
    public void setIncludeInEquals(boolean value) {
        this.includeInEquals = value;
    }

}
