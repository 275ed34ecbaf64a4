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
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ticket" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         &lt;element name="className" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="fieldName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="isRequired" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="isUnique" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="isMultivalue" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="multiValueLines" type="{http://www.w3.org/2001/XMLSchema}long" nillable="true"/>
 *         &lt;element name="hidden" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="indexed" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="indexedBMI" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="propertyWalkerSource" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="linguisticSource" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="linguisticFunction" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="newRow" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="disableFieldHint" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="position" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="emptyColumnsBefore" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="spanOver" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="labelPosition" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="labelSize" type="{http://www.w3.org/2001/XMLSchema}decimal"/>
 *         &lt;element name="elementSize" type="{http://www.w3.org/2001/XMLSchema}decimal"/>
 *         &lt;element name="backgroundColor" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="labelColor" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="fontColor" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="fieldCSS" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="defaultValue" type="{http://www.w3.org/2001/XMLSchema}long" nillable="true"/>
 *         &lt;element name="minVal" type="{http://www.w3.org/2001/XMLSchema}long" nillable="true"/>
 *         &lt;element name="maxVal" type="{http://www.w3.org/2001/XMLSchema}long" nillable="true"/>
 *         &lt;element name="includeValueInDisplay" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="enumValList" type="ArrayOfKeyValuesPairPairOfenumValListKeyKeyValuesPairType" minOccurs="0"/>
 *         &lt;element name="arrangeHorizontal" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="explanatoryTextLeft" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="checkBoxBeforeLabel" type="{http://www.w3.org/2001/XMLSchema}boolean" nillable="true"/>
 *         &lt;element name="includeInEquals" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ticket", "className", "fieldName", "isRequired", "isUnique", "isMultivalue", "multiValueLines", "hidden", "indexed", "indexedBMI", "propertyWalkerSource", "linguisticSource", "linguisticFunction", "description", "newRow", "disableFieldHint", "position", "emptyColumnsBefore", "spanOver", "labelPosition", "labelSize", "elementSize", "backgroundColor", "labelColor", "fontColor", "fieldCSS", "defaultValue", "minVal", "maxVal", "includeValueInDisplay", "enumValList", "arrangeHorizontal", "explanatoryTextLeft", "checkBoxBeforeLabel", "includeInEquals"})
@XmlRootElement(name = "SetRadioBtnFieldDef")
public class SetRadioBtnFieldDef implements Serializable {

    // Required element, so JAXB writes an empty ticket element even when this is null. As
    // base64Binary the bytes travel base64-encoded on the wire, but this field holds the raw
    // decoded bytes.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected String fieldName;
    // Primitive booleans have no null state. An unset flag is sent as false, and an absent element
    // unmarshals to false, so false and missing cannot be told apart.
    protected boolean isRequired;
    protected boolean isUnique;
    protected boolean isMultivalue;
    // Boxed and nillable: null is marshalled as an element with xsi:nil="true" rather than being
    // left out, because the element is also required. A primitive here could not express the nil
    // case.
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long multiValueLines;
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
    // Primitive long defaults to 0 when never set, and 0 is sent as a real value. Callers must set
    // position, emptyColumnsBefore and spanOver explicitly when 0 is not intended.
    protected long position;
    protected long emptyColumnsBefore;
    protected long spanOver;
    @XmlElement(required = true)
    protected String labelPosition;
    // BigDecimal keeps the xs:decimal value exactly, with no binary rounding. For example, 0.1
    // stays 0.1 instead of becoming a nearest double.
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
    // defaultValue, minVal and maxVal are each nillable. Null means "no value" and goes out as
    // xsi:nil, not as 0. The shown code does not check that minVal is at most maxVal or that
    // defaultValue lies between them.
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long defaultValue;
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long minVal;
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long maxVal;
    protected boolean includeValueInDisplay;
    // The only element with no @XmlElement(required = true), matching minOccurs="0" in the schema.
    // When this is null, the element is omitted entirely rather than sent as nil.
    protected ArrayOfKeyValuesPairPairOfenumValListKeyKeyValuesPairType enumValList;
    protected boolean arrangeHorizontal;
    protected boolean explanatoryTextLeft;
    // A boxed Boolean, unlike the other flags, so it can carry nil. Null is distinct from false
    // here and is marshalled as xsi:nil="true".
    @XmlElement(required = true, type = Boolean.class, nillable = true)
    protected Boolean checkBoxBeforeLabel;
    // The element order in the XML follows propOrder, not field order. Adding or renaming a field
    // requires updating propOrder in the same way, or JAXB will reject the class.
    protected boolean includeInEquals;

