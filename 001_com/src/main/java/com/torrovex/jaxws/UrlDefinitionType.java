package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UrlDefinition complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="UrlDefinition">
 *   &lt;complexContent>
 *     &lt;extension base="TextFieldDefinition">
 *       &lt;sequence>
 *         &lt;element name="protocol" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UrlDefinition", propOrder = {
    "protocol"
})
public class UrlDefinitionType
    extends TextFieldDefinitionType
    implements Serializable
{

    // Optional element; with no @XmlElement it takes the field's name. It is marshalled after the
    // inherited TextFieldDefinition content.
    protected String protocol;

    /**
     * Gets the value of the protocol property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProtocol() {
        // Null when protocol was absent, since minOccurs is 0.
        return protocol;
    }

    /**
     * Sets the value of the protocol property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProtocol(String value) {
        // Null removes protocol from the marshalled output; no format check is done.
        this.protocol = value;
    }

}
