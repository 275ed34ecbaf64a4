package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * 
 *                 <remarks/>
 *             
 * 
 * <p>Java-Klasse f√ºr anonymous complex type.
 * 
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="SetUrlFieldDefResult" type="StatusType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setUrlFieldDefResult"
})
@XmlRootElement(name = "SetUrlFieldDefResponse")
public class SetUrlFieldDefResponse
    implements Serializable
{

    // The explicit name gives the capitalised element SetUrlFieldDefResult. The Java field can be
    // renamed without changing the XML.
    @XmlElement(name = "SetUrlFieldDefResult", required = true)
    protected StatusType setUrlFieldDefResult;

    /**
     * Ruft den Wert der setUrlFieldDefResult-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetUrlFieldDefResult() {
        // Null if the element was missing, because required is not enforced unless validation is
        // on.
        return setUrlFieldDefResult;
    }

    /**
     * Legt den Wert der setUrlFieldDefResult-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetUrlFieldDefResult(StatusType value) {
        this.setUrlFieldDefResult = value;
    }

}
