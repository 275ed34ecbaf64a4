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
 *         &lt;element name="LoginWithTicketResult" type="LoginContextType"/>
 *         &lt;element name="status" type="StatusType"/>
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
    "loginWithTicketResult",
    "status"
})
@XmlRootElement(name = "LoginWithTicketResponse")
public class LoginWithTicketResponse
    implements Serializable
{

    // The explicit name keeps the element capitalised as LoginWithTicketResult to match the
    // schema; renaming the field does not alter the wire name.
    @XmlElement(name = "LoginWithTicketResult", required = true)
    protected LoginContextType loginWithTicketResult;
    // Required in the schema, though a null status is silently left out when marshalling.
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * Gets the value of the loginWithTicketResult property.
     * 
     * @return
     *     possible object is
     *     {@link LoginContextType }
     *     
     */
    public LoginContextType getLoginWithTicketResult() {
        return loginWithTicketResult;
    }

    /**
     * Sets the value of the loginWithTicketResult property.
     * 
     * @param value
     *     allowed object is
     *     {@link LoginContextType }
     *     
     */
    public void setLoginWithTicketResult(LoginContextType value) {
        this.loginWithTicketResult = value;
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
