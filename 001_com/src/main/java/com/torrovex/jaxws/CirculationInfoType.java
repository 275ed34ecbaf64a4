package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CirculationInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CirculationInfo">
 *   &lt;complexContent>
 *     &lt;extension base="RegisteredObject">
 *       &lt;sequence>
 *         &lt;element name="checkOutStatus" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="username" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="datetime" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="notice" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="noticeID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CirculationInfo", propOrder = {
    "checkOutStatus",
    "username",
    "datetime",
    "notice",
    "noticeID"
})
public class CirculationInfoType
    extends RegisteredObjectType
    implements Serializable
{

    // checkOutStatus is a Long wrapper so that an absent element reads as null, distinct from 0.
    // The class does not define what its numeric codes mean.
    protected Long checkOutStatus;
    protected String username;
    // The date and time are kept as a raw string and are not parsed, so their format is whatever
    // the service sends.
    protected String datetime;
    // The notice text and noticeID are both optional strings. noticeID is a string here, whereas
    // CirculateRecord sends noticeId as a long, so converting between them needs parsing.
    protected String notice;
    // The element name is noticeID with a capital D, which the field name follows because there is
    // no XmlElement override.
    protected String noticeID;

    /**
     * Gets the value of the checkOutStatus property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getCheckOutStatus() {
        // This can return null, so unboxing it into a long without a check throws
        // NullPointerException.
        return checkOutStatus;
    }

    /**
     * Sets the value of the checkOutStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setCheckOutStatus(Long value) {
        // Null removes the checkOutStatus element from the output.
        this.checkOutStatus = value;
    }

    /**
     * Gets the value of the username property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets the value of the username property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUsername(String value) {
        this.username = value;
    }

    /**
     * Gets the value of the datetime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatetime() {
        // The string is returned exactly as received, with no conversion.
        return datetime;
    }

    /**
     * Sets the value of the datetime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatetime(String value) {
        this.datetime = value;
    }

    /**
     * Gets the value of the notice property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNotice() {
        return notice;
    }

    /**
     * Sets the value of the notice property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNotice(String value) {
        this.notice = value;
    }

    /**
     * Gets the value of the noticeID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNoticeID() {
        // No numeric check is made, so the value may not parse as a long.
        return noticeID;
    }

    /**
     * Sets the value of the noticeID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNoticeID(String value) {
        // This stores the string without any check.
        this.noticeID = value;
    }

}
