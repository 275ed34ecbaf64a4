/*
 * JAXB root element for the reply to a handler class definition request. It carries a
 * StringStatusType rather than the StatusType used by the other replies here.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "SetHandlerClassDefinitionResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setHandlerClassDefinitionResult"
})
public class SetHandlerClassDefinitionResponse implements Serializable {

    // The explicit name capitalizes the element, while propOrder must keep listing the lowercase
    // field name.
    @XmlElement(name = "SetHandlerClassDefinitionResult", required = true)
    protected StringStatusType setHandlerClassDefinitionResult;

    public StringStatusType getSetHandlerClassDefinitionResult() {
        return setHandlerClassDefinitionResult;
    }

    public void setSetHandlerClassDefinitionResult(StringStatusType value) {
        this.setHandlerClassDefinitionResult = value;
    }
}
