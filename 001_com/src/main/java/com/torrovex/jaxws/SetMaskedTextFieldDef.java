package com.torrovex.jaxws;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Creates or updates masked text field
 * <p>
 * Java 类 anonymous complex type的内容定义。
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "className",
    "fieldName",
    "isRequired",
    "isUnique",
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
    "securityLevel",
    "maskedTextLength",
    "indexType",
    "includeInEquals"
})
@XmlRootElement(name = "SetMaskedTextFieldDef")
public class SetMaskedTextFieldDef implements Serializable {

    // With field access, JAXB reads and writes these fields directly, so the order of elements on
    // the wire comes from propOrder, not from the declaration order here. Renaming a field without
    // updating propOrder breaks the binding at context creation.
    @XmlElement(required = true)
    protected byte[] ticket;
    // required = true only shapes the generated schema. JAXB does not reject a null here when
    // marshalling; the element is simply left out.
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected String fieldName;
    // Primitive booleans and longs are always written, because they cannot be null. An unset flag
    // goes out as false and an unset number as 0, so the receiver cannot tell "not set" from false
    // or 0.
    protected boolean isRequired;
    protected boolean isUnique;
    protected boolean hidden;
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
    // position, emptyColumnsBefore and spanOver are plain longs with no range check here. Negative
    // values pass through unchanged.
    protected long position;
    protected long emptyColumnsBefore;
    protected long spanOver;
    @XmlElement(required = true)
    protected String labelPosition;
    // BigDecimal keeps the exact decimal text for labelSize and elementSize. For example, 0.50
    // round-trips with its scale instead of becoming the binary double 0.5.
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
    // With nillable and type Long, a null minLen is written as an empty element carrying
    // xsi:nil="true" rather than being dropped. This lets the receiver tell an explicit "no
    // minimum" from a missing element.
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long minLen;
    // maxLen follows the same nil rule as minLen. No check here keeps minLen at or below maxLen.
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long maxLen;
    protected long securityLevel;
    // maskedTextLength is primitive, so it is always sent, and 0 is sent when never set.
    protected long maskedTextLength;
    @XmlElement(required = true)
    protected String indexType;
    // includeInEquals is last in propOrder, so it must stay the final element of the request.
    protected boolean includeInEquals;

    /**
     * 获取ticket属性的值。
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // Returns the stored array itself; changes made through it alter this request.
        return ticket;
    }

    /**
     * 设置ticket属性的值。
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setTicket(byte[] value) {
        // Keeps the caller's array without copying. Later changes by the caller show up in the
        // sent ticket.
        this.ticket = value;
    }

    /**
     * 获取className属性的值。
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
     * 设置className属性的值。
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
     * 获取fieldName属性的值。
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
     * 设置fieldName属性的值。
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
     * 获取isRequired属性的值。
     * 
     */
    public boolean isIsRequired() {
        return isRequired;
    }

    /**
     * 设置isRequired属性的值。
     * 
     */
    public void setIsRequired(boolean value) {
        this.isRequired = value;
    }

    /**
     * 获取isUnique属性的值。
     * 
     */
    public boolean isIsUnique() {
        return isUnique;
    }

    /**
     * 设置isUnique属性的值。
     * 
     */
    public void setIsUnique(boolean value) {
        this.isUnique = value;
    }

    /**
     * 获取hidden属性的值。
     * 
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * 设置hidden属性的值。
     * 
     */
    public void setHidden(boolean value) {
        this.hidden = value;
    }

    /**
     * 获取index属性的值。
     * 
     */
    public boolean isIndex() {
        return index;
    }

    /**
     * 设置index属性的值。
     * 
     */
    public void setIndex(boolean value) {
        this.index = value;
    }

    /**
     * 获取indexedBMI属性的值。
     * 
     */
    public boolean isIndexedBMI() {
        return indexedBMI;
    }

    /**
     * 设置indexedBMI属性的值。
     * 
     */
    public void setIndexedBMI(boolean value) {
        this.indexedBMI = value;
    }

