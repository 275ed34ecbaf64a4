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
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getFILAreaDocumentAsLinkServerFileResult",
    "status"
})
@XmlRootElement(name = "GetFILAreaDocumentAsLinkServerFileResponse")
public class GetFILAreaDocumentAsLinkServerFileResponse
    implements Serializable
{

    // Required with FIELD access, so JAXB binds this field directly and never calls the setter
    // during unmarshalling. Element order follows propOrder, result before status. The schema
    // requires the element, but nothing here rejects a null value, so a caller can still marshal
    // an object with no result.
    @XmlElement(name = "GetFILAreaDocumentAsLinkServerFileResult", required = true)
    protected CharacterStreamType getFILAreaDocumentAsLinkServerFileResult;
    // Status is the second and last child element under propOrder and is also marked required. It
    // is read and written straight through the field, not through these accessors.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getFILAreaDocumentAsLinkServerFileResult property.
     *
     * @return
     *     possible object is
     *     {@link CharacterStreamType }
     *
     */
    public CharacterStreamType getGetFILAreaDocumentAsLinkServerFileResult() {
        // Returns the stored reference with no copy, so changes made through it show up in this
        // response.
        return getFILAreaDocumentAsLinkServerFileResult;
    }

    /**
     * Sets the value of the getFILAreaDocumentAsLinkServerFileResult property.
     *
     * @param value
     *     allowed object is
     *     {@link CharacterStreamType }
     *
     */
    public void setGetFILAreaDocumentAsLinkServerFileResult(CharacterStreamType value) {
        this.getFILAreaDocumentAsLinkServerFileResult = value;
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
