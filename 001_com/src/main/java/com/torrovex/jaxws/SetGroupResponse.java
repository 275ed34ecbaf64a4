/*
 * JAXB root element returning the StatusType result of a group update in one required element.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "SetGroupResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setGroupResult"
})
public class SetGroupResponse implements Serializable {

    // The element name is given explicitly with a capital letter, while propOrder refers to the
    // field name instead.
    @XmlElement(name = "SetGroupResult", required = true)
    protected StatusType setGroupResult;

    public StatusType getSetGroupResult() {
        return setGroupResult;
    }

    public void setSetGroupResult(StatusType value) {
        this.setGroupResult = value;
    }
}
