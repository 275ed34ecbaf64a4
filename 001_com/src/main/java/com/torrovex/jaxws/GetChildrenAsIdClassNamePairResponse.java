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
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getChildrenAsIdClassNamePairResult",
    "status"
})
@XmlRootElement(name = "GetChildrenAsIdClassNamePairResponse")
public class GetChildrenAsIdClassNamePairResponse implements Serializable {

    // Each pair is marshalled as a repeated GetChildrenAsIdClassNamePairResult element and is
    // filled through the getter, since there is no setter.
    @XmlElement(name = "GetChildrenAsIdClassNamePairResult", required = true)
    protected List<IdClassNamePairType> getChildrenAsIdClassNamePairResult;
    // Status is marshalled after all of the pair elements.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getChildrenAsIdClassNamePairResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getChildrenAsIdClassNamePairResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetChildrenAsIdClassNamePairResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link IdClassNamePairType }
     * 
     * 
     */
    public List<IdClassNamePairType> getGetChildrenAsIdClassNamePairResult() {
        // The list is created on demand, so a response with no children gives an empty list rather
        // than null.
        if (getChildrenAsIdClassNamePairResult == null) {
            getChildrenAsIdClassNamePairResult = new ArrayList<IdClassNamePairType>();
        }
        // This returns the live internal list, not a copy.
        return this.getChildrenAsIdClassNamePairResult;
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
