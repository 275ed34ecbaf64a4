package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Escape link and set target file
 * Сделать внешнюю ссылку и определить желаемый документ filarea для открытия
 * 
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "filareaItemId",
    "httpReferer",
    "status"
})
@XmlRootElement(name = "GetFILAreaDocumentAsLinkServerFile")
public class GetFILAreaDocumentAsLinkServerFile
    implements Serializable
{

    /**
     * Системный тикет
     */
    @XmlElement(required = true)
    protected byte[] ticket;
    /**
     * Документ filarea для открытия
     */
    protected long filareaItemId;
    /**
     * Значение хедера referer из http запроса (ссылка страницы с которой пришел запрос)
     */
    @XmlElement(required = true)
    protected String httpReferer;
    // Elements are written in the order ticket, filareaItemId, httpReferer, status.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the ticket property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // The stored array is returned without a copy.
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
        // The reference is stored without a copy.
        this.ticket = value;
    }

    /**
     * Gets the value of the filareaItemId property.
     * 
     */
    public long getFilareaItemId() {
        // This returns 0 when the element was absent, because the field is a primitive long.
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
     * Gets the value of the httpReferer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHttpReferer() {
        // The referer text is returned exactly as supplied. It is not parsed or checked here.
        return httpReferer;
    }

    /**
     * Sets the value of the httpReferer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHttpReferer(String value) {
        // Any string is accepted, including null, in which case the element is omitted when
        // marshalled.
        this.httpReferer = value;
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
