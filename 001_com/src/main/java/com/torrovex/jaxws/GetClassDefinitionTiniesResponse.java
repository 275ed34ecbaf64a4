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
 * Получить классы без спсика свойств
 * 
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getClassDefinitionTiniesResult",
    "status"
})
@XmlRootElement(name = "GetClassDefinitionTiniesResponse")
public class GetClassDefinitionTiniesResponse
    implements Serializable
{

    /**
     * Классы без спсика свойств
     */
    @XmlElement(name = "GetClassDefinitionTiniesResult", required = true)
    protected List<ClassDefinitionTinyType> getClassDefinitionTiniesResult;
    // status is written after all result items, following propOrder.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getClassDefinitionTiniesResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getClassDefinitionTiniesResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetClassDefinitionTiniesResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ClassDefinitionTinyType }
     * 
     * 
     */
    public List<ClassDefinitionTinyType> getGetClassDefinitionTiniesResult() {
        // The list is created lazily, so this getter never returns null and an absent result reads
        // as empty.
        if (getClassDefinitionTiniesResult == null) {
            // Each list item is marshalled as its own GetClassDefinitionTiniesResult element. No
            // wrapper element is used.
            getClassDefinitionTiniesResult = new ArrayList<ClassDefinitionTinyType>();
        }
        // The live list is returned, and edits to it are marshalled.
        return this.getClassDefinitionTiniesResult;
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
