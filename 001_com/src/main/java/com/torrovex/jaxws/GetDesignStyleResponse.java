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
 * Design style
 * Получить стиль оформления
 * 
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getDesignStyleResult",
    "status"
})
@XmlRootElement(name = "GetDesignStyleResponse")
public class GetDesignStyleResponse
    implements Serializable
{

    /**
     * Стили оформления
     */
    @XmlElement(name = "GetDesignStyleResult", required = true)
    protected List<KeyValuePairWMetaType> getDesignStyleResult;
    // status is written after all style items.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getDesignStyleResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getDesignStyleResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetDesignStyleResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link KeyValuePairWMetaType }
     * 
     * 
     */
    public List<KeyValuePairWMetaType> getGetDesignStyleResult() {
        // The list is created lazily, so the getter never returns null. An absent result reads as
        // an empty list.
        if (getDesignStyleResult == null) {
            // Each entry is its own GetDesignStyleResult element. Duplicate keys are not merged
            // here.
            getDesignStyleResult = new ArrayList<KeyValuePairWMetaType>();
        }
        // The live list is returned, and additions to it are marshalled.
        return this.getDesignStyleResult;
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
