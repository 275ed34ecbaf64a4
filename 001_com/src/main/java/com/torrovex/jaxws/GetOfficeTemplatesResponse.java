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
 * <p>Java-Klasse für anonymous complex type.
 *
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="GetOfficeTemplatesResult" type="OfficeTemplateType" maxOccurs="unbounded"/&gt;
 *         &lt;element name="status" type="StatusType"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getOfficeTemplatesResult",
    "status"
})
@XmlRootElement(name = "GetOfficeTemplatesResponse")
public class GetOfficeTemplatesResponse
    implements Serializable
{

    // Each template becomes its own repeated GetOfficeTemplatesResult element. The schema expects
    // at least one, but an empty list writes nothing.
    @XmlElement(name = "GetOfficeTemplatesResult", required = true)
    protected List<OfficeTemplateType> getOfficeTemplatesResult;
    // Written after all template elements.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getOfficeTemplatesResult property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getOfficeTemplatesResult property.
     *
     */
    public List<OfficeTemplateType> getGetOfficeTemplatesResult() {
        // Lazy creation, so the getter never returns null. There is no setter, so the list is
        // filled through this getter.
        if (getOfficeTemplatesResult == null) {
            getOfficeTemplatesResult = new ArrayList<OfficeTemplateType>();
        }
        // The live list is returned. Edits to it are what gets marshalled.
        return this.getOfficeTemplatesResult;
    }

    /**
     * Ruft den Wert der status-Eigenschaft ab.
     *
     * @return
     *     possible object is
     *     {@link StatusType }
     *
     */
    public StatusType getStatus() {
        // Can be null when the response omitted the element.
        return status;
    }

    /**
     * Legt den Wert der status-Eigenschaft fest.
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
