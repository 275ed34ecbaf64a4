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
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SortSearchTinyResult" type="{http://www.w3.org/2001/XMLSchema}long" maxOccurs="unbounded"/>
 *         &lt;element name="status" type="Status"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sortSearchTinyResult",
    "status"
})
@XmlRootElement(name = "SortSearchTinyResponse")
public class SortSearchTinyResponse
    implements Serializable
{

    // There is no required flag here, so an empty list is allowed when marshalling. The type =
    // Long.class setting maps each element to a boxed Long.
    @XmlElement(name = "SortSearchTinyResult", type = Long.class)
    protected List<Long> sortSearchTinyResult;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the sortSearchTinyResult property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the sortSearchTinyResult property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getSortSearchTinyResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Long }
     * 
     * 
     */
    public List<Long> getSortSearchTinyResult() {
        // Lazily creating the list means the getter never returns null; with no element present it
        // yields an empty list.
        if (sortSearchTinyResult == null) {
            sortSearchTinyResult = new ArrayList<Long>();
        }
        // The live list is returned, so callers mutate it in place; the class has no setter.
        return this.sortSearchTinyResult;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setStatus(StatusType value) {
        this.status = value;
    }

}
