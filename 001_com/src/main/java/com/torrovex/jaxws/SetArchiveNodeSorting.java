package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request that sets how the children of an archive node are sorted. The five elements must appear
 * in exactly this order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "archiveNode",
    "sortByIdentifier",
    "sortOrder",
    "childOrderList"
})
@XmlRootElement(name = "SetArchiveNodeSorting")
public class SetArchiveNodeSorting
    implements Serializable
{

    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String archiveNode;
    // A primitive boolean, so it is always written. An unset value goes out as false rather than
    // being left out.
    protected boolean sortByIdentifier;
    // A free string, not an enum. Nothing at this level checks the values it accepts.
    @XmlElement(required = true)
    protected String sortOrder;
    // Explicit child order as a wrapper of long items. It is still a required element, so an empty
    // wrapper must be sent even when sorting by identifier.
    @XmlElement(required = true)
    protected ArrayOfchildOrderListItemLongType childOrderList;

    /**
     * Gets the value of the ticket property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // The live array is returned, and callers share it with the marshaller.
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
     * Gets the value of the sortByIdentifier property.
     * 
     */
    public boolean isSortByIdentifier() {
        return sortByIdentifier;
    }

    /**
     * Sets the value of the sortByIdentifier property.
     * 
     */
    public void setSortByIdentifier(boolean value) {
        this.sortByIdentifier = value;
    }

    /**
     * Gets the value of the sortOrder property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * Sets the value of the sortOrder property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSortOrder(String value) {
        this.sortOrder = value;
    }

    /**
     * Gets the value of the childOrderList property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfchildOrderListItemLongType }
     *     
     */
    public ArrayOfchildOrderListItemLongType getChildOrderList() {
        return childOrderList;
    }

    /**
     * Sets the value of the childOrderList property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfchildOrderListItemLongType }
     *     
     */
    public void setChildOrderList(ArrayOfchildOrderListItemLongType value) {
        this.childOrderList = value;
    }

}
