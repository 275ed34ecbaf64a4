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
 *         &lt;element name="SetTimeStampFieldDefResult" type="StatusType"/&gt;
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
    "setTimeStampFieldDefResult"
})
@XmlRootElement(name = "SetTimeStampFieldDefResponse")
public class SetTimeStampFieldDefResponse
    implements Serializable
{

    // The explicit name gives the capitalised element SetTimeStampFieldDefResult, which differs
    // from the Java field name. Renaming the field does not change the XML as long as this name
    // attribute stays.
    @XmlElement(name = "SetTimeStampFieldDefResult", required = true)
    protected StatusType setTimeStampFieldDefResult;

    /**
     * Ruft den Wert der setTimeStampFieldDefResult-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetTimeStampFieldDefResult() {
        // Returns null if the response carried no result element, since JAXB does not enforce
        // required without validation.
        return setTimeStampFieldDefResult;
    }

    /**
     * Legt den Wert der setTimeStampFieldDefResult-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetTimeStampFieldDefResult(StatusType value) {
        this.setTimeStampFieldDefResult = value;
    }

}
