package com.torrovex.jaxws;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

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
 *         &lt;element name="indexed" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
 *         &lt;element name="defaultValue" type="{http://www.w3.org/2001/XMLSchema}time" nillable="true"/>
 *         &lt;element name="minVal" type="{http://www.w3.org/2001/XMLSchema}time" nillable="true"/>
 *         &lt;element name="maxVal" type="{http://www.w3.org/2001/XMLSchema}time" nillable="true"/>
 *         &lt;element name="useSystemTime" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
        "useSystemTime",
        "includeInEquals"
})
@XmlRootElement(name = "SetTimeFieldDef")
public class SetTimeFieldDef implements Serializable {
    // The ticket is a base64 byte array, and the accessors share it without copying.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected String fieldName;
    protected boolean isRequired;
    protected boolean isUnique;
    protected boolean isMultivalue;
    // The field is unsignedInt in the schema, held as a long to cover values above the int range.
    // It is 0 when absent.
    protected long multiValueLines;
    protected boolean hidden;
    // In this class the flag is named indexed, whereas SetStringFieldDef uses index. The element
    // names differ to match.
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
    // The layout numbers are unsignedInt held as long, and each defaults to 0 if the element is
    // missing.
    protected long position;
    protected long emptyColumnsBefore;
    protected long spanOver;
    @XmlElement(required = true)
    protected String labelPosition;
    // BigDecimal keeps the exact decimal value and scale as sent.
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
    // XmlSchemaType time makes JAXB write only the time-of-day part, such as 13:45:00. Any date
    // fields set on the calendar are not part of the output.
    @XmlElement(required = true, nillable = true)
    @XmlSchemaType(name = "time")
    protected XMLGregorianCalendar defaultValue;
    // Minimum and maximum follow the same nil handling, and nothing in this class orders them
    // against each other.
    @XmlElement(required = true, nillable = true)
    @XmlSchemaType(name = "time")
    protected XMLGregorianCalendar minVal;
    @XmlElement(required = true, nillable = true)
    @XmlSchemaType(name = "time")
    protected XMLGregorianCalendar maxVal;
    // Primitive flags are always marshalled, so an absent element reads back as false.
    protected boolean useSystemTime;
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
     * Gets the value of the indexed property.
     */
    public boolean isIndexed() {
        return indexed;
    }

    /**
     * Sets the value of the indexed property.
     */
    public void setIndexed(boolean value) {
        this.indexed = value;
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
     * {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the value of the defaultValue property.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    public void setDefaultValue(XMLGregorianCalendar value) {
        this.defaultValue = value;
    }

    /**
     * Gets the value of the minVal property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getMinVal() {
        return minVal;
    }

    /**
     * Sets the value of the minVal property.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    public void setMinVal(XMLGregorianCalendar value) {
        this.minVal = value;
    }

    /**
     * Gets the value of the maxVal property.
     *
     * @return possible object is
     * {@link XMLGregorianCalendar }
     */
    public XMLGregorianCalendar getMaxVal() {
        return maxVal;
    }

    /**
     * Sets the value of the maxVal property.
     *
     * @param value allowed object is
     *              {@link XMLGregorianCalendar }
     */
    public void setMaxVal(XMLGregorianCalendar value) {
        this.maxVal = value;
    }

    /**
     * Gets the value of the useSystemTime property.
     */
    public boolean isUseSystemTime() {
        return useSystemTime;
    }

    /**
     * Sets the value of the useSystemTime property.
     */
    public void setUseSystemTime(boolean value) {
        this.useSystemTime = value;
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
