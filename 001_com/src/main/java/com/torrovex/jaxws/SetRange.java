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
 *         &lt;element name="ticket" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         &lt;element name="className" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="rangeName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="fromField" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="toField" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ticket", "className", "rangeName", "fromField", "toField"})
@XmlRootElement(name = "SetRange")
public class SetRange implements Serializable {

    // Raw bytes of the base64Binary ticket. The array is held by reference, with no copy made in
    // either direction.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String className;
    // rangeName, fromField and toField are all required strings. The shown code neither validates
    // them nor checks that fromField and toField are different.
    @XmlElement(required = true)
    protected String rangeName;
    @XmlElement(required = true)
    protected String fromField;
    @XmlElement(required = true)
    protected String toField;

    /**
     * Gets the value of the ticket property.
     *
     * @return possible object is
     * {@link byte[]}
     */
    public byte[] getTicket() {
        // Returns the internal array reference, so a caller that changes it also changes this
        // request.
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     *
     * @param value allowed object is
     *              {@link byte[]}
     */
    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    /**
     * Gets the value of the className property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getClassName() {
        return className;
    }

    /**
     * Sets the value of the className property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setClassName(String value) {
        this.className = value;
    }

    /**
     * Gets the value of the rangeName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getRangeName() {
        return rangeName;
    }

    /**
     * Sets the value of the rangeName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRangeName(String value) {
        this.rangeName = value;
    }

    /**
     * Gets the value of the fromField property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFromField() {
        return fromField;
    }

    /**
     * Sets the value of the fromField property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFromField(String value) {
        this.fromField = value;
    }

    /**
     * Gets the value of the toField property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getToField() {
        return toField;
    }

    /**
     * Sets the value of the toField property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setToField(String value) {
        // No trimming or null check is done here. A null value is still written out as the
        // required element.
        this.toField = value;
    }

}
