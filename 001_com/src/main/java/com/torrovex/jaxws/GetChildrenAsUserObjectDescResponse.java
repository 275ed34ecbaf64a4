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
 * Get edit forms using property groups of children
 * Получить дочерние объекты с представлениеями полей пользователя определенными по группам свойств
 * 
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getChildrenAsUserObjectDescResult",
    "status"
})
@XmlRootElement(name = "GetChildrenAsUserObjectDescResponse")
public class GetChildrenAsUserObjectDescResponse
    implements Serializable
{

    /**
     * Дочерние объекты содержащие дополнительное подмножество полей в разрезе групп свойств
     */
    @XmlElement(name = "GetChildrenAsUserObjectDescResult", required = true)
    protected List<UserObjectDescType> getChildrenAsUserObjectDescResult;
    // status follows the result in propOrder, so it is written after every list item.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getChildrenAsUserObjectDescResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getChildrenAsUserObjectDescResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetChildrenAsUserObjectDescResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UserObjectDescType }
     * 
     * 
     */
    public List<UserObjectDescType> getGetChildrenAsUserObjectDescResult() {
        // The list is created on first access and the getter never returns null. A response with
        // no result elements and one with an empty list both end up as an empty list.
        if (getChildrenAsUserObjectDescResult == null) {
            // There is no setter for this list. Callers fill it by adding to the list this getter
            // returns.
            getChildrenAsUserObjectDescResult = new ArrayList<UserObjectDescType>();
        }
        // This is the live list rather than a snapshot, so changes to it are marshalled.
        return this.getChildrenAsUserObjectDescResult;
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
