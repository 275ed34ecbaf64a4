package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ticket" type="BinaryDataArray"/>
 *         &lt;element name="filareaItemId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="listOfHistoryIds" type="ArrayOfString"/>
 *         &lt;element name="parentId" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="keepLock" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "filareaItemId",
    "listOfHistoryIds",
    "parentId",
    "keepLock"
})
@XmlRootElement(name = "MoveFromFILArea")
public class MoveFromFILArea
    implements Serializable
{

    // Required binary ticket; the array reference is kept without copying.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Primitive long: a missing element reads as 0.
    protected long filareaItemId;
    // Required list wrapper; null is omitted on output despite the schema rule.
    @XmlElement(required = true)
    protected ArrayOfStringType listOfHistoryIds;
    protected long parentId;
    // Primitive boolean, so absent reads as false, indistinguishable from an explicit false.
    protected boolean keepLock;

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
     * Gets the value of the filareaItemId property.
     * 
     */
    public long getFilareaItemId() {
        return filareaItemId;
    }

    /**
     * Sets the value of the filareaItemId property.
     * 
     */
    public void setFilareaItemId(long value) {
        this.filareaItemId = value;
    }

    /**
     * Gets the value of the listOfHistoryIds property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfStringType }
     *     
     */
    public ArrayOfStringType getListOfHistoryIds() {
        return listOfHistoryIds;
    }

    /**
     * Sets the value of the listOfHistoryIds property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfStringType }
     *     
     */
    public void setListOfHistoryIds(ArrayOfStringType value) {
        this.listOfHistoryIds = value;
    }

    /**
     * Gets the value of the parentId property.
     * 
     */
    public long getParentId() {
        return parentId;
    }

    /**
     * Sets the value of the parentId property.
     * 
     */
    public void setParentId(long value) {
        this.parentId = value;
    }

    /**
     * Gets the value of the keepLock property.
     * 
     */
    public boolean isKeepLock() {
        return keepLock;
    }

    /**
     * Sets the value of the keepLock property.
     * 
     */
    public void setKeepLock(boolean value) {
        this.keepLock = value;
    }

}
