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
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getStreamLinkServerFileResult",
    "status"
})
@XmlRootElement(name = "GetStreamLinkServerFileResponse")
public class GetStreamLinkServerFileResponse
    implements Serializable
{

    // The explicit capitalised name keeps the XML element fixed whatever the field is called.
    @XmlElement(name = "GetStreamLinkServerFileResult", required = true)
    protected CharacterStreamType getStreamLinkServerFileResult;
    // The result may still be null after unmarshalling; check it along with the status.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getStreamLinkServerFileResult property.
     * 
     * @return
     *     possible object is
     *     {@link CharacterStreamType }
     *     
     */
    public CharacterStreamType getGetStreamLinkServerFileResult() {
        return getStreamLinkServerFileResult;
    }

    /**
     * Sets the value of the getStreamLinkServerFileResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link CharacterStreamType }
     *     
     */
    public void setGetStreamLinkServerFileResult(CharacterStreamType value) {
        this.getStreamLinkServerFileResult = value;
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
