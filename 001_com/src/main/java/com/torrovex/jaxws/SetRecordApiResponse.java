package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SetRecordApiResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setRecordApiResult"})
@XmlRootElement(name = "SetRecordApiResponse")
public class SetRecordApiResponse implements Serializable {

    // The explicit element name links the capitalised XML name to this field. The element is
    // required and not nillable.
    @XmlElement(name = "SetRecordApiResult", required = true)
    protected StatusType setRecordApiResult;

    /**
     * Gets the value of the setRecordApiResult property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getSetRecordApiResult() {
        return setRecordApiResult;
    }

    /**
     * Sets the value of the setRecordApiResult property.
     *
     * @param value allowed object is
     *              {@link StatusType }
     */
    public void setSetRecordApiResult(StatusType value) {
        this.setRecordApiResult = value;
    }

}
