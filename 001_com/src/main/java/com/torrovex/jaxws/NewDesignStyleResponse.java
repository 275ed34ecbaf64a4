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
 *         &lt;element name="NewDesignStyleResult" type="KeyValuePairWMeta" maxOccurs="unbounded"/>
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
    "newDesignStyleResult",
    "status"
})
@XmlRootElement(name = "NewDesignStyleResponse")
public class NewDesignStyleResponse
    implements Serializable
{

    // Unbounded list with required=true; an empty list still marshals to no elements, so the
    // schema minimum of one is not enforced here.
    @XmlElement(name = "NewDesignStyleResult", required = true)
    protected List<KeyValuePairWMetaType> newDesignStyleResult;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the newDesignStyleResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the newDesignStyleResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNewDesignStyleResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link KeyValuePairWMetaType }
     * 
     * 
     */
    public List<KeyValuePairWMetaType> getNewDesignStyleResult() {
        // Lazy creation gives callers a list to add to, since no setter exists.
        if (newDesignStyleResult == null) {
            newDesignStyleResult = new ArrayList<KeyValuePairWMetaType>();
        }
        // The live list is returned; edits made by the caller are part of this object.
        return this.newDesignStyleResult;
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