    /**
     * 获取propertyWalkerSource属性的值。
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
     * 设置propertyWalkerSource属性的值。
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
     * 获取linguisticSource属性的值。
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
     * 设置linguisticSource属性的值。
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
     * 获取linguisticFunction属性的值。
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
     * 设置linguisticFunction属性的值。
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
     * 获取description属性的值。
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
     * 设置description属性的值。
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
     * 获取newRow属性的值。
     * 
     */
    public boolean isNewRow() {
        return newRow;
    }

    /**
     * 设置newRow属性的值。
     * 
     */
    public void setNewRow(boolean value) {
        this.newRow = value;
    }

    /**
     * 获取disableFieldHint属性的值。
     * 
     */
    public boolean isDisableFieldHint() {
        return disableFieldHint;
    }

    /**
     * 设置disableFieldHint属性的值。
     * 
     */
    public void setDisableFieldHint(boolean value) {
        this.disableFieldHint = value;
    }

    /**
     * 获取position属性的值。
     * 
     */
    public long getPosition() {
        return position;
    }

    /**
     * 设置position属性的值。
     * 
     */
    public void setPosition(long value) {
        this.position = value;
    }

    /**
     * 获取emptyColumnsBefore属性的值。
     * 
     */
    public long getEmptyColumnsBefore() {
        return emptyColumnsBefore;
    }

    /**
     * 设置emptyColumnsBefore属性的值。
     * 
     */
    public void setEmptyColumnsBefore(long value) {
        this.emptyColumnsBefore = value;
    }

    /**
     * 获取spanOver属性的值。
     * 
     */
    public long getSpanOver() {
        return spanOver;
    }

    /**
     * 设置spanOver属性的值。
     * 
     */
    public void setSpanOver(long value) {
        this.spanOver = value;
    }

    /**
     * 获取labelPosition属性的值。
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
     * 设置labelPosition属性的值。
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
     * 获取labelSize属性的值。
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
     * 设置labelSize属性的值。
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
     * 获取elementSize属性的值。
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
     * 设置elementSize属性的值。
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
     * 获取backgroundColor属性的值。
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
     * 设置backgroundColor属性的值。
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
     * 获取labelColor属性的值。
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
     * 设置labelColor属性的值。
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
     * 获取fontColor属性的值。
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
     * 设置fontColor属性的值。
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
     * 获取fieldCSS属性的值。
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
     * 设置fieldCSS属性的值。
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
     * 获取defaultValue属性的值。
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
     * 设置defaultValue属性的值。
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
     * 获取pattern属性的值。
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
     * 设置pattern属性的值。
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
     * 获取minLen属性的值。
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMinLen() {
        return minLen;
    }

    /**
     * 设置minLen属性的值。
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
     * 获取maxLen属性的值。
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
     * 设置maxLen属性的值。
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
     * 获取securityLevel属性的值。
     * 
     */
    public long getSecurityLevel() {
        return securityLevel;
    }

    /**
     * 设置securityLevel属性的值。
     * 
     */
    public void setSecurityLevel(long value) {
        this.securityLevel = value;
    }

    /**
     * 获取maskedTextLength属性的值。
     * 
     */
    public long getMaskedTextLength() {
        return maskedTextLength;
    }

    /**
     * 设置maskedTextLength属性的值。
     * 
     */
    public void setMaskedTextLength(long value) {
        this.maskedTextLength = value;
    }

    /**
     * 获取indexType属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIndexType() {
        return indexType;
    }

    /**
     * 设置indexType属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIndexType(String value) {
        this.indexType = value;
    }

    /**
     * 获取includeInEquals属性的值。
     * 
     */
    public boolean isIncludeInEquals() {
        return includeInEquals;
    }

    /**
     * 设置includeInEquals属性的值。
     * 
     */
    public void setIncludeInEquals(boolean value) {
        this.includeInEquals = value;
    }

}
