package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getParentsAsUserObjectDescResult",
    "status"
})
@XmlRootElement(name = "GetParentsAsUserObjectDescResponse")
public class GetParentsAsUserObjectDescResponse implements Serializable{

    // This list maps to one repeated element per item, with no wrapper element. An empty list
    // writes nothing at all for this element.
    @XmlElement(name = "GetParentsAsUserObjectDescResult", required = true)
    protected List<UserObjectDescType> getParentsAsUserObjectDescResult;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getParentsAsUserObjectDescResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getParentsAsUserObjectDescResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetParentsAsUserObjectDescResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link UserObjectDescType }
     * 
     * 
     */
    public List<UserObjectDescType> getGetParentsAsUserObjectDescResult() {
        // Creating the list on first access means callers never receive null. It also means there
        // is no setter, so items are added to the returned list.
        if (getParentsAsUserObjectDescResult == null) {
            // JAXB fills this same instance when unmarshalling, so a response with no items still
            // reads as an empty list here.
            getParentsAsUserObjectDescResult = new ArrayList<UserObjectDescType>();
        }
        // Returns the live list, not a copy, so changes made through it go into the response.
        return this.getParentsAsUserObjectDescResult;
    }

    /**
     * Obtiene el valor de la propiedad status.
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
     * Define el valor de la propiedad status.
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
