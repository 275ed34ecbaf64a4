package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SetStreamResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setStreamResult"})
@XmlRootElement(name = "SetStreamResponse")
public class SetStreamResponse implements Serializable {

    // The explicit name keeps the capitalised element SetStreamResult. The default would be
    // derived from the field name instead.
    @XmlElement(name = "SetStreamResult", required = true)
    protected StatusType setStreamResult;

    /**
     * Gets the value of the setStreamResult property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getSetStreamResult() {
        // Returns null until a result has been set or unmarshalled.
        return setStreamResult;
    }

    /**
     * Sets the value of the setStreamResult property.
     *
     * @param value allowed object is
     *              {@link StatusType }
     */
    public void setSetStreamResult(StatusType value) {
        this.setStreamResult = value;
    }

}
