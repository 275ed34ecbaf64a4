/*
 * Adds audit metadata to a record: who created and last changed it and when, a deleted flag, an
 * identifier and a version number. Each moment is kept three ways, as a date, a time and a full
 * timestamp, all as XMLGregorianCalendar values whose schema type is set by XmlSchemaType. JAXB
 * binds the fields directly in propOrder sequence, after the elements inherited from RecordApiType
 * and RecordBaseType.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordApiMetaInfo", propOrder = {
        "changeDate",
        "changeTime",
        "changeTimeStamp",
        "changeUser",
        "creationDate",
        "creationTime",
        "creationTimeStamp",
        "creationUser",
        "deleted",
        "identifier",
        "version"
})
public class RecordApiMetaInfoType
        extends RecordApiType
        implements Serializable {

    // XmlSchemaType maps this calendar to xs:date, the time field below to xs:time and the
    // timestamp to xs:dateTime. Nothing in this class keeps the three in agreement, so a caller
    // who sets one should set the others.
    @XmlElement(required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar changeDate;
    @XmlElement(required = true)
    @XmlSchemaType(name = "time")
    protected XMLGregorianCalendar changeTime;
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar changeTimeStamp;
    // Required strings such as this user name are marked so only for the schema, and the setter
    // accepts null.
    @XmlElement(required = true)
    protected String changeUser;
    // The creation fields mirror the change fields one for one and use the same three schema
    // types.
    @XmlElement(required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar creationDate;
    @XmlElement(required = true)
    @XmlSchemaType(name = "time")
    protected XMLGregorianCalendar creationTime;
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationTimeStamp;
    @XmlElement(required = true)
    protected String creationUser;
    // Both deleted and version are primitives, so an absent element unmarshals as false or 0 and
    // cannot be told apart from those values.
    protected boolean deleted;
    @XmlElement(required = true)
    protected String identifier;
    protected long version;



    public XMLGregorianCalendar getChangeDate() {
        return changeDate;
    }


    public void setChangeDate(XMLGregorianCalendar value) {
        this.changeDate = value;
    }


    public XMLGregorianCalendar getChangeTime() {
        return changeTime;
    }


    public void setChangeTime(XMLGregorianCalendar value) {
        this.changeTime = value;
    }


    public XMLGregorianCalendar getChangeTimeStamp() {
        return changeTimeStamp;
    }


    public void setChangeTimeStamp(XMLGregorianCalendar value) {
        this.changeTimeStamp = value;
    }


    public String getChangeUser() {
        return changeUser;
    }


    public void setChangeUser(String value) {
        this.changeUser = value;
    }


    public XMLGregorianCalendar getCreationDate() {
        return creationDate;
    }


    public void setCreationDate(XMLGregorianCalendar value) {
        this.creationDate = value;
    }


    public XMLGregorianCalendar getCreationTime() {
        return creationTime;
    }


    public void setCreationTime(XMLGregorianCalendar value) {
        this.creationTime = value;
    }


    public XMLGregorianCalendar getCreationTimeStamp() {
        return creationTimeStamp;
    }


    public void setCreationTimeStamp(XMLGregorianCalendar value) {
        this.creationTimeStamp = value;
    }


    public String getCreationUser() {
        return creationUser;
    }


    public void setCreationUser(String value) {
        this.creationUser = value;
    }


    public boolean isDeleted() {
        return deleted;
    }


    public void setDeleted(boolean value) {
        this.deleted = value;
    }


    public String getIdentifier() {
        return identifier;
    }


    public void setIdentifier(String value) {
        this.identifier = value;
    }


    // Returns the version as last set or read; this class never increments it.
    public long getVersion() {
        return version;
    }


    public void setVersion(long value) {
        this.version = value;
    }

}
