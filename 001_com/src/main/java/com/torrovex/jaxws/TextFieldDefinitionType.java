package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TextFieldDefinition complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TextFieldDefinition">
 *   &lt;complexContent>
 *     &lt;extension base="FieldDefinition">
 *       &lt;sequence>
 *         &lt;element name="defaultValue" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="maxLen" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="minLen" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="pattern" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TextFieldDefinition", propOrder = {
    "defaultValue",
    "maxLen",
    "minLen",
    "pattern"
})
@XmlSeeAlso({
    // The subtypes are registered so that an abstract field definition can unmarshal into a
    // concrete class chosen by xsi:type.
    MaskedTextDefinitionType.class,
    StringDefinitionType.class,
    UrlDefinitionType.class
})
public abstract class TextFieldDefinitionType
    extends FieldDefinitionType
    implements Serializable
{

    protected String defaultValue;
    // JAXBElement wraps the value so an explicit nil element can be told apart from an absent one.
    // A null field means absent, while a wrapper holding a null value means nil.
    @XmlElementRef(name = "maxLen", namespace = "http://filero.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Integer> maxLen;
    // Same nil-versus-absent handling as maxLen. The int values are boxed in the wrapper and never
    // unwrapped or checked here.
    @XmlElementRef(name = "minLen", namespace = "http://filero.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Integer> minLen;
    // Stored as a raw string and never compiled or validated in this class.
    protected String pattern;

    /**
     * Gets the value of the defaultValue property.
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
     * Sets the value of the defaultValue property.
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
     * Gets the value of the maxLen property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Integer }{@code >}
     *     
     */
    public JAXBElement<Integer> getMaxLen() {
        // Callers must unwrap with getValue(), which may itself return null for a nil element.
        return maxLen;
    }

    /**
     * Sets the value of the maxLen property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Integer }{@code >}
     *     
     */
    public void setMaxLen(JAXBElement<Integer> value) {
        this.maxLen = value;
    }

    /**
     * Gets the value of the minLen property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link Integer }{@code >}
     *     
     */
    public JAXBElement<Integer> getMinLen() {
        return minLen;
    }

    /**
     * Sets the value of the minLen property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link Integer }{@code >}
     *     
     */
    public void setMinLen(JAXBElement<Integer> value) {
        this.minLen = value;
    }

    /**
     * Gets the value of the pattern property.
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
     * Sets the value of the pattern property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPattern(String value) {
        this.pattern = value;
    }

}
