package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Sets or removes permission on system entity for user or group
 * <p>
 * Java 类 anonymous complex type的内容定义。
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setPermissionResult"
})
@XmlRootElement(name = "SetPermissionResponse")
public class SetPermissionResponse implements Serializable {

    // The explicit element name keeps the capitalised wire name SetPermissionResult.
    @XmlElement(name = "SetPermissionResult", required = true)
    protected StatusType setPermissionResult;

    /**
     * 获取setPermissionResult属性的值。
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetPermissionResult() {
        // Null when the response omitted the result element.
        return setPermissionResult;
    }

    /**
     * 设置setPermissionResult属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetPermissionResult(StatusType value) {
        this.setPermissionResult = value;
    }

}
