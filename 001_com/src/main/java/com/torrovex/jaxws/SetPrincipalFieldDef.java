package com.torrovex.jaxws;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Creates or updates principal field definition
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
    "filter",
    "displayType",
    "type1AllowEmptyValue",
    "minCharsToStart",
    "maxMatches",
    "delay",
    "allowUsers",
    "allowGroups",
    "onlyActiveUsers",
    "includeInEquals"
})
@XmlRootElement(name = "SetPrincipalFieldDef")
public class SetPrincipalFieldDef
    implements Serializable
{

    // The ticket is base64 on the wire. The array is shared, not copied, by the accessors.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected String fieldName;
    protected boolean isRequired;
    protected boolean isUnique;
    protected boolean isMultivalue;
    // A nillable Long: a null multiValueLines is written as xsi:nil="true" instead of being
    // omitted. isMultivalue is a separate primitive, and nothing here ties the two together.
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long multiValueLines;
    protected boolean hidden;
    // In this class the flag is named indexed, while the masked text request names it index. The
    // element names differ, so the two are not interchangeable.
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
    // Primitive layout numbers are always sent, defaulting to 0, with no range check.
    protected long position;
    protected long emptyColumnsBefore;
    protected long spanOver;
    @XmlElement(required = true)
    protected String labelPosition;
    // labelSize and elementSize keep exact decimal scale through BigDecimal.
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
    // Unlike the masked text request, defaultValue here is a nillable Long, not a String. A null
    // is written as xsi:nil.
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long defaultValue;
    @XmlElement(required = true)
    protected String filter;
    @XmlElement(required = true)
    protected String displayType;
    // Primitive, so it is always sent, as false when unset.
    protected boolean type1AllowEmptyValue;
    // minCharsToStart, maxMatches and delay are each nillable. A null is sent as an explicit nil
    // element so the receiver can tell it from 0. No range or sign check is done here.
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long minCharsToStart;
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long maxMatches;
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long delay;
    // allowUsers and allowGroups are independent primitives. Both false is representable and is
    // not rejected here.
    protected boolean allowUsers;
    protected boolean allowGroups;
    protected boolean onlyActiveUsers;
    // includeInEquals is last in propOrder and must remain the final element.
    protected boolean includeInEquals;

    /**
     * 获取ticket属性的值。
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // Returns the stored array directly; changes through it affect this request.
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
        // Stores the caller's array without copying.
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
     * 获取isMultivalue属性的值。
     * 
     */
    public boolean isIsMultivalue() {
        return isMultivalue;
    }

    /**
     * 设置isMultivalue属性的值。
     * 
     */
    public void setIsMultivalue(boolean value) {
        this.isMultivalue = value;
    }

    /**
     * 获取multiValueLines属性的值。
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMultiValueLines() {
        // Null means the element was nil or absent in the message.
        return multiValueLines;
    }

    /**
     * 设置multiValueLines属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setMultiValueLines(Long value) {
        this.multiValueLines = value;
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
     * 获取indexed属性的值。
     * 
     */
    public boolean isIndexed() {
        return indexed;
    }

    /**
     * 设置indexed属性的值。
     * 
     */
    public void setIndexed(boolean value) {
        this.indexed = value;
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
     *     {@link Long }
     *     
     */
    public Long getDefaultValue() {
        // Returns null when the default was sent as nil.
        return defaultValue;
    }

    /**
     * 设置defaultValue属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setDefaultValue(Long value) {
        this.defaultValue = value;
    }

    /**
     * 获取filter属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFilter() {
        return filter;
    }

    /**
     * 设置filter属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFilter(String value) {
        this.filter = value;
    }

    /**
     * 获取displayType属性的值。
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDisplayType() {
        return displayType;
    }

    /**
     * 设置displayType属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDisplayType(String value) {
        this.displayType = value;
    }

    /**
     * 获取type1AllowEmptyValue属性的值。
     * 
     */
    public boolean isType1AllowEmptyValue() {
        return type1AllowEmptyValue;
    }

    /**
     * 设置type1AllowEmptyValue属性的值。
     * 
     */
    public void setType1AllowEmptyValue(boolean value) {
        this.type1AllowEmptyValue = value;
    }

    /**
     * 获取minCharsToStart属性的值。
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMinCharsToStart() {
        return minCharsToStart;
    }

    /**
     * 设置minCharsToStart属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setMinCharsToStart(Long value) {
        this.minCharsToStart = value;
    }

    /**
     * 获取maxMatches属性的值。
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMaxMatches() {
        return maxMatches;
    }

    /**
     * 设置maxMatches属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setMaxMatches(Long value) {
        this.maxMatches = value;
    }

    /**
     * 获取delay属性的值。
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getDelay() {
        return delay;
    }

    /**
     * 设置delay属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setDelay(Long value) {
        this.delay = value;
    }

    /**
     * 获取allowUsers属性的值。
     * 
     */
    public boolean isAllowUsers() {
        return allowUsers;
    }

    /**
     * 设置allowUsers属性的值。
     * 
     */
    public void setAllowUsers(boolean value) {
        this.allowUsers = value;
    }

    /**
     * 获取allowGroups属性的值。
     * 
     */
    public boolean isAllowGroups() {
        return allowGroups;
    }

    /**
     * 设置allowGroups属性的值。
     * 
     */
    public void setAllowGroups(boolean value) {
        this.allowGroups = value;
    }

    /**
     * 获取onlyActiveUsers属性的值。
     * 
     */
    public boolean isOnlyActiveUsers() {
        return onlyActiveUsers;
    }

    /**
     * 设置onlyActiveUsers属性的值。
     * 
     */
    public void setOnlyActiveUsers(boolean value) {
        this.onlyActiveUsers = value;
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
