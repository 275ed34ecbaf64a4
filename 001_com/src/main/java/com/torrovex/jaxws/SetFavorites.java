package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "favList"
})
@XmlRootElement(name = "SetFavorites")
public class SetFavorites
    implements Serializable
{

    // Neither element is marked required here, unlike other requests, so a null ticket is simply
    // left out.
    protected byte[] ticket;
    // The list is wrapped in its own ArrayOf type, not a plain List, so callers go through that
    // wrapper to add items.
    protected ArrayOfFavDataType favList;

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
     * Gets the value of the favList property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfFavDataType }
     *     
     */
    public ArrayOfFavDataType getFavList() {
        return favList;
    }

    /**
     * Sets the value of the favList property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfFavDataType }
     *     
     */
    public void setFavList(ArrayOfFavDataType value) {
        this.favList = value;
    }

}
