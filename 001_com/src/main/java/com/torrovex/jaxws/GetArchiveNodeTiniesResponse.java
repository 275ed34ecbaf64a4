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
    "getArchiveNodeTiniesResult",
    "status"
})
@XmlRootElement(name = "GetArchiveNodeTiniesResponse")
public class GetArchiveNodeTiniesResponse implements Serializable {

    // Each ArchiveNodeTinyType is marshalled as its own GetArchiveNodeTiniesResult element, and
    // because the list has no setter it is filled through its getter.
    @XmlElement(name = "GetArchiveNodeTiniesResult", required = true)
    protected List<ArchiveNodeTinyType> getArchiveNodeTiniesResult;
    // Status is marshalled after every result element.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getArchiveNodeTiniesResult property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getArchiveNodeTiniesResult property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetArchiveNodeTiniesResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ArchiveNodeTinyType }
     * 
     * 
     */
    public List<ArchiveNodeTinyType> getGetArchiveNodeTiniesResult() {
        // Lazy creation keeps this getter from ever returning null, even when the response carried
        // no entries.
        if (getArchiveNodeTiniesResult == null) {
            getArchiveNodeTiniesResult = new ArrayList<ArchiveNodeTinyType>();
        }
        // The live list is returned, so additions made by the caller become part of the marshalled
        // response.
        return this.getArchiveNodeTiniesResult;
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
