package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for UserObjectHistoryChange complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserObjectHistoryChange", propOrder = {
    "versionNumber",
    "dateTime",
    "user",
    "fields"
})
public class UserObjectHistoryChangeType
    extends RegisteredObjectType
    implements Serializable
{

    // A null Long omits the element, so a missing version is different from version 0.
    protected Long versionNumber;
    // Written as a full xs:dateTime, keeping the time-of-day and any timezone offset that is set
    // on the calendar.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateTime;
    protected String user;
    // Holds a single wrapper object, not a list. A null value omits the whole fields element.
    protected ArrayOffieldsItemStringType fields;

    /**
     * Gets the value of the versionNumber property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getVersionNumber() {
        return versionNumber;
    }

    /**
     * Sets the value of the versionNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setVersionNumber(Long value) {
        // Stores the boxed value as given. Null is accepted and clears the element from the
        // output.
        this.versionNumber = value;
    }

    /**
     * Gets the value of the dateTime property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDateTime() {
        return dateTime;
    }

    /**
     * Sets the value of the dateTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDateTime(XMLGregorianCalendar value) {
        // Kept by reference, so later changes to the mutable calendar are reflected in this
        // object.
        this.dateTime = value;
    }

    /**
     * Gets the value of the user property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUser() {
        return user;
    }

    /**
     * Sets the value of the user property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser(String value) {
        this.user = value;
    }

    /**
     * Gets the value of the fields property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOffieldsItemStringType }
     *     
     */
    public ArrayOffieldsItemStringType getFields() {
        return fields;
    }

    /**
     * Sets the value of the fields property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOffieldsItemStringType }
     *     
     */
    public void setFields(ArrayOffieldsItemStringType value) {
        // Stores the reference it is given, so the wrapper object is shared with the caller, not
        // copied.
        this.fields = value;
    }

}
