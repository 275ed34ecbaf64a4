/*
 * Request body for a product-settings lookup. It carries a byte ticket, a product key string and a
 * status, and JAXB binds it to XML through its fields.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB reads and writes the fields directly. The propOrder list fixes the child
 * element order as ticket, productKey, status.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "productKey",
    "status"
})
@XmlRootElement(name = "GetProdSettings")
public class GetProdSettings implements Serializable{

    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String productKey;
    @XmlElement(required = true)
    protected StatusType status;

  
    public byte[] getTicket() {
        return ticket;
    }

 
    // Keeps the caller's array itself rather than a copy, so later changes to that array show up
    // here.
    public void setTicket(byte[] value) {
        this.ticket = value;
    }


    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String value) {
        this.productKey = value;
    }


    public StatusType getStatus() {
        return status;
    }


    public void setStatus(StatusType value) {
        this.status = value;
    }

}
