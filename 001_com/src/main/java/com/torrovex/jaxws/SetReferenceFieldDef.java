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
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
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
 *         &lt;element name="linkedClassName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="displayType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="type1AllowEmptyValue" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="minCharsToStart" type="{http://www.w3.org/2001/XMLSchema}long" nillable="true"/>
 *         &lt;element name="maxMatches" type="{http://www.w3.org/2001/XMLSchema}long" nillable="true"/>
 *         &lt;element name="delay" type="{http://www.w3.org/2001/XMLSchema}long" nillable="true"/>
 *         &lt;element name="listOfFieldsToLink" type="ArrayOflistOfFieldsToLinkItem_string_type"/>
 *         &lt;element name="caseInsensitiveSort" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="includeInEquals" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="treeStructureRoot" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="autocompleteT2" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ticket", "className", "fieldName", "isRequired", "isUnique",
        "isMultivalue", "multiValueLines", "hidden", "indexed", "indexedBMI",
        "propertyWalkerSource", "linguisticSource", "linguisticFunction", "description",
        "newRow", "disableFieldHint", "position", "emptyColumnsBefore", "spanOver",
        "labelPosition", "labelSize", "elementSize", "backgroundColor", "labelColor",
        "fontColor", "fieldCSS", "defaultValue", "linkedClassName", "filter",
        "displayType", "type1AllowEmptyValue", "minCharsToStart", "maxMatches", "delay",
        "listOfFieldsToLink", "caseInsensitiveSort", "includeInEquals", "treeStructureRoot",
        "autocompleteT2"})
