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
 *         &lt;element name="SetUserInterfaceInfoTextResult" type="StringStatusType"/&gt;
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
    "setUserInterfaceInfoTextResult"
})
@XmlRootElement(name = "SetUserInterfaceInfoTextResponse")
public class SetUserInterfaceInfoTextResponse
    implements Serializable
{

    // The explicit capitalised element name keeps the XML separate from the Java field name.
    // Unlike the other responses, this result is a StringStatusType.
    @XmlElement(name = "SetUserInterfaceInfoTextResult", required = true)
    protected StringStatusType setUserInterfaceInfoTextResult;

    /**
     * Ruft den Wert der setUserInterfaceInfoTextResult-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getSetUserInterfaceInfoTextResult() {
        // Null if the response had no result element.
        return setUserInterfaceInfoTextResult;
    }

    /**
     * Legt den Wert der setUserInterfaceInfoTextResult-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setSetUserInterfaceInfoTextResult(StringStatusType value) {
        this.setUserInterfaceInfoTextResult = value;
    }

}
