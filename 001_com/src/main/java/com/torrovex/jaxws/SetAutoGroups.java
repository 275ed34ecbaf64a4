package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request that assigns auto groups to an archive node. Its elements are ordered ticket, node, then
 * groups.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "archiveNode",
    "autogroups"
})
@XmlRootElement(name = "SetAutoGroups")
public class SetAutoGroups
    implements Serializable
{

    // The ticket must accompany every request. A null value is still emitted as a required
    // element.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String archiveNode;
    // Not marked required, unlike the other fields. When this is null the element is left out
    // entirely rather than sent empty.
    protected ArrayOfAutoGroupType autogroups;

    /**
     * Gets the value of the ticket property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    /**
     * Gets the value of the archiveNode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArchiveNode() {
        return archiveNode;
    }

    /**
     * Sets the value of the archiveNode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArchiveNode(String value) {
        this.archiveNode = value;
    }

    /**
     * Gets the value of the autogroups property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfAutoGroupType }
     *     
     */
    public ArrayOfAutoGroupType getAutogroups() {
        // May return null. Callers must tell an omitted list apart from an empty wrapper.
        return autogroups;
    }

    /**
     * Sets the value of the autogroups property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfAutoGroupType }
     *     
     */
    public void setAutogroups(ArrayOfAutoGroupType value) {
        this.autogroups = value;
    }

}
