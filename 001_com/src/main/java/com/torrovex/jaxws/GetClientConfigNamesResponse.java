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
 * Получить список имен конфигпрации на клиенте
 * 
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getClientConfigNamesResult",
    "status"
})
@XmlRootElement(name = "GetClientConfigNamesResponse")
public class GetClientConfigNamesResponse
    implements Serializable
{

    /**
     * Список файлов
     */
    @XmlElement(name = "GetClientConfigNamesResult", required = true)
    protected List<String> getClientConfigNamesResult;
    // status comes after the repeated result strings in propOrder.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getClientConfigNamesResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getClientConfigNamesResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetClientConfigNamesResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getGetClientConfigNamesResult() {
        // The list is created on first access, so the getter never returns null. A response with
        // no names gives an empty list.
        if (getClientConfigNamesResult == null) {
            // Each file name is a separate GetClientConfigNamesResult element, and duplicates are
            // kept as they are.
            getClientConfigNamesResult = new ArrayList<String>();
        }
        // The live list is returned with no setter. Callers add to it directly.
        return this.getClientConfigNamesResult;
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
