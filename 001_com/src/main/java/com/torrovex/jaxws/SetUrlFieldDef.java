package com.torrovex.jaxws;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 <remarks>
 *                     <h2><b>Used to define or redefine properties of a URL field definition.</b></h2>
 *                 </remarks>
 *             
 * 
 * <p>Java-Klasse f√ºr anonymous complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="ticket" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/&gt;
 *         &lt;element name="className" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="fieldName" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="isRequired" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="isUnique" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="isMultivalue" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="multiValueLines" type="{http://www.w3.org/2001/XMLSchema}long"/&gt;
 *         &lt;element name="hidden" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="indexed" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="indexedBMI" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="propertyWalkerSource" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="linguisticSource" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="linguisticFunction" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="newRow" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="disableFieldHint" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="position" type="{http://www.w3.org/2001/XMLSchema}long"/&gt;
 *         &lt;element name="emptyColumnsBefore" type="{http://www.w3.org/2001/XMLSchema}long"/&gt;
 *         &lt;element name="spanOver" type="{http://www.w3.org/2001/XMLSchema}long"/&gt;
 *         &lt;element name="labelPosition" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="labelSize" type="{http://www.w3.org/2001/XMLSchema}decimal"/&gt;
 *         &lt;element name="elementSize" type="{http://www.w3.org/2001/XMLSchema}decimal"/&gt;
 *         &lt;element name="backgroundColor" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="labelColor" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="fontColor" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="fieldCSS" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="defaultValue" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="pattern" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="minLen" type="{http://www.w3.org/2001/XMLSchema}long" nillable="true"/&gt;
 *         &lt;element name="maxLen" type="{http://www.w3.org/2001/XMLSchema}long" nillable="true"/&gt;
 *         &lt;element name="protocol" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="includeInEquals" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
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
    "pattern",
    "minLen",
    "maxLen",
    "protocol",
    "includeInEquals"
})
@XmlRootElement(name = "SetUrlFieldDef")
public class SetUrlFieldDef
    implements Serializable
{

    // Sent first on the wire, as base64Binary. The array is stored by reference. With FIELD
    // access, JAXB works on the fields directly.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected String fieldName;
    // A primitive boolean is always marshalled. When unset it defaults to false, so it cannot be
    // left out. This holds for every primitive field in this class.
    protected boolean isRequired;
    protected boolean isUnique;
    protected boolean isMultivalue;
    // A primitive long that defaults to 0 when unset. An explicit 0 cannot be told apart from a
    // value that was never set.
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
    protected long position;
    protected long emptyColumnsBefore;
    protected long spanOver;
    @XmlElement(required = true)
    protected String labelPosition;
    // xs:decimal, kept exactly with its scale. For example, 2.50 stays 2.50.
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
    // A plain string here, unlike the dateTime defaultValue of the time stamp request. A null
    // leaves the element out instead of sending nil.
    @XmlElement(required = true)
    protected String defaultValue;
    // A required string, sent as given. This class does not compile or check it as a pattern.
    @XmlElement(required = true)
    protected String pattern;
    // A boxed Long so that null can be sent as xsi:nil, which a primitive could not express.
    // Nothing here checks it against maxLen.
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long minLen;
    // Nillable: a null becomes xsi:nil. Unboxing it without a null check throws a
    // NullPointerException.
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long maxLen;
    // A required string that is passed through without being checked.
    @XmlElement(required = true)
    protected String protocol;
    // Last element in propOrder. Adding a field means changing propOrder so it matches the schema
    // sequence.
    protected boolean includeInEquals;

    /**
     * Ruft den Wert der ticket-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // Returns the internal array and not a copy.
        return ticket;
    }

    /**
     * Legt den Wert der ticket-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    /**
     * Ruft den Wert der className-Eigenschaft ab.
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
     * Legt den Wert der className-Eigenschaft fest.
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
     * Ruft den Wert der fieldName-Eigenschaft ab.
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
     * Legt den Wert der fieldName-Eigenschaft fest.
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
     * Ruft den Wert der isRequired-Eigenschaft ab.
     * 
     */
    public boolean isIsRequired() {
        return isRequired;
    }

    /**
     * Legt den Wert der isRequired-Eigenschaft fest.
     * 
     */
    public void setIsRequired(boolean value) {
        this.isRequired = value;
    }

    /**
     * Ruft den Wert der isUnique-Eigenschaft ab.
     * 
     */
    public boolean isIsUnique() {
        return isUnique;
    }

    /**
     * Legt den Wert der isUnique-Eigenschaft fest.
     * 
     */
    public void setIsUnique(boolean value) {
        this.isUnique = value;
    }

    /**
     * Ruft den Wert der isMultivalue-Eigenschaft ab.
     * 
     */
    public boolean isIsMultivalue() {
        return isMultivalue;
    }

    /**
     * Legt den Wert der isMultivalue-Eigenschaft fest.
     * 
     */
    public void setIsMultivalue(boolean value) {
        this.isMultivalue = value;
    }

    /**
     * Ruft den Wert der multiValueLines-Eigenschaft ab.
     * 
     */
    public long getMultiValueLines() {
        return multiValueLines;
    }

    /**
     * Legt den Wert der multiValueLines-Eigenschaft fest.
     * 
     */
    public void setMultiValueLines(long value) {
        this.multiValueLines = value;
    }

    /**
     * Ruft den Wert der hidden-Eigenschaft ab.
     * 
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Legt den Wert der hidden-Eigenschaft fest.
     * 
     */
    public void setHidden(boolean value) {
        this.hidden = value;
    }

    /**
     * Ruft den Wert der indexed-Eigenschaft ab.
     * 
     */
    public boolean isIndexed() {
        return indexed;
    }

    /**
     * Legt den Wert der indexed-Eigenschaft fest.
     * 
     */
    public void setIndexed(boolean value) {
        this.indexed = value;
    }

    /**
     * Ruft den Wert der indexedBMI-Eigenschaft ab.
     * 
     */
    public boolean isIndexedBMI() {
        return indexedBMI;
    }

    /**
     * Legt den Wert der indexedBMI-Eigenschaft fest.
     * 
     */
    public void setIndexedBMI(boolean value) {
        this.indexedBMI = value;
    }

    /**
     * Ruft den Wert der propertyWalkerSource-Eigenschaft ab.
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
     * Legt den Wert der propertyWalkerSource-Eigenschaft fest.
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
     * Ruft den Wert der linguisticSource-Eigenschaft ab.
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
     * Legt den Wert der linguisticSource-Eigenschaft fest.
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
     * Ruft den Wert der linguisticFunction-Eigenschaft ab.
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
     * Legt den Wert der linguisticFunction-Eigenschaft fest.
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
     * Ruft den Wert der description-Eigenschaft ab.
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
     * Legt den Wert der description-Eigenschaft fest.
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
     * Ruft den Wert der newRow-Eigenschaft ab.
     * 
     */
    public boolean isNewRow() {
        return newRow;
    }

    /**
     * Legt den Wert der newRow-Eigenschaft fest.
     * 
     */
    public void setNewRow(boolean value) {
        this.newRow = value;
    }

    /**
     * Ruft den Wert der disableFieldHint-Eigenschaft ab.
     * 
     */
    public boolean isDisableFieldHint() {
        return disableFieldHint;
    }

    /**
     * Legt den Wert der disableFieldHint-Eigenschaft fest.
     * 
     */
    public void setDisableFieldHint(boolean value) {
        this.disableFieldHint = value;
    }

    /**
     * Ruft den Wert der position-Eigenschaft ab.
     * 
     */
    public long getPosition() {
        return position;
    }

    /**
     * Legt den Wert der position-Eigenschaft fest.
     * 
     */
    public void setPosition(long value) {
        this.position = value;
    }

    /**
     * Ruft den Wert der emptyColumnsBefore-Eigenschaft ab.
     * 
     */
    public long getEmptyColumnsBefore() {
        return emptyColumnsBefore;
    }

    /**
     * Legt den Wert der emptyColumnsBefore-Eigenschaft fest.
     * 
     */
    public void setEmptyColumnsBefore(long value) {
        this.emptyColumnsBefore = value;
    }

    /**
     * Ruft den Wert der spanOver-Eigenschaft ab.
     * 
     */
    public long getSpanOver() {
        return spanOver;
    }

    /**
     * Legt den Wert der spanOver-Eigenschaft fest.
     * 
     */
    public void setSpanOver(long value) {
        this.spanOver = value;
    }

    /**
     * Ruft den Wert der labelPosition-Eigenschaft ab.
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
     * Legt den Wert der labelPosition-Eigenschaft fest.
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
     * Ruft den Wert der labelSize-Eigenschaft ab.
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
     * Legt den Wert der labelSize-Eigenschaft fest.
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
     * Ruft den Wert der elementSize-Eigenschaft ab.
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
     * Legt den Wert der elementSize-Eigenschaft fest.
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
     * Ruft den Wert der backgroundColor-Eigenschaft ab.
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
     * Legt den Wert der backgroundColor-Eigenschaft fest.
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
     * Ruft den Wert der labelColor-Eigenschaft ab.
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
     * Legt den Wert der labelColor-Eigenschaft fest.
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
     * Ruft den Wert der fontColor-Eigenschaft ab.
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
     * Legt den Wert der fontColor-Eigenschaft fest.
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
     * Ruft den Wert der fieldCSS-Eigenschaft ab.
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
     * Legt den Wert der fieldCSS-Eigenschaft fest.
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
     * Ruft den Wert der defaultValue-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Legt den Wert der defaultValue-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    /**
     * Ruft den Wert der pattern-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * Legt den Wert der pattern-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPattern(String value) {
        this.pattern = value;
    }

    /**
     * Ruft den Wert der minLen-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMinLen() {
        // May be null when the value is unset or arrived as nil.
        return minLen;
    }

    /**
     * Legt den Wert der minLen-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setMinLen(Long value) {
        this.minLen = value;
    }

    /**
     * Ruft den Wert der maxLen-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMaxLen() {
        return maxLen;
    }

    /**
     * Legt den Wert der maxLen-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setMaxLen(Long value) {
        this.maxLen = value;
    }

    /**
     * Ruft den Wert der protocol-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Legt den Wert der protocol-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProtocol(String value) {
        this.protocol = value;
    }

    /**
     * Ruft den Wert der includeInEquals-Eigenschaft ab.
     * 
     */
    public boolean isIncludeInEquals() {
        return includeInEquals;
    }

    /**
     * Legt den Wert der includeInEquals-Eigenschaft fest.
     * 
     */
    public void setIncludeInEquals(boolean value) {
        this.includeInEquals = value;
    }

}
