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
 *         &lt;element name="SetRecordLocationResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setRecordLocationResult"})
@XmlRootElement(name = "SetRecordLocationResponse")
public class SetRecordLocationResponse implements Serializable {

    // The explicit name maps the capitalised XML element to this field. Required and not nillable,
    // so null goes out as an empty element.
    @XmlElement(name = "SetRecordLocationResult", required = true)
    protected StatusType setRecordLocationResult;

    /**
     * Gets the value of the setRecordLocationResult property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getSetRecordLocationResult() {
        return setRecordLocationResult;
    }

    /**
     * Sets the value of the setRecordLocationResult property.
     *
     * @param value allowed object is
     *              {@link StatusType }
     */
    public void setSetRecordLocationResult(StatusType value) {
        this.setRecordLocationResult = value;
    }

}
