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
    "ticket",
    "template"
})
@XmlRootElement(name = "SetOfficeTemplate")
public class SetOfficeTemplate implements Serializable {

    // The ticket is marshalled as base64 text. The reference is stored without a copy.
    @XmlElement(required = true)
    protected byte[] ticket;
    // The template is a nested element. propOrder puts it after ticket, and that order is required
    // on the wire.
    @XmlElement(required = true)
    protected OfficeTemplateType template;

    /**
     * 获取ticket属性的值。
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // Returns the stored array instance directly.
        return ticket;
    }

    /**
     * 设置ticket属性的值。
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    /**
     * 获取template属性的值。
     * 
     * @return
     *     possible object is
     *     {@link OfficeTemplateType }
     *     
     */
    public OfficeTemplateType getTemplate() {
        return template;
    }

    /**
     * 设置template属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link OfficeTemplateType }
     *     
     */
    public void setTemplate(OfficeTemplateType value) {
        this.template = value;
    }

}
