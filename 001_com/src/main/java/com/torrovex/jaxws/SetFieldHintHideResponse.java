/*
 * JAXB root element wrapping the StatusType reply to a hint-hide request, bound field by field.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "SetFieldHintHideResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setFieldHintHideResult"
})
public class SetFieldHintHideResponse implements Serializable {

    // The element name SetFieldHintHideResult differs in case from the field, while propOrder
    // above must list the field name setFieldHintHideResult.
    @XmlElement(name = "SetFieldHintHideResult", required = true)
    protected StatusType setFieldHintHideResult;

    public StatusType getSetFieldHintHideResult() {
        return setFieldHintHideResult;
    }

    public void setSetFieldHintHideResult(StatusType value) {
        this.setFieldHintHideResult = value;
    }
}