@XmlRootElement(name = "SetReferenceFieldDef")
public class SetReferenceFieldDef
        implements Serializable {

    // The ticket is mapped as xs:base64Binary, so these bytes are sent base64-encoded and decoded
    // back to raw bytes on the other side. The getter and setter hand over the same array
    // reference, so changing it afterwards also changes what gets marshalled.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected String fieldName;
    // Primitive booleans can never be null. An absent element therefore unmarshals as false, and
    // on output the element is always written. Code that reads this class cannot tell "not sent"
    // apart from false.
    protected boolean isRequired;
    protected boolean isUnique;
    protected boolean isMultivalue;
    // The wrapper Long type, together with nillable = true, means a null here is written as an
    // xsi:nil element and not left out. The element must always be present because it is required,
    // but it may carry no value.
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
    // The primitive long means position, emptyColumnsBefore and spanOver default to 0 and are
    // always written. A caller that never sets them sends 0 and not an empty element.
    protected long position;
    protected long emptyColumnsBefore;
    protected long spanOver;
    @XmlElement(required = true)
    protected String labelPosition;
    // xs:decimal maps to BigDecimal, so sizes keep their exact scale. For example, 1.50 is sent as
    // "1.50" and not as 1.5. With required = true the element must appear, but a null reference
    // still leaves it out when marshalling.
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
    // Like multiValueLines, defaultValue is a nillable Long. A null is sent as an explicit nil
    // element, while any other number is sent as an xs:long.
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long defaultValue;
    @XmlElement(required = true)
    protected String linkedClassName;
    @XmlElement(required = true)
    protected String filter;
    @XmlElement(required = true)
    protected String displayType;
    protected boolean type1AllowEmptyValue;
    // The three autocomplete limits, minCharsToStart, maxMatches and delay, are nillable Longs.
    // Each one can be sent as nil on its own, independently of the others.
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long minCharsToStart;
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long maxMatches;
    @XmlElement(required = true, type = Long.class, nillable = true)
    protected Long delay;
    // The schema type ArrayOflistOfFieldsToLinkItem_string_type binds to this Java class. The
    // array wrapper element is required, so an empty list should still be sent as an empty wrapper
    // and not as null.
    @XmlElement(required = true)
    protected ArrayOflistOfFieldsToLinkItemStringType listOfFieldsToLink;
    protected boolean caseInsensitiveSort;
    protected boolean includeInEquals;
    @XmlElement(required = true)
    protected String treeStructureRoot;
    // autocompleteT2 is the last entry in propOrder. Any new field has to be added to propOrder as
    // well, or JAXB will reject the class when it builds its context.
    protected boolean autocompleteT2;

    /**
     * Gets the value of the ticket property.
     *
     * @return possible object is
     * byte[]
     */
    public byte[] getTicket() {
        // Returns the array itself, not a copy.
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     *
     * @param value allowed object is
     *              byte[]
     */
    public void setTicket(byte[] value) {
        // Stores the caller's array without copying it.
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
        // JAXB names boolean getters with "is" plus the property name. A property that is already
        // called isRequired therefore produces isIsRequired. Renaming this getter would not change
        // the XML, because FIELD access binds to the fields and not to the accessors.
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
        // May return null when the element arrived as nil.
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
        // May return null when the element arrived as nil.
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
     * Gets the value of the linkedClassName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLinkedClassName() {
        return linkedClassName;
    }

    /**
     * Sets the value of the linkedClassName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLinkedClassName(String value) {
        this.linkedClassName = value;
    }

    /**
     * Gets the value of the filter property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Sets the value of the filter property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFilter(String value) {
        this.filter = value;
    }

    /**
     * Gets the value of the displayType property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDisplayType() {
        return displayType;
    }

    /**
     * Sets the value of the displayType property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDisplayType(String value) {
        this.displayType = value;
    }

    /**
     * Gets the value of the type1AllowEmptyValue property.
     */
    public boolean isType1AllowEmptyValue() {
        return type1AllowEmptyValue;
    }

    /**
     * Sets the value of the type1AllowEmptyValue property.
     */
    public void setType1AllowEmptyValue(boolean value) {
        this.type1AllowEmptyValue = value;
    }

    /**
     * Gets the value of the minCharsToStart property.
     *
     * @return possible object is
     * {@link Long }
     */
    public Long getMinCharsToStart() {
        // May return null when the element arrived as nil.
        return minCharsToStart;
    }

    /**
     * Sets the value of the minCharsToStart property.
     *
     * @param value allowed object is
     *              {@link Long }
     */
    public void setMinCharsToStart(Long value) {
        this.minCharsToStart = value;
    }

    /**
     * Gets the value of the maxMatches property.
     *
     * @return possible object is
     * {@link Long }
     */
    public Long getMaxMatches() {
        return maxMatches;
    }

    /**
     * Sets the value of the maxMatches property.
     *
     * @param value allowed object is
     *              {@link Long }
     */
    public void setMaxMatches(Long value) {
        this.maxMatches = value;
    }

    /**
     * Gets the value of the delay property.
     *
     * @return possible object is
     * {@link Long }
     */
    public Long getDelay() {
        return delay;
    }

    /**
     * Sets the value of the delay property.
     *
     * @param value allowed object is
     *              {@link Long }
     */
    public void setDelay(Long value) {
        this.delay = value;
    }

    /**
     * Gets the value of the listOfFieldsToLink property.
     *
     * @return possible object is
     * {@link ArrayOflistOfFieldsToLinkItemStringType }
     */
    public ArrayOflistOfFieldsToLinkItemStringType getListOfFieldsToLink() {
        // Returns the live wrapper object, so changes to its contents show up in this request.
        return listOfFieldsToLink;
    }

    /**
     * Sets the value of the listOfFieldsToLink property.
     *
     * @param value allowed object is
     *              {@link ArrayOflistOfFieldsToLinkItemStringType }
     */
    public void setListOfFieldsToLink(ArrayOflistOfFieldsToLinkItemStringType value) {
        this.listOfFieldsToLink = value;
    }

    /**
     * Gets the value of the caseInsensitiveSort property.
     */
    public boolean isCaseInsensitiveSort() {
        return caseInsensitiveSort;
    }

    /**
     * Sets the value of the caseInsensitiveSort property.
     */
    public void setCaseInsensitiveSort(boolean value) {
        this.caseInsensitiveSort = value;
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

    /**
     * Gets the value of the treeStructureRoot property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTreeStructureRoot() {
        return treeStructureRoot;
    }

    /**
     * Sets the value of the treeStructureRoot property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTreeStructureRoot(String value) {
        this.treeStructureRoot = value;
    }

    /**
     * Gets the value of the autocompleteT2 property.
     */
    public boolean isAutocompleteT2() {
        return autocompleteT2;
    }

    /**
     * Sets the value of the autocompleteT2 property.
     */
    public void setAutocompleteT2(boolean value) {
        this.autocompleteT2 = value;
    }

}
