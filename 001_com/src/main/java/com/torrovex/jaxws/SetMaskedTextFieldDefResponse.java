package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Creates or updates masked text field
 * <p>
 * Java 类 anonymous complex type的内容定义。
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setMaskedTextFieldDefResult"
})
@XmlRootElement(name = "SetMaskedTextFieldDefResponse")
public class SetMaskedTextFieldDefResponse implements Serializable {

    // The element name is given explicitly with a leading capital so the wire name
    // SetMaskedTextFieldDefResult differs from the Java field name. Without it, JAXB would expect
    // a lowercase element.
    @XmlElement(name = "SetMaskedTextFieldDefResult", required = true)
    protected StatusType setMaskedTextFieldDefResult;

    /**
     * 获取setMaskedTextFieldDefResult属性的值。
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetMaskedTextFieldDefResult() {
        // Null when the response lacked the element, since required is not enforced on unmarshal.
        return setMaskedTextFieldDefResult;
    }

    /**
     * 设置setMaskedTextFieldDefResult属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetMaskedTextFieldDefResult(StatusType value) {
        this.setMaskedTextFieldDefResult = value;
    }

}
