package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for UserObjectHistoryEntry complex type: one entry of the history of a record.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserObjectHistoryEntry", propOrder = {
    "versionNumber",
    "dateTime",
    "user",
    "action"
})
public class UserObjectHistoryEntryType
    extends RegisteredObjectType
    implements Serializable
{

    // Boxed, so an entry without versionNumber gives null rather than 0. Unboxing it into a long
    // without a check throws NullPointerException.
    protected Long versionNumber;
    // Marshalled as xs:dateTime. The calendar may carry no timezone, and toGregorianCalendar then
    // uses the default one.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateTime;
    protected String user;
    protected String action;

    /**
     * Gets the value of the versionNumber property.
     * 
     */
    public Long getVersionNumber() {
        return versionNumber;
    }

    /**
     * Sets the value of the versionNumber property.
     * 
     */
    public void setVersionNumber(Long value) {
        this.versionNumber = value;
    }

    /**
     * Gets the value of the dateTime property.
     * 
     */
    public XMLGregorianCalendar getDateTime() {
        return dateTime;
    }

    /**
     * Sets the value of the dateTime property.
     * 
     */
    public void setDateTime(XMLGregorianCalendar value) {
        this.dateTime = value;
    }

    /**
     * Gets the value of the user property.
     * 
     */
    public String getUser() {
        return user;
    }

    /**
     * Sets the value of the user property.
     * 
     */
    public void setUser(String value) {
        this.user = value;
    }

    /**
     * Gets the value of the action property.
     * 
     */
    public String getAction() {
        return action;
    }

    /**
     * Sets the value of the action property.
     * 
     */
    public void setAction(String value) {
        this.action = value;
    }

}
