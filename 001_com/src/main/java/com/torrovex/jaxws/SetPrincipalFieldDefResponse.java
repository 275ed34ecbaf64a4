package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Creates or updates principal field definition
 * <p>
 * Java 类 anonymous complex type的内容定义。
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setPrincipalFieldDefResult"
})
@XmlRootElement(name = "SetPrincipalFieldDefResponse")
public class SetPrincipalFieldDefResponse
    implements Serializable
{

    // The explicit name keeps the wire element SetPrincipalFieldDefResult capitalised, separate
    // from the Java field name.
    @XmlElement(name = "SetPrincipalFieldDefResult", required = true)
    protected StatusType setPrincipalFieldDefResult;

    /**
     * 获取setPrincipalFieldDefResult属性的值。
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getSetPrincipalFieldDefResult() {
        // Null if the reply did not contain the result element.
        return setPrincipalFieldDefResult;
    }

    /**
     * 设置setPrincipalFieldDefResult属性的值。
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setSetPrincipalFieldDefResult(StatusType value) {
        this.setPrincipalFieldDefResult = value;
    }

}
