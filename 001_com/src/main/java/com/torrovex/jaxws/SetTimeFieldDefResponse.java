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
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SetTimeFieldDefResult" type="statusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "setTimeFieldDefResult"
})
@XmlRootElement(name = "SetTimeFieldDefResponse")
public class SetTimeFieldDefResponse implements Serializable {
    // The capitalised result name matches the schema. The explicit name keeps the Java field name
    // decoupled from it.
    @XmlElement(name = "SetTimeFieldDefResult", required = true)
    protected StatusType setTimeFieldDefResult;

    /**
     * Gets the value of the setTimeFieldDefResult property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getSetTimeFieldDefResult() {
        return setTimeFieldDefResult;
    }

    /**
     * Sets the value of the setTimeFieldDefResult property.
     *
     * @param value allowed object is
     *              {@link StatusType }
     */
    public void setSetTimeFieldDefResult(StatusType value) {
        this.setTimeFieldDefResult = value;
    }

}
