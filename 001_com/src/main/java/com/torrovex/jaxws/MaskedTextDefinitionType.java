package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MaskedTextDefinition complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="MaskedTextDefinition">
 *   &lt;complexContent>
 *     &lt;extension base="TextFieldDefinition">
 *       &lt;sequence>
 *         &lt;element name="securityLevel" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="maskedTextLength" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MaskedTextDefinition", propOrder = {
    "securityLevel",
    "maskedTextLength"
})
public class MaskedTextDefinitionType
    extends TextFieldDefinitionType
    implements Serializable
{

    // Boxed Long because the element is optional; null means the element was absent, distinct from
    // 0.
    protected Long securityLevel;
    // Also optional and boxed; callers must null-check before unboxing or risk a
    // NullPointerException.
    protected Long maskedTextLength;

    /**
     * Gets the value of the securityLevel property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getSecurityLevel() {
        return securityLevel;
    }

    /**
     * Sets the value of the securityLevel property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setSecurityLevel(Long value) {
        this.securityLevel = value;
    }

    /**
     * Gets the value of the maskedTextLength property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMaskedTextLength() {
        return maskedTextLength;
    }

    /**
     * Sets the value of the maskedTextLength property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setMaskedTextLength(Long value) {
        this.maskedTextLength = value;
    }

}
