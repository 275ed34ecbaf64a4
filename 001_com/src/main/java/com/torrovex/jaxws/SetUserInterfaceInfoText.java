package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *                 <remarks>
 *                     <h2><b>Sets the text contents of a specified user interface information area.</b></h2>
 *                 </remarks>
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
 *         &lt;element name="ticket" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/&gt;
 *         &lt;element name="area" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="valList" type="MatchingAttributeType" maxOccurs="unbounded" minOccurs="0" nillable="true"/&gt;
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
    "ticket",
    "area",
    "valList"
})
@XmlRootElement(name = "SetUserInterfaceInfoText")
public class SetUserInterfaceInfoText
    implements Serializable
{

    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String area;
    // Repeats from zero to any number of times, and each item may be nil. A null entry in the list
    // is written as an xsi:nil element, while an empty list writes nothing at all.
    @XmlElement(nillable = true)
    protected List<MatchingAttributeType> valList;

    /**
     * Ruft den Wert der ticket-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        return ticket;
    }

    /**
     * Legt den Wert der ticket-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    /**
     * Ruft den Wert der area-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArea() {
        return area;
    }

    /**
     * Legt den Wert der area-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArea(String value) {
        this.area = value;
    }

    /**
     * Gets the value of the valList property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the valList property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getValList().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MatchingAttributeType }
     * 
     * 
     */
    public List<MatchingAttributeType> getValList() {
        // The list is created lazily, so this getter never returns null. Calling it once on an
        // unset field creates an empty list, which is then marshalled as no elements.
        if (valList == null) {
            valList = new ArrayList<MatchingAttributeType>();
        }
        // Returns the live list and not a copy. Callers add items through it, which is why the
        // class has no setter.
        return this.valList;
    }

}
