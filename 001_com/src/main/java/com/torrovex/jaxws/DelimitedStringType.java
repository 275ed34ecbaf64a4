package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DelimitedString complex type</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DelimitedString", propOrder = {
    "delimiter",
    "startElement",
    "stopValue",
    "allInOne",
    "stopType"
})
public class DelimitedStringType
    extends AutoGroupType
    implements Serializable
{

    // Every property here is a wrapper type, so null means the element was absent on input and is
    // left out on output, unlike a primitive default.
    @XmlElement(name = "Delimiter")
    protected String delimiter;
    @XmlElement(name = "StartElement")
    protected Long startElement;
    // Element order on the wire follows propOrder and comes after the inherited AutoGroupType
    // elements; reordering fields does not change it.
    @XmlElement(name = "StopValue")
    protected Long stopValue;
    @XmlElement(name = "AllInOne")
    protected Boolean allInOne;
    @XmlElement(name = "StopType")
    protected String stopType;

    /**
     * Gets the value of the delimiter property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDelimiter() {
        return delimiter;
    }

    /**
     * Sets the value of the delimiter property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDelimiter(String value) {
        this.delimiter = value;
    }

    /**
     * Gets the value of the startElement property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getStartElement() {
        return startElement;
    }

    /**
     * Sets the value of the startElement property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setStartElement(Long value) {
        this.startElement = value;
    }

    /**
     * Gets the value of the stopValue property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getStopValue() {
        return stopValue;
    }

    /**
     * Sets the value of the stopValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setStopValue(Long value) {
        this.stopValue = value;
    }

    /**
     * Gets the value of the allInOne property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isAllInOne() {
        return allInOne;
    }

    /**
     * Sets the value of the allInOne property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAllInOne(Boolean value) {
        this.allInOne = value;
    }

    /**
     * Gets the value of the stopType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStopType() {
        return stopType;
    }

    /**
     * Sets the value of the stopType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStopType(String value) {
        this.stopType = value;
    }

}
