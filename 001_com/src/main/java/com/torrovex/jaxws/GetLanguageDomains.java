package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ticket", "langCode", "wantedDomainList", "status"})
@XmlRootElement(name = "GetLanguageDomains")
public class GetLanguageDomains implements Serializable {

    // The ticket is base64-encoded in the XML and is first in propOrder.
    @XmlElement(required = true)
    protected byte[] ticket;

    // Required language code, sent as given with no validation.
    @XmlElement(required = true)
    protected String langCode;

    // No @XmlElement, so the element is optional. If this is null, nothing is written.
    protected ArrayOfwantedDomainListItemStringType wantedDomainList;

    // Unlike most requests here, status has no required flag, so it may be left out.
    protected StatusType status;

    /**
     * Gets the value of the ticket property.
     *
     * @return byte[]
     * possible object is
     * byte[]
     */
    public byte[] getTicket() {
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     * allowed object is
     * byte[]
     */
    public void setTicket(byte[] value) {
        // Stores the caller's array.
        this.ticket = value;
    }

    /**
     * Gets the value of the langCode property.
     *
     * @return String
     * possible object is
     * String
     */
    public String getLangCode() {
        return langCode;
    }

    /**
     * Sets the value of the langCode property.
     * allowed object is
     * String
     */
    public void setLangCode(String value) {
        this.langCode = value;
    }

    /**
     * Gets the value of the wantedDomainList property.
     *
     * @return possible object is
     * {@link ArrayOfwantedDomainListItemStringType }
     */
    public ArrayOfwantedDomainListItemStringType getWantedDomainList() {
        // Null when no domain list was supplied.
        return wantedDomainList;
    }

    /**
     * Sets the value of the wantedDomainList property.
     * allowed object is
     * {@link ArrayOfwantedDomainListItemStringType }
     */
    public void setWantedDomainList(ArrayOfwantedDomainListItemStringType value) {
        // Setting null omits the element entirely.
        this.wantedDomainList = value;
    }

    /**
     * Gets the value of the status property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * allowed object is
     * {@link StatusType }
     */
    public void setStatus(StatusType value) {
        this.status = value;
    }
}
