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
 * &lt;p&gt;Java class for anonymous complex type.
 * 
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
    "useSystemDate",
    "displayCalender",
    "numMonthCols",
    "numMonthRows",
    "displayWeeknumber",
    "includeInEquals"
})
@XmlRootElement(name = "SetDateFieldDef")
public class SetDateFieldDef
    implements Serializable
{

    // Ticket bytes are stored by reference; the getter hands back the same array.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected String fieldName;
    // Primitive flags such as this one are always written, so false and unset cannot be told apart
    // on the wire.
    protected boolean isRequired;
    protected boolean isUnique;
    protected boolean isMultivalue;
    // A primitive long defaults to 0 when never set and is sent as 0.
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
    // position, emptyColumnsBefore and spanOver default to 0 and are always sent; no range is
    // checked here.
    protected long position;
    protected long emptyColumnsBefore;
    protected long spanOver;
    @XmlElement(required = true)
    protected String labelPosition;
    // BigDecimal keeps the exact decimal text, so a size like 1.50 keeps its scale when sent.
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
    // Nillable and required: a null value is written as an element with xsi:nil="true" instead of
    // being left out, so the receiver sees an explicit empty date.
    @XmlElement(required = true, nillable = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar defaultValue;
    // Like defaultValue, a null minimum goes out as xsi:nil rather than being omitted.
    @XmlElement(required = true, nillable = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar minVal;
    // No check here that maxVal falls on or after minVal; both are passed through as given.
    @XmlElement(required = true, nillable = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar maxVal;
    // Always sent, defaulting to false; its interplay with defaultValue is left to the receiver.
    protected boolean useSystemDate;
    protected boolean displayCalender;
    // numMonthCols and numMonthRows default to 0 when not set, and 0 is sent as is.
    protected long numMonthCols;
    protected long numMonthRows;
    protected boolean displayWeeknumber;
    // The last element in propOrder; new fields must be added to propOrder as well or the JAXB
    // context fails to build.
    protected boolean includeInEquals;

    /**
     * Gets the value of the ticket property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    /**
     * Gets the value of the className property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassName() {
        return className;
    }

    /**
     * Sets the value of the className property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassName(String value) {
        this.className = value;
    }

    /**
     * Gets the value of the fieldName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Sets the value of the fieldName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldName(String value) {
        this.fieldName = value;
    }

    /**
     * Gets the value of the isRequired property.
     * 
     */
    public boolean isIsRequired() {
        // The doubled "Is" comes from the isRequired field name plus the boolean getter prefix.
        return isRequired;
    }

    /**
     * Sets the value of the isRequired property.
     * 
     */
    public void setIsRequired(boolean value) {
        this.isRequired = value;
    }

    /**
     * Gets the value of the isUnique property.
     * 
     */
    public boolean isIsUnique() {
        return isUnique;
    }

    /**
     * Sets the value of the isUnique property.
     * 
     */
    public void setIsUnique(boolean value) {
        this.isUnique = value;
    }

    /**
     * Gets the value of the isMultivalue property.
     * 
     */
    public boolean isIsMultivalue() {
        return isMultivalue;
    }

    /**
     * Sets the value of the isMultivalue property.
     * 
     */
    public void setIsMultivalue(boolean value) {
        this.isMultivalue = value;
    }

    /**
     * Gets the value of the multiValueLines property.
     * 
     */
    public long getMultiValueLines() {
        return multiValueLines;
    }

    /**
     * Sets the value of the multiValueLines property.
     * 
     */
    public void setMultiValueLines(long value) {
        this.multiValueLines = value;
    }

    /**
     * Gets the value of the hidden property.
     * 
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Sets the value of the hidden property.
     * 
     */
    public void setHidden(boolean value) {
        this.hidden = value;
    }

    /**
     * Gets the value of the indexed property.
     * 
     */
    public boolean isIndexed() {
        return indexed;
    }

    /**
     * Sets the value of the indexed property.
     * 
     */
    public void setIndexed(boolean value) {
        this.indexed = value;
    }

    /**
     * Gets the value of the indexedBMI property.
     * 
     */
    public boolean isIndexedBMI() {
        return indexedBMI;
    }

    /**
     * Sets the value of the indexedBMI property.
     * 
     */
    public void setIndexedBMI(boolean value) {
        this.indexedBMI = value;
    }

    /**
     * Gets the value of the propertyWalkerSource property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPropertyWalkerSource() {
        return propertyWalkerSource;
    }

    /**
     * Sets the value of the propertyWalkerSource property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPropertyWalkerSource(String value) {
        this.propertyWalkerSource = value;
    }

    /**
     * Gets the value of the linguisticSource property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLinguisticSource() {
        return linguisticSource;
    }

    /**
     * Sets the value of the linguisticSource property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLinguisticSource(String value) {
        this.linguisticSource = value;
    }

    /**
     * Gets the value of the linguisticFunction property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLinguisticFunction() {
        return linguisticFunction;
    }

    /**
     * Sets the value of the linguisticFunction property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLinguisticFunction(String value) {
        this.linguisticFunction = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the newRow property.
     * 
     */
    public boolean isNewRow() {
        return newRow;
    }

    /**
     * Sets the value of the newRow property.
     * 
     */
    public void setNewRow(boolean value) {
        this.newRow = value;
    }

    /**
     * Gets the value of the disableFieldHint property.
     * 
     */
    public boolean isDisableFieldHint() {
        return disableFieldHint;
    }

    /**
     * Sets the value of the disableFieldHint property.
     * 
     */
    public void setDisableFieldHint(boolean value) {
        this.disableFieldHint = value;
    }

    /**
     * Gets the value of the position property.
     * 
     */
    public long getPosition() {
        return position;
    }

    /**
     * Sets the value of the position property.
     * 
     */
    public void setPosition(long value) {
        this.position = value;
    }

    /**
     * Gets the value of the emptyColumnsBefore property.
     * 
     */
    public long getEmptyColumnsBefore() {
        return emptyColumnsBefore;
    }

    /**
     * Sets the value of the emptyColumnsBefore property.
     * 
     */
    public void setEmptyColumnsBefore(long value) {
        this.emptyColumnsBefore = value;
    }

    /**
     * Gets the value of the spanOver property.
     * 
     */
    public long getSpanOver() {
        return spanOver;
    }

    /**
     * Sets the value of the spanOver property.
     * 
     */
    public void setSpanOver(long value) {
        this.spanOver = value;
    }

    /**
     * Gets the value of the labelPosition property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLabelPosition() {
        return labelPosition;
    }

    /**
     * Sets the value of the labelPosition property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLabelPosition(String value) {
        this.labelPosition = value;
    }

    /**
     * Gets the value of the labelSize property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getLabelSize() {
        return labelSize;
    }

    /**
     * Sets the value of the labelSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setLabelSize(BigDecimal value) {
        this.labelSize = value;
    }

    /**
     * Gets the value of the elementSize property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getElementSize() {
        return elementSize;
    }

    /**
     * Sets the value of the elementSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setElementSize(BigDecimal value) {
        this.elementSize = value;
    }

    /**
     * Gets the value of the backgroundColor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Sets the value of the backgroundColor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBackgroundColor(String value) {
        this.backgroundColor = value;
    }

    /**
     * Gets the value of the labelColor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLabelColor() {
        return labelColor;
    }

    /**
     * Sets the value of the labelColor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLabelColor(String value) {
        this.labelColor = value;
    }

    /**
     * Gets the value of the fontColor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFontColor() {
        return fontColor;
    }

    /**
     * Sets the value of the fontColor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFontColor(String value) {
        this.fontColor = value;
    }

    /**
     * Gets the value of the fieldCSS property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldCSS() {
        return fieldCSS;
    }

    /**
     * Sets the value of the fieldCSS property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldCSS(String value) {
        this.fieldCSS = value;
    }

    /**
     * Gets the value of the defaultValue property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the value of the defaultValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDefaultValue(XMLGregorianCalendar value) {
        // Null is allowed and marshals as a nil element, because the field is nillable.
        this.defaultValue = value;
    }

    /**
     * Gets the value of the minVal property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getMinVal() {
        return minVal;
    }

    /**
     * Sets the value of the minVal property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setMinVal(XMLGregorianCalendar value) {
        this.minVal = value;
    }

    /**
     * Gets the value of the maxVal property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getMaxVal() {
        return maxVal;
    }

    /**
     * Sets the value of the maxVal property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setMaxVal(XMLGregorianCalendar value) {
        this.maxVal = value;
    }

    /**
     * Gets the value of the useSystemDate property.
     * 
     */
    public boolean isUseSystemDate() {
        return useSystemDate;
    }

    /**
     * Sets the value of the useSystemDate property.
     * 
     */
    public void setUseSystemDate(boolean value) {
        this.useSystemDate = value;
    }

    /**
     * Gets the value of the displayCalender property.
     * 
     */
    public boolean isDisplayCalender() {
        return displayCalender;
    }

    /**
     * Sets the value of the displayCalender property.
     * 
     */
    public void setDisplayCalender(boolean value) {
        this.displayCalender = value;
    }

    /**
     * Gets the value of the numMonthCols property.
     * 
     */
    public long getNumMonthCols() {
        return numMonthCols;
    }

    /**
     * Sets the value of the numMonthCols property.
     * 
     */
    public void setNumMonthCols(long value) {
        this.numMonthCols = value;
    }

    /**
     * Gets the value of the numMonthRows property.
     * 
     */
    public long getNumMonthRows() {
        return numMonthRows;
    }

    /**
     * Sets the value of the numMonthRows property.
     * 
     */
    public void setNumMonthRows(long value) {
        this.numMonthRows = value;
    }

    /**
     * Gets the value of the displayWeeknumber property.
     * 
     */
    public boolean isDisplayWeeknumber() {
        return displayWeeknumber;
    }

    /**
     * Sets the value of the displayWeeknumber property.
     * 
     */
    public void setDisplayWeeknumber(boolean value) {
        this.displayWeeknumber = value;
    }

    /**
     * Gets the value of the includeInEquals property.
     * 
     */
    public boolean isIncludeInEquals() {
        return includeInEquals;
    }

    /**
     * Sets the value of the includeInEquals property.
     * 
     */
    public void setIncludeInEquals(boolean value) {
        this.includeInEquals = value;
    }

}
