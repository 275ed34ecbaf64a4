/*
 * JAXB root element carrying the StatusType reply to a screen-info update in a single required
 * element.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "SetFieldScreenInfoResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setFieldScreenInfoResult"
})
public class SetFieldScreenInfoResponse implements Serializable {

    // It is named explicitly so the XML element starts with a capital letter, while propOrder
    // keeps the lowercase field name.
    @XmlElement(name = "SetFieldScreenInfoResult", required = true)
    protected StatusType setFieldScreenInfoResult;

    public StatusType getSetFieldScreenInfoResult() {
        return setFieldScreenInfoResult;
    }

    public void setSetFieldScreenInfoResult(StatusType value) {
        this.setFieldScreenInfoResult = value;
    }
}
