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
 *         &lt;element name="SetRangeCaptionResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setRangeCaptionResult"})
@XmlRootElement(name = "SetRangeCaptionResponse")
public class SetRangeCaptionResponse implements Serializable {

    // The explicit name keeps the capitalised XML element name while the Java field starts in
    // lowercase. The element is required, so null goes out as an empty element and not as nil.
    @XmlElement(name = "SetRangeCaptionResult", required = true)
    protected StatusType setRangeCaptionResult;

    /**
     * Gets the value of the setRangeCaptionResult property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getSetRangeCaptionResult() {
        return setRangeCaptionResult;
    }

    /**
     * Sets the value of the setRangeCaptionResult property.
     *
     * @param value allowed object is
     *              {@link StatusType }
     */
    public void setSetRangeCaptionResult(StatusType value) {
        this.setRangeCaptionResult = value;
    }

}
