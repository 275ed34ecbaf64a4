package com.torrovex.jaxws;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for StreamDefinition complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="StreamDefinition">
 *   &lt;complexContent>
 *     &lt;extension base="FieldDefinition">
 *       &lt;sequence>
 *         &lt;element name="disableDeleteButton" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="disableEditButton" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="disableExternalLinkButton" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="disableInternalLinkButton" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="displayHeight" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/>
 *         &lt;element name="displayInline" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="extendedViewerEnabled" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="displayWidth" type="{http://www.w3.org/2001/XMLSchema}decimal" minOccurs="0"/>
 *         &lt;element name="fileLocation" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="isCharacterStream" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="maxFileSize" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="storeAsFile" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="vLOCS" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="vCOCS" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="extractionTargetFieldDefId" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="buttonsPosition" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamDefinition", propOrder = {
    "disableDeleteButton",
    "disableEditButton",
    "disableExternalLinkButton",
    "disableInternalLinkButton",
    "displayHeight",
    "displayInline",
    "extendedViewerEnabled",
    "displayWidth",
    "fileLocation",
    "isCharacterStream",
    "maxFileSize",
    "storeAsFile",
    "vlocs",
    "vcocs",
    "extractionTargetFieldDefId",
    "buttonsPosition"
})
public class StreamDefinitionType
    extends FieldDefinitionType
    implements Serializable
{

    // Every property here is a wrapper type, so null means the element is absent. That is a
    // different state from false or 0, and callers have to null-check before unboxing.
    protected Boolean disableDeleteButton;
    protected Boolean disableEditButton;
    protected Boolean disableExternalLinkButton;
    protected Boolean disableInternalLinkButton;
    // A decimal size, not an integer; BigDecimal keeps the exact lexical value, so 1.50 and 1.5
    // stay distinct in scale.
    protected BigDecimal displayHeight;
    protected Boolean displayInline;
    protected Boolean extendedViewerEnabled;
    // The schema places displayWidth after extendedViewerEnabled rather than next to
    // displayHeight. The propOrder follows that, so don't move it for symmetry.
    protected BigDecimal displayWidth;
    protected String fileLocation;
    // The Boolean field is named isCharacterStream, which makes JAXB generate the getter
    // isIsCharacterStream; renaming the field changes the element name.
    protected Boolean isCharacterStream;
    // Optional long. When this is null the element is not sent, which is different from sending 0.
    protected Long maxFileSize;
    protected Boolean storeAsFile;
    // The Java field is lowercase while the XML element keeps its mixed case; the name attribute
    // is the only link, and propOrder uses the Java name vlocs.
    @XmlElement(name = "vLOCS")
    protected Long vlocs;
    // Same mapping as vlocs: the element is vCOCS and the field is vcocs. The accessors are named
    // getVCOCS and setVCOCS.
    @XmlElement(name = "vCOCS")
    protected Long vcocs;
    protected Long extractionTargetFieldDefId;
    // This is the last element in the sequence, after every other field that this extension adds
    // to FieldDefinition.
    protected String buttonsPosition;

    /**
     * Gets the value of the disableDeleteButton property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDisableDeleteButton() {
        // Returns a Boolean, not a boolean, so unboxing null in a condition throws
        // NullPointerException.
        return disableDeleteButton;
    }

    /**
     * Sets the value of the disableDeleteButton property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDisableDeleteButton(Boolean value) {
        this.disableDeleteButton = value;
    }

    /**
     * Gets the value of the disableEditButton property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDisableEditButton() {
        return disableEditButton;
    }

    /**
     * Sets the value of the disableEditButton property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDisableEditButton(Boolean value) {
        this.disableEditButton = value;
    }

    /**
     * Gets the value of the disableExternalLinkButton property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDisableExternalLinkButton() {
        return disableExternalLinkButton;
    }

    /**
     * Sets the value of the disableExternalLinkButton property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDisableExternalLinkButton(Boolean value) {
        this.disableExternalLinkButton = value;
    }

    /**
     * Gets the value of the disableInternalLinkButton property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDisableInternalLinkButton() {
        return disableInternalLinkButton;
    }

    /**
     * Sets the value of the disableInternalLinkButton property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDisableInternalLinkButton(Boolean value) {
        this.disableInternalLinkButton = value;
    }

    /**
     * Gets the value of the displayHeight property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getDisplayHeight() {
        return displayHeight;
    }

    /**
     * Sets the value of the displayHeight property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setDisplayHeight(BigDecimal value) {
        this.displayHeight = value;
    }

    /**
     * Gets the value of the displayInline property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDisplayInline() {
        return displayInline;
    }

    /**
     * Sets the value of the displayInline property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDisplayInline(Boolean value) {
        this.displayInline = value;
    }

    /**
     * Gets the value of the extendedViewerEnabled property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isExtendedViewerEnabled() {
        return extendedViewerEnabled;
    }

    /**
     * Sets the value of the extendedViewerEnabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setExtendedViewerEnabled(Boolean value) {
        this.extendedViewerEnabled = value;
    }

    /**
     * Gets the value of the displayWidth property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    public BigDecimal getDisplayWidth() {
        return displayWidth;
    }

    /**
     * Sets the value of the displayWidth property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    public void setDisplayWidth(BigDecimal value) {
        this.displayWidth = value;
    }

    /**
     * Gets the value of the fileLocation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFileLocation() {
        return fileLocation;
    }

    /**
     * Sets the value of the fileLocation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFileLocation(String value) {
        this.fileLocation = value;
    }

    /**
     * Gets the value of the isCharacterStream property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsCharacterStream() {
        // Returns null when the element was absent, so unbox it only after a null check.
        return isCharacterStream;
    }

    /**
     * Sets the value of the isCharacterStream property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsCharacterStream(Boolean value) {
        this.isCharacterStream = value;
    }

    /**
     * Gets the value of the maxFileSize property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Sets the value of the maxFileSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setMaxFileSize(Long value) {
        this.maxFileSize = value;
    }

    /**
     * Gets the value of the storeAsFile property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isStoreAsFile() {
        return storeAsFile;
    }

    /**
     * Sets the value of the storeAsFile property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setStoreAsFile(Boolean value) {
        this.storeAsFile = value;
    }

    /**
     * Gets the value of the vlocs property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getVLOCS() {
        // The getter name follows the XML casing, not the field name.
        return vlocs;
    }

    /**
     * Sets the value of the vlocs property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setVLOCS(Long value) {
        this.vlocs = value;
    }

    /**
     * Gets the value of the vcocs property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getVCOCS() {
        return vcocs;
    }

    /**
     * Sets the value of the vcocs property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setVCOCS(Long value) {
        this.vcocs = value;
    }

    /**
     * Gets the value of the extractionTargetFieldDefId property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getExtractionTargetFieldDefId() {
        return extractionTargetFieldDefId;
    }

    /**
     * Sets the value of the extractionTargetFieldDefId property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setExtractionTargetFieldDefId(Long value) {
        this.extractionTargetFieldDefId = value;
    }

    /**
     * Gets the value of the buttonsPosition property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getButtonsPosition() {
        return buttonsPosition;
    }

    /**
     * Sets the value of the buttonsPosition property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setButtonsPosition(String value) {
        this.buttonsPosition = value;
    }

}
