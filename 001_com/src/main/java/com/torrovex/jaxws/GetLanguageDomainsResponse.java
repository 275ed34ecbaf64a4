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
@XmlType(name = "", propOrder = {"getLanguageDomainsResult", "status"})
@XmlRootElement(name = "GetLanguageDomainsResponse")
public class GetLanguageDomainsResponse implements Serializable {

    // The result is typed as MessageMetaInformationType, not a domain list. The capitalised
    // element name must match the schema.
    @XmlElement(name = "GetLanguageDomainsResult", required = true)
    protected MessageMetaInformationType getLanguageDomainsResult;

    // Status is not marked required, so the element may be absent and this field null.
    protected StatusType status;

    /**
     * Gets the value of the getLanguageDomainsResult property.
     *
     * @return possible object is
     * {@link MessageMetaInformationType }
     */
    public MessageMetaInformationType getGetLanguageDomainsResult() {
        // May be null when unmarshalled without a result.
        return getLanguageDomainsResult;
    }

    /**
     * Sets the value of the getLanguageDomainsResult property.
     * allowed object is
     * {@link MessageMetaInformationType }
     */
    public void setGetLanguageDomainsResult(MessageMetaInformationType value) {
        // Stores the reference without copying it.
        this.getLanguageDomainsResult = value;
    }

    /**
     * Gets the value of the status property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getStatus() {
        // Check for null before use, because status is optional in this message.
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
