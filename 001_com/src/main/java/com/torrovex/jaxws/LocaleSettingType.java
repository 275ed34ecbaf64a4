package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LocaleSetting complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LocaleSetting">
 *   &lt;complexContent>
 *     &lt;extension base="{http://filero.com}RegisteredObject">
 *       &lt;sequence>
 *         &lt;element name="dateSeparator" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="dateFormat" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="timeFormat" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="timeSeparator" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="decimalSeparator" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="numericGroupSeparator" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="am" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="pm" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="sessionLanguage" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LocaleSetting", propOrder = {
    "dateSeparator",
    "dateFormat",
    "timeFormat",
    "timeSeparator",
    "decimalSeparator",
    "numericGroupSeparator",
    "am",
    "pm",
    "sessionLanguage"
})
public class LocaleSettingType
    extends RegisteredObjectType
    implements Serializable
{

    // Every field here is optional (minOccurs 0); a null one is left out of the XML instead of
    // being sent empty.
    protected String dateSeparator;
    // Kept as a plain string; no format is parsed or checked in this class.
    protected String dateFormat;
    // Plain string, not validated.
    protected String timeFormat;
    protected String timeSeparator;
    // Held as a String, not a char, so it can be longer than one character or empty; nothing
    // limits its length.
    protected String decimalSeparator;
    protected String numericGroupSeparator;
    // The am and pm markers are free strings, with no pairing enforced between them.
    protected String am;
    protected String pm;
    // Free string; nothing here checks it against a locale list.
    protected String sessionLanguage;

    /**
     * Gets the value of the dateSeparator property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDateSeparator() {
        return dateSeparator;
    }

    /**
     * Sets the value of the dateSeparator property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDateSeparator(String value) {
        this.dateSeparator = value;
    }

    /**
     * Gets the value of the dateFormat property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * Sets the value of the dateFormat property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDateFormat(String value) {
        this.dateFormat = value;
    }

    /**
     * Gets the value of the timeFormat property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTimeFormat() {
        return timeFormat;
    }

    /**
     * Sets the value of the timeFormat property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTimeFormat(String value) {
        this.timeFormat = value;
    }

    /**
     * Gets the value of the timeSeparator property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTimeSeparator() {
        return timeSeparator;
    }

    /**
     * Sets the value of the timeSeparator property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTimeSeparator(String value) {
        this.timeSeparator = value;
    }

    /**
     * Gets the value of the decimalSeparator property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    /**
     * Sets the value of the decimalSeparator property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDecimalSeparator(String value) {
        this.decimalSeparator = value;
    }

    /**
     * Gets the value of the numericGroupSeparator property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNumericGroupSeparator() {
        return numericGroupSeparator;
    }

    /**
     * Sets the value of the numericGroupSeparator property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNumericGroupSeparator(String value) {
        this.numericGroupSeparator = value;
    }

    /**
     * Gets the value of the am property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAm() {
        return am;
    }

    /**
     * Sets the value of the am property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAm(String value) {
        this.am = value;
    }

    /**
     * Gets the value of the pm property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPm() {
        return pm;
    }

    /**
     * Sets the value of the pm property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPm(String value) {
        this.pm = value;
    }

    /**
     * Gets the value of the sessionLanguage property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSessionLanguage() {
        return sessionLanguage;
    }

    /**
     * Sets the value of the sessionLanguage property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSessionLanguage(String value) {
        this.sessionLanguage = value;
    }

}
