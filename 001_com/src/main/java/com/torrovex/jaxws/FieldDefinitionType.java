package com.torrovex.jaxws;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für FieldDefinition complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldDefinition", propOrder = {
    "fieldDefinitionId",
    "caption",
    "screenInfo",
    "description",
    "hidden",
    "readOnly",
    "multiValue",
    "multiValueLines",
    "name",
    "required",
    "storageId",
    "uniqueValue",
    "indexedBMI",
    "indexedClassic",
    "backgroundColor",
    "backgroundLightColor",
    "fieldTitle",
    "fontColor",
    "labelColor",
    "elementSize",
    "layoutPosition",
    "newRow",
    "disableFieldHint",
    "emptyColumnsBefore",
    "spanOver",
    "labelPosition",
    "labelSize",
    "fieldCSS",
    "linguisticSource",
    "linguisticFunction",
    "propertyWalkerSource",
    "includeInEquals"
})
@XmlSeeAlso({
    // JAXB needs these subclasses listed so that it can bind them when an instance of this
    // abstract type is marshalled or unmarshalled; a subclass left out of this list is not known
    // to the context through this class.
    FieldDefinitionLinkType.class,
    ReferenceDefinitionType.class,
    IdGeneratorType.class,
    StreamDefinitionType.class,
    NumberFieldDefinitionType.class,
    TimeStampDefinitionType.class,
    TextFieldDefinitionType.class
})
public abstract class FieldDefinitionType
    extends ProtectedObjectType
    implements Serializable
{

    // The XML element is named with a capital F, unlike the Java field, so a document that uses
    // "fieldDefinitionId" will not bind here.
    @XmlElement(name = "FieldDefinitionId")
    protected String fieldDefinitionId;
    // The caption is carried as a list of string pairs, not as one string; null means the element
    // was absent.
    protected ArrayOfStringPairOfcaptionKeyStringType caption;
    protected ArrayOfStringPairOfscreenInfoKeyStringType screenInfo;
    // With field access every non-transient field here is mapped, and the element order on the
    // wire follows propOrder, not the order of declaration.
    protected String description;
    // The Boolean flags are wrapper types, so null means the element was absent; callers must not
    // unbox them without a null check.
    protected Boolean hidden;
    protected Boolean readOnly;
    protected Boolean multiValue;
    // Long rather than long, so an absent element stays null instead of becoming zero.
    protected Long multiValueLines;
    // This is the only element of the type marked required, so the schema expects a name on every
    // field definition.
    @XmlElement(required = true)
    protected String name;
    protected Boolean required;
    protected Long storageId;
    protected Boolean uniqueValue;
    protected Boolean indexedBMI;
    protected Boolean indexedClassic;
    protected String backgroundColor;
    protected String backgroundLightColor;
    protected String fieldTitle;
    protected String fontColor;
    protected String labelColor;
    // BigDecimal keeps the decimal value exactly as it was written in the XML, with no binary
    // rounding.
    protected BigDecimal elementSize;
    // The element name starts with a capital L, unlike the field name, and must match the schema
    // exactly.
    @XmlElement(name = "LayoutPosition")
    protected Long layoutPosition;
    protected Boolean newRow;
    protected Boolean disableFieldHint;
    protected Long emptyColumnsBefore;
    protected Long spanOver;
    protected Long labelPosition;
    protected BigDecimal labelSize;
    protected String fieldCSS;
    protected Long linguisticSource;
    protected String linguisticFunction;
    protected String propertyWalkerSource;
    // Null here means the element was absent and is distinct from false.
    protected Boolean includeInEquals;

    /**
     * Ruft den Wert der fieldDefinitionId-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldDefinitionId() {
        return fieldDefinitionId;
    }

    /**
     * Legt den Wert der fieldDefinitionId-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldDefinitionId(String value) {
        this.fieldDefinitionId = value;
    }

    /**
     * Ruft den Wert der caption-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfStringPairOfcaptionKeyStringType }
     *     
     */
    public ArrayOfStringPairOfcaptionKeyStringType getCaption() {
        return caption;
    }

    /**
     * Legt den Wert der caption-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfStringPairOfcaptionKeyStringType }
     *     
     */
    public void setCaption(ArrayOfStringPairOfcaptionKeyStringType value) {
        this.caption = value;
    }

    /**
     * Ruft den Wert der screenInfo-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfStringPairOfscreenInfoKeyStringType }
     *     
     */
    public ArrayOfStringPairOfscreenInfoKeyStringType getScreenInfo() {
        return screenInfo;
    }

    /**
     * Legt den Wert der screenInfo-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfStringPairOfscreenInfoKeyStringType }
     *     
     */
    public void setScreenInfo(ArrayOfStringPairOfscreenInfoKeyStringType value) {
        this.screenInfo = value;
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
     * Ruft den Wert der hidden-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isHidden() {
        // This may return null, so a caller that needs a primitive boolean must handle the absent
        // case first.
        return hidden;
    }

    /**
     * Legt den Wert der hidden-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setHidden(Boolean value) {
        this.hidden = value;
    }

    /**
     * Ruft den Wert der readOnly-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Legt den Wert der readOnly-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setReadOnly(Boolean value) {
        this.readOnly = value;
    }

    /**
     * Ruft den Wert der multiValue-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isMultiValue() {
        return multiValue;
    }

    /**
     * Legt den Wert der multiValue-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setMultiValue(Boolean value) {
        this.multiValue = value;
    }

    /**
     * Ruft den Wert der multiValueLines-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMultiValueLines() {
        return multiValueLines;
    }

    /**
     * Legt den Wert der multiValueLines-Eigenschaft fest.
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
     * Ruft den Wert der name-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Legt den Wert der name-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Ruft den Wert der required-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isRequired() {
        return required;
    }

    /**
     * Legt den Wert der required-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setRequired(Boolean value) {
        this.required = value;
    }

    /**
     * Ruft den Wert der storageId-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getStorageId() {
        return storageId;
    }

    /**
     * Legt den Wert der storageId-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setStorageId(Long value) {
        this.storageId = value;
    }

    /**
     * Ruft den Wert der uniqueValue-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isUniqueValue() {
        return uniqueValue;
    }

    /**
     * Legt den Wert der uniqueValue-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setUniqueValue(Boolean value) {
        this.uniqueValue = value;
    }

    /**
     * Ruft den Wert der indexedBMI-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIndexedBMI() {
        return indexedBMI;
    }

    /**
     * Legt den Wert der indexedBMI-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIndexedBMI(Boolean value) {
        this.indexedBMI = value;
    }

    /**
     * Ruft den Wert der indexedClassic-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIndexedClassic() {
        return indexedClassic;
    }

    /**
     * Legt den Wert der indexedClassic-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIndexedClassic(Boolean value) {
        this.indexedClassic = value;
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
     * Ruft den Wert der backgroundLightColor-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBackgroundLightColor() {
        return backgroundLightColor;
    }

    /**
     * Legt den Wert der backgroundLightColor-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBackgroundLightColor(String value) {
        this.backgroundLightColor = value;
    }

    /**
     * Ruft den Wert der fieldTitle-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFieldTitle() {
        return fieldTitle;
    }

    /**
     * Legt den Wert der fieldTitle-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFieldTitle(String value) {
        this.fieldTitle = value;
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
     * Ruft den Wert der elementSize-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getElementSize() {
        // This returns the stored BigDecimal as it is; nothing here checks its scale or its range.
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
     * Ruft den Wert der layoutPosition-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getLayoutPosition() {
        return layoutPosition;
    }

    /**
     * Legt den Wert der layoutPosition-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setLayoutPosition(Long value) {
        this.layoutPosition = value;
    }

    /**
     * Ruft den Wert der newRow-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isNewRow() {
        return newRow;
    }

    /**
     * Legt den Wert der newRow-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setNewRow(Boolean value) {
        this.newRow = value;
    }

    /**
     * Ruft den Wert der disableFieldHint-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDisableFieldHint() {
        return disableFieldHint;
    }

    /**
     * Legt den Wert der disableFieldHint-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDisableFieldHint(Boolean value) {
        this.disableFieldHint = value;
    }

    /**
     * Ruft den Wert der emptyColumnsBefore-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getEmptyColumnsBefore() {
        return emptyColumnsBefore;
    }

    /**
     * Legt den Wert der emptyColumnsBefore-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setEmptyColumnsBefore(Long value) {
        this.emptyColumnsBefore = value;
    }

    /**
     * Ruft den Wert der spanOver-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getSpanOver() {
        return spanOver;
    }

    /**
     * Legt den Wert der spanOver-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setSpanOver(Long value) {
        this.spanOver = value;
    }

    /**
     * Ruft den Wert der labelPosition-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getLabelPosition() {
        return labelPosition;
    }

    /**
     * Legt den Wert der labelPosition-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setLabelPosition(Long value) {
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
     * Ruft den Wert der linguisticSource-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getLinguisticSource() {
        return linguisticSource;
    }

    /**
     * Legt den Wert der linguisticSource-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setLinguisticSource(Long value) {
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
     * Ruft den Wert der includeInEquals-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIncludeInEquals() {
        return includeInEquals;
    }

    /**
     * Legt den Wert der includeInEquals-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIncludeInEquals(Boolean value) {
        this.includeInEquals = value;
    }

}
