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
 *         &lt;element name="SetRecordApiStructureResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setRecordApiStructureResult"})
@XmlRootElement(name = "SetRecordApiStructureResponse")
public class SetRecordApiStructureResponse implements Serializable {

    // The name attribute keeps the capitalised XML element name for this lowercase field.
    // Required, not nillable.
    @XmlElement(name = "SetRecordApiStructureResult", required = true)
    protected StatusType setRecordApiStructureResult;

    /**
     * Gets the value of the setRecordApiStructureResult property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getSetRecordApiStructureResult() {
        return setRecordApiStructureResult;
    }

    /**
     * Sets the value of the setRecordApiStructureResult property.
     *
     * @param value allowed object is
     *              {@link StatusType }
     */
    public void setSetRecordApiStructureResult(StatusType value) {
        this.setRecordApiStructureResult = value;
    }

}
