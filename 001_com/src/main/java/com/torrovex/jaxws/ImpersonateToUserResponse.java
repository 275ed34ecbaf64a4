package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ImpersonateToUserResult" type="{http://filero.com}LoginContext"/>
 *         &lt;element name="status" type="{http://filero.com}StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "impersonateToUserResult",
    "status"
})
@XmlRootElement(name = "ImpersonateToUserResponse")
public class ImpersonateToUserResponse
    implements Serializable
{

    // The element name is mapped explicitly because the XML name starts with an upper-case letter
    // while the Java field does not; renaming either side without updating the other breaks
    // binding.
    @XmlElement(name = "ImpersonateToUserResult", required = true)
    protected LoginContextType impersonateToUserResult;
    // Required status element that follows the result in the fixed sequence.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the impersonateToUserResult property.
     * 
     * @return
     *     possible object is
     *     {@link LoginContextType }
     *     
     */
    public LoginContextType getImpersonateToUserResult() {
        return impersonateToUserResult;
    }

    /**
     * Sets the value of the impersonateToUserResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link LoginContextType }
     *     
     */
    public void setImpersonateToUserResult(LoginContextType value) {
        this.impersonateToUserResult = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link StatusType }
     *     
     */
    public StatusType getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusType }
     *     
     */
    public void setStatus(StatusType value) {
        this.status = value;
    }

}
