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
    "getPermissionsResult",
    "status"
})
@XmlRootElement(name = "GetPermissionsResponse")
public class GetPermissionsResponse implements Serializable{

    // Each PermissionType becomes one repeated element. Order in the list is kept in the XML.
    @XmlElement(name = "GetPermissionsResult", required = true)
    protected List<PermissionType> getPermissionsResult;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getPermissionsResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getPermissionsResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetPermissionsResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PermissionType }
     * 
     * 
     */
    public List<PermissionType> getGetPermissionsResult() {
        // Created lazily so the getter never returns null. This is also why the property has no
        // setter.
        if (getPermissionsResult == null) {
            getPermissionsResult = new ArrayList<PermissionType>();
        }
        // Returns the live list, so additions are marshalled with the response.
        return this.getPermissionsResult;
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
