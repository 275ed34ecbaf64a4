/*
 * JAXB root element for the reply to a field-definition update. Marshalling reads and writes its
 * one field directly, so the getter and setter serve only Java callers.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "SetFieldDefinitionResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setFieldDefinitionResult"
})
public class SetFieldDefinitionResponse implements Serializable {

    // The explicit name gives the XML element a capital letter, while propOrder above still refers
    // to the Java field name.
    @XmlElement(name = "SetFieldDefinitionResult", required = true)
    protected StatusType setFieldDefinitionResult;

    public StatusType getSetFieldDefinitionResult() {
        return setFieldDefinitionResult;
    }

    public void setSetFieldDefinitionResult(StatusType value) {
        this.setFieldDefinitionResult = value;
    }
}
