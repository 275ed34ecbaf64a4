/*
 * JAXB request element that names a class field by className and fieldName and carries hideFlag
 * along with the ticket byte array. The elements are written in propOrder sequence, and with FIELD
 * access the fields themselves are bound rather than the accessors.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "SetFieldHintHide")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "className",
    "fieldName",
    "hideFlag"
})
public class SetFieldHintHide implements Serializable {

    // A byte array binds as base64Binary, and the getter returns this same array rather than a
    // copy.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String className;
    @XmlElement(required = true)
    protected String fieldName;
    // Without an annotation it is still bound, and if the element is absent on unmarshal the
    // primitive stays false.
    protected boolean hideFlag;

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

    public boolean isHideFlag() {
        return hideFlag;
    }

    public void setHideFlag(boolean value) {
        this.hideFlag = value;
    }
}
