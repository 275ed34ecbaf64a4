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
@XmlType(name = "", propOrder = {"getFileroTranslationResult", "status"})
@XmlRootElement(name = "GetFileroTranslationResponse")
public class GetFileroTranslationResponse implements Serializable {

    // The XML element name is capitalised, unlike the Java field name, so renaming the annotation
    // changes the wire format. propOrder fixes the result before status.
    @XmlElement(name = "GetFileroTranslationResult", required = true)
    protected ArrayOfStringPairOfGetFileroTranslationResultKeyStringType getFileroTranslationResult;

    // Marked required, so the schema demands a status element in every response. A null here still
    // marshals without an element.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the getFileroTranslationResult property.
     *
     * @return ArrayOfStringPairOfGetFileroTranslationResultKeyStringType
     * possible object is
     * {@link ArrayOfStringPairOfGetFileroTranslationResultKeyStringType }
     */
    public ArrayOfStringPairOfGetFileroTranslationResultKeyStringType getGetFileroTranslationResult() {
        // Returns the stored reference, not a copy. Changes made through it alter this response.
        return getFileroTranslationResult;
    }

    /**
     * Sets the value of the getFileroTranslationResult property.
     *
     * @param value ArrayOfStringPairOfGetFileroTranslationResultKeyStringType
     *              allowed object is
     *              {@link ArrayOfStringPairOfGetFileroTranslationResultKeyStringType }
     */
    public void setGetFileroTranslationResult(ArrayOfStringPairOfGetFileroTranslationResultKeyStringType value) {
        this.getFileroTranslationResult = value;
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
