/*
 * JAXB request element that targets one field by className and fieldName and supplies a screenInfo
 * string for a given language, plus the ticket bytes. The five elements are marshalled in
 * propOrder sequence, and the fields are bound directly.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists Java field names, so renaming a field without updating this list makes JAXB
 * reject the class when the context is built.
 */
@XmlRootElement(name = "SetFieldScreenInfo")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "className",
    "fieldName",
    "screenInfo",
    "language"
})
public class SetFieldScreenInfo implements Serializable {

    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected String fieldName;
    // required=true marks the element as minOccurs=1 in a generated schema, but nothing in this
    // class stops the value from being null.
    @XmlElement(required = true)
    protected String screenInfo;
    @XmlElement(required = true)
    protected String language;

    public byte[] getTicket() {
        return ticket;
    }

    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String value) {
        this.className = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String value) {
        this.fieldName = value;
    }

    public String getScreenInfo() {
        return screenInfo;
    }

    public void setScreenInfo(String value) {
        this.screenInfo = value;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String value) {
        this.language = value;
    }
}