    /**
     * Gets the value of the ticket property.
     *
     * @return possible object is
     * {@link byte[]}
     */
    public byte[] getTicket() {
        // Returns the stored array itself, not a copy, so changes to it affect this object.
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     *
     * @param value allowed object is
     *              {@link byte[]}
     */
    public void setTicket(byte[] value) {
        // Stores the caller's array reference as-is, so later changes the caller makes to that
        // array show up in this request.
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
     *
     * @return possible object is
     * {@link Long }
     */
    public Long getMultiValueLines() {
        // May return null when the element arrived as nil. Check for null before unboxing.
        return multiValueLines;
    }

    /**
     * Sets the value of the multiValueLines property.
     *
     * @param value allowed object is
     *              {@link Long }
     */
    public void setMultiValueLines(Long value) {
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
     * {@link Long }
     */
    public Long getDefaultValue() {
        // May return null when nil was received. Unboxing the result into a long would throw
        // NullPointerException.
        return defaultValue;
    }

    /**
     * Sets the value of the defaultValue property.
     *
     * @param value allowed object is
     *              {@link Long }
     */
    public void setDefaultValue(Long value) {
        this.defaultValue = value;
    }

    /**
     * Gets the value of the minVal property.
     *
     * @return possible object is
     * {@link Long }
     */
    public Long getMinVal() {
        return minVal;
    }

    /**
     * Sets the value of the minVal property.
     *
     * @param value allowed object is
     *              {@link Long }
     */
    public void setMinVal(Long value) {
        this.minVal = value;
    }

    /**
     * Gets the value of the maxVal property.
     *
     * @return possible object is
     * {@link Long }
     */
    public Long getMaxVal() {
        return maxVal;
    }

    /**
     * Sets the value of the maxVal property.
     *
     * @param value allowed object is
     *              {@link Long }
     */
    public void setMaxVal(Long value) {
        this.maxVal = value;
    }

    /**
     * Gets the value of the includeValueInDisplay property.
     */
    public boolean isIncludeValueInDisplay() {
        return includeValueInDisplay;
    }

    /**
     * Sets the value of the includeValueInDisplay property.
     */
    public void setIncludeValueInDisplay(boolean value) {
        this.includeValueInDisplay = value;
    }

    /**
     * Gets the value of the enumValList property.
     *
     * @return possible object is
     * {@link ArrayOfKeyValuesPairPairOfenumValListKeyKeyValuesPairType }
     */
    public ArrayOfKeyValuesPairPairOfenumValListKeyKeyValuesPairType getEnumValList() {
        // Null when the optional enumValList element was absent from the message.
        return enumValList;
    }

    /**
     * Sets the value of the enumValList property.
     *
     * @param value allowed object is
     *              {@link ArrayOfKeyValuesPairPairOfenumValListKeyKeyValuesPairType }
     */
    public void setEnumValList(ArrayOfKeyValuesPairPairOfenumValListKeyKeyValuesPairType value) {
        this.enumValList = value;
    }

    /**
     * Gets the value of the arrangeHorizontal property.
     */
    public boolean isArrangeHorizontal() {
        return arrangeHorizontal;
    }

    /**
     * Sets the value of the arrangeHorizontal property.
     */
    public void setArrangeHorizontal(boolean value) {
        this.arrangeHorizontal = value;
    }

    /**
     * Gets the value of the explanatoryTextLeft property.
     */
    public boolean isExplanatoryTextLeft() {
        return explanatoryTextLeft;
    }

    /**
     * Sets the value of the explanatoryTextLeft property.
     */
    public void setExplanatoryTextLeft(boolean value) {
        this.explanatoryTextLeft = value;
    }

    /**
     * Gets the value of the checkBoxBeforeLabel property.
     *
     * @return possible object is
     * {@link Boolean }
     */
    public Boolean isCheckBoxBeforeLabel() {
        // Returns the boxed value, which may be null. Unboxing the result directly into a boolean
        // throws NullPointerException when nil was received.
        return checkBoxBeforeLabel;
    }

    /**
     * Sets the value of the checkBoxBeforeLabel property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setCheckBoxBeforeLabel(Boolean value) {
        this.checkBoxBeforeLabel = value;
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
