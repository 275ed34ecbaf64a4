package com.torrovex.jaxws;

import java.io.Serializable;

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
 *         &lt;element name="NewArchiveNodeResult" type="ArchiveDescType"/>
 *         &lt;element name="status" type="StatusType"/>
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
    "newArchiveNodeResult",
    "status"
})
@XmlRootElement(name = "NewArchiveNodeResponse")
public class NewArchiveNodeResponse
    implements Serializable
{

    // Explicit capitalised element name NewArchiveNodeResult.
    @XmlElement(name = "NewArchiveNodeResult", required = true)
    protected ArchiveDescType newArchiveNodeResult;
    // May be null after unmarshalling if the element was missing.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the newArchiveNodeResult property.
     * 
     * @return
     *     possible object is
     *     {@link ArchiveDescType }
     *     
     */
    public ArchiveDescType getNewArchiveNodeResult() {
        return newArchiveNodeResult;
    }

    /**
     * Sets the value of the newArchiveNodeResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArchiveDescType }
     *     
     */
    public void setNewArchiveNodeResult(ArchiveDescType value) {
        this.newArchiveNodeResult = value;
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
