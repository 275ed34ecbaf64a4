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
 *         &lt;element name="SetTextStreamResult" type="statusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "setTextStreamResult"
})
@XmlRootElement(name = "SetTextStreamResponse")
public class SetTextStreamResponse implements Serializable {
    // The capitalised element name matches the schema, so the explicit name attribute is required
    // for the mapping.
    @XmlElement(name = "SetTextStreamResult", required = true)
    protected StatusType setTextStreamResult;

    /**
     * Gets the value of the setTextStreamResult property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getSetTextStreamResult() {
        return setTextStreamResult;
    }

    /**
     * Sets the value of the setTextStreamResult property.
     *
     * @param value allowed object is
     *              {@link StatusType }
     */
    public void setSetTextStreamResult(StatusType value) {
        this.setTextStreamResult = value;
    }

}
