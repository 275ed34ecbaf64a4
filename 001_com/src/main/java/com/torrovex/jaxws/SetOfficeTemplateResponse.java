package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Creates or removes Microsoft Office template for reporting
 * <p>
 * Java 类 anonymous complex type的内容定义。
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setOfficeTemplateResult"
})
@XmlRootElement(name = "SetOfficeTemplateResponse")
public class SetOfficeTemplateResponse implements Serializable {

    // The name attribute maps the capitalised element SetOfficeTemplateResult onto this lowercase
    // field.
    @XmlElement(name = "SetOfficeTemplateResult", required = true)
    protected StatusType setOfficeTemplateResult;

    /**
     * 获取setOfficeTemplateResult属性的值。
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetOfficeTemplateResult() {
        // May be null if the element was absent from the reply.
        return setOfficeTemplateResult;
    }

    /**
     * 设置setOfficeTemplateResult属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetOfficeTemplateResult(StatusType value) {
        this.setOfficeTemplateResult = value;
    }

}
