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
    "setNFUResult"
})
@XmlRootElement(name = "SetNFUResponse")
public class SetNFUResponse implements Serializable {

    // The explicit capitalised name must match the response element exactly, or the result
    // unmarshals as null.
    @XmlElement(name = "SetNFUResult", required = true)
    protected StatusType setNFUResult;

    /**
     * 获取setNFUResult属性的值。
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetNFUResult() {
        // Null when the reply carried no SetNFUResult element.
        return setNFUResult;
    }

    /**
     * 设置setNFUResult属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetNFUResult(StatusType value) {
        this.setNFUResult = value;
    }

}
