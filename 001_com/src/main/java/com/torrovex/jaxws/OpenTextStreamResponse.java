package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response for OpenTextStream. It carries a TextStreamType rather than the StreamType used by the
 * binary stream responses.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "openTextStreamResult",
    "status"
})
@XmlRootElement(name = "OpenTextStreamResponse")
public class OpenTextStreamResponse
    implements Serializable
{

    // The capitalised element name is fixed here, independent of the field name.
    @XmlElement(name = "OpenTextStreamResult", required = true)
    protected TextStreamType openTextStreamResult;
    @XmlElement(required = true)
    protected StringStatusType status;

    /**
     * Gets the value of the openTextStreamResult property.
     * 
     * @return
     *     possible object is
     *     {@link TextStreamType }
     *     
     */
    public TextStreamType getOpenTextStreamResult() {
        return openTextStreamResult;
    }

    /**
     * Sets the value of the openTextStreamResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link TextStreamType }
     *     
     */
    public void setOpenTextStreamResult(TextStreamType value) {
        this.openTextStreamResult = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setStatus(StringStatusType value) {
        this.status = value;
    }

}
