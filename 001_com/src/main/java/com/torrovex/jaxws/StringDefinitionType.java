package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for StringDefinition complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="StringDefinition">
 *   &lt;complexContent>
 *     &lt;extension base="TextFieldDefinition">
 *       &lt;sequence>
 *         &lt;element name="fieldSize" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="indexType" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="htmlField" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StringDefinition", propOrder = {
    "fieldSize",
    "indexType",
    "htmlField"
})
public class StringDefinitionType
    extends TextFieldDefinitionType
    implements Serializable
{

    // These three optional wrappers extend TextFieldDefinition; null leaves the element out.
    protected Long fieldSize;
    // A numeric code that is passed through as a Long without being interpreted here.
    protected Long indexType;
    // A Boolean wrapper, so null means unspecified; guard before unboxing.
    protected Boolean htmlField;

    /**
     * Gets the value of the fieldSize property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getFieldSize() {
        return fieldSize;
    }

    /**
     * Sets the value of the fieldSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setFieldSize(Long value) {
        this.fieldSize = value;
    }

    /**
     * Gets the value of the indexType property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getIndexType() {
        return indexType;
    }

    /**
     * Sets the value of the indexType property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setIndexType(Long value) {
        this.indexType = value;
    }

    /**
     * Gets the value of the htmlField property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isHtmlField() {
        // May return null.
        return htmlField;
    }

    /**
     * Sets the value of the htmlField property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setHtmlField(Boolean value) {
        this.htmlField = value;
    }

}
