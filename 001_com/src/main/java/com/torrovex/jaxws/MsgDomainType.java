package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MsgDomain complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="MsgDomain">
 *   &lt;complexContent>
 *     &lt;extension base="RegisteredObject">
 *       &lt;sequence>
 *         &lt;element name="Message" type="Message" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Domain" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MsgDomain", propOrder = {
    "message"
})
public class MsgDomainType
    extends RegisteredObjectType
    implements Serializable
{

    // nillable lets entries be null in the list, written as xsi:nil elements.
    @XmlElement(name = "Message", nillable = true)
    protected List<MessageType> message;
    // Bound as an XML attribute, not an element; required is not enforced when marshalling.
    @XmlAttribute(name = "Domain", required = true)
    protected String domain;

    /**
     * Gets the value of the message property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the message property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMessage().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MessageType }
     * 
     * 
     */
    public List<MessageType> getMessage() {
        // Created lazily so callers always get a list and can add to it; there is no setter, so
        // this list is the only way to fill the field.
        if (message == null) {
            message = new ArrayList<MessageType>();
        }
        // Returns the live list, not a copy; changes made by the caller go straight into the
        // marshalled output.
        return this.message;
    }

    /**
     * Gets the value of the domain property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Sets the value of the domain property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDomain(String value) {
        this.domain = value;
    }

}
