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
 *         &lt;element name="SetRadioBtnFieldDefResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setRadioBtnFieldDefResult"})
@XmlRootElement(name = "SetRadioBtnFieldDefResponse")
public class SetRadioBtnFieldDefResponse implements Serializable {

    // Required element without nillable, so a null value is marshalled as an empty element rather
    // than xsi:nil. The Java field name begins with a lowercase letter while the XML name keeps
    // the leading capital, and the explicit name attribute keeps them linked.
    @XmlElement(name = "SetRadioBtnFieldDefResult", required = true)
    protected StatusType setRadioBtnFieldDefResult;

    /**
     * Gets the value of the setRadioBtnFieldDefResult property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getSetRadioBtnFieldDefResult() {
        return setRadioBtnFieldDefResult;
    }

    /**
     * Sets the value of the setRadioBtnFieldDefResult property.
     *
     * @param value allowed object is
     *              {@link StatusType }
     */
    public void setSetRadioBtnFieldDefResult(StatusType value) {
        this.setRadioBtnFieldDefResult = value;
    }

}
