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
 *         &lt;element name="SetRangeResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setRangeResult"})
@XmlRootElement(name = "SetRangeResponse")
public class SetRangeResponse implements Serializable {

    // The name attribute maps the capitalised XML element to this lowercase field. The element is
    // required and not nillable.
    @XmlElement(name = "SetRangeResult", required = true)
    protected StatusType setRangeResult;

    /**
     * Gets the value of the setRangeResult property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getSetRangeResult() {
        return setRangeResult;
    }

    /**
     * Sets the value of the setRangeResult property.
     *
     * @param value allowed object is
     *              {@link StatusType }
     */
    public void setSetRangeResult(StatusType value) {
        this.setRangeResult = value;
    }

}
