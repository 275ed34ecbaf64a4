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
    "getUserInterfaceInfoTextResult",
    "status"
})
@XmlRootElement(name = "GetUserInterfaceInfoTextResponse")
public class GetUserInterfaceInfoTextResponse implements Serializable {

    // The element name is fixed to GetUserInterfaceInfoTextResult. The list has no setter, and
    // JAXB fills it through the field.
    @XmlElement(name = "GetUserInterfaceInfoTextResult", required = true)
    protected List<MatchingAttributeType> getUserInterfaceInfoTextResult;
    // The status type matches the StringStatusType used by the request.
    @XmlElement(required = true)
    protected StringStatusType status;

    /**
     * Gets the value of the getUserInterfaceInfoTextResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getUserInterfaceInfoTextResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetUserInterfaceInfoTextResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MatchingAttributeType }
     * 
     * 
     */
    public List<MatchingAttributeType> getGetUserInterfaceInfoTextResult() {
        // The list is created lazily, so this getter never returns null. An absent or empty result
        // reads as an empty list.
        if (getUserInterfaceInfoTextResult == null) {
            getUserInterfaceInfoTextResult = new ArrayList<MatchingAttributeType>();
        }
        // This returns the live backing list, so adding or removing items changes what gets
        // marshalled.
        return this.getUserInterfaceInfoTextResult;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setStatus(StringStatusType value) {
        this.status = value;
    }

}
