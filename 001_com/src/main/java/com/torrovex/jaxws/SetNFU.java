package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Creates or updates the newFoundUser record
 * <p>
 * Java 类 anonymous complex type的内容定义。
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "userDef"
})
@XmlRootElement(name = "SetNFU")
public class SetNFU implements Serializable {

    // The ticket is sent as base64 and shared by reference, as in the other requests.
    @XmlElement(required = true)
    protected byte[] ticket;
    // userDef is bound as a nested element of its own type. A null value leaves the element out
    // even though the schema marks it required.
    @XmlElement(required = true)
    protected UserDefType userDef;

    /**
     * 获取ticket属性的值。
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        // The same array instance is returned, not a copy.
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
     * 获取userDef属性的值。
     * 
     * @return
     *     possible object is
     *     {@link UserDefType }
     *     
     */
    public UserDefType getUserDef() {
        return userDef;
    }

    /**
     * 设置userDef属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link UserDefType }
     *     
     */
    public void setUserDef(UserDefType value) {
        this.userDef = value;
    }

}
