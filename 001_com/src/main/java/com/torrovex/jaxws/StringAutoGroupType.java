package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for StringAutoGroup complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="StringAutoGroup">
 *   &lt;complexContent>
 *     &lt;extension base="AutoGroup">
 *       &lt;sequence>
 *         &lt;element name="StartPos" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="EndPos" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StringAutoGroup", propOrder = {
    "startPos",
    "endPos"
})
public class StringAutoGroupType
    extends AutoGroupType
    implements Serializable
{

    // The capitalized XML element names are mapped onto lowercase fields, and propOrder refers to
    // them by the Java names startPos and endPos.
    @XmlElement(name = "StartPos")
    protected Long startPos;
    // Both positions are optional and independent; this class does not enforce any order between
    // startPos and endPos.
    @XmlElement(name = "EndPos")
    protected Long endPos;

    /**
     * Gets the value of the startPos property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getStartPos() {
        // Returns null when the element is absent; there is no default of 0.
        return startPos;
    }

    /**
     * Sets the value of the startPos property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setStartPos(Long value) {
        this.startPos = value;
    }

    /**
     * Gets the value of the endPos property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getEndPos() {
        return endPos;
    }

    /**
     * Sets the value of the endPos property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setEndPos(Long value) {
        this.endPos = value;
    }

}
