package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DateTimeAutoGroup complex type</p>.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DateTimeAutoGroup", propOrder = {
    "yearFlag",
    "monthFlag",
    "dayFlag"
})
public class DateTimeAutoGroupType
    extends AutoGroupType
    implements Serializable
{

    // The three flags are Boolean, not boolean, so null means the element was absent; JAXB
    // marshals elements in propOrder, YearFlag then MonthFlag then DayFlag.
    @XmlElement(name = "YearFlag")
    protected Boolean yearFlag;
    @XmlElement(name = "MonthFlag")
    protected Boolean monthFlag;
    @XmlElement(name = "DayFlag")
    protected Boolean dayFlag;

    /**
     * Gets the value of the yearFlag property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isYearFlag() {
        // May return null when YearFlag was absent, so unboxing it straight into a boolean throws
        // NullPointerException.
        return yearFlag;
    }

    /**
     * Sets the value of the yearFlag property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setYearFlag(Boolean value) {
        this.yearFlag = value;
    }

    /**
     * Gets the value of the monthFlag property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isMonthFlag() {
        // May return null when MonthFlag was absent; check for null before unboxing.
        return monthFlag;
    }

    /**
     * Sets the value of the monthFlag property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setMonthFlag(Boolean value) {
        this.monthFlag = value;
    }

    /**
     * Gets the value of the dayFlag property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDayFlag() {
        // May return null when DayFlag was absent; check for null before unboxing.
        return dayFlag;
    }

    /**
     * Sets the value of the dayFlag property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDayFlag(Boolean value) {
        // Passing null removes DayFlag from the marshalled XML.
        this.dayFlag = value;
    }

}
