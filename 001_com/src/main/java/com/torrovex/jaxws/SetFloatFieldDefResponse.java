/*
 * JAXB root element holding the StatusType answer to a floating-point field definition request.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "SetFloatFieldDefResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setFloatFieldDefResult"
})
public class SetFloatFieldDefResponse implements Serializable {

    // The capitalized element name is set explicitly. The field stays null until it is set, and a
    // null value is left out of the marshalled XML.
    @XmlElement(name = "SetFloatFieldDefResult", required = true)
    protected StatusType setFloatFieldDefResult;

    public StatusType getSetFloatFieldDefResult() {
        return setFloatFieldDefResult;
    }

    public void setSetFloatFieldDefResult(StatusType value) {
        this.setFloatFieldDefResult = value;
    }
}
