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
 *         &lt;element name="SetStreamFieldDefResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setStreamFieldDefResult"})
@XmlRootElement(name = "SetStreamFieldDefResponse")
public class SetStreamFieldDefResponse implements Serializable {

    // The explicit name keeps the capitalised element SetStreamFieldDefResult. The default would
    // be taken from the lower-case field name and would not match the schema.
    @XmlElement(name = "SetStreamFieldDefResult", required = true)
    protected StatusType setStreamFieldDefResult;

    /**
     * Gets the value of the setStreamFieldDefResult property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getSetStreamFieldDefResult() {
        // Returns null until a result has been set or unmarshalled.
        return setStreamFieldDefResult;
    }

    /**
     * Sets the value of the setStreamFieldDefResult property.
     *
     * @param value allowed object is
     *              {@link StatusType }
     */
    public void setSetStreamFieldDefResult(StatusType value) {
        this.setStreamFieldDefResult = value;
    }

}
