package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Получить определение класса
 * 
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getClassDefinitionResult",
    "status"
})
@XmlRootElement(name = "GetClassDefinitionResponse")
public class GetClassDefinitionResponse
    implements Serializable
{

    /**
     * Определение класса
     */
    @XmlElement(name = "GetClassDefinitionResult", required = true)
    protected ClassDefinitionType getClassDefinitionResult;
    // This uses the same StringStatusType as the request GetClassDefinition. Changing the type on
    // one side only breaks the symmetry callers rely on.
    @XmlElement(required = true)
    protected StringStatusType status;

    /**
     * Gets the value of the getClassDefinitionResult property.
     * 
     * @return
     *     possible object is
     *     {@link ClassDefinitionType }
     *     
     */
    public ClassDefinitionType getGetClassDefinitionResult() {
        // This may return null if the result element was missing.
        return getClassDefinitionResult;
    }

    /**
     * Sets the value of the getClassDefinitionResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link ClassDefinitionType }
     *     
     */
    public void setGetClassDefinitionResult(ClassDefinitionType value) {
        this.getClassDefinitionResult = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link StringStatusType }
     *     
     */
    public StringStatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringStatusType }
     *     
     */
    public void setStatus(StringStatusType value) {
        this.status = value;
    }

}
