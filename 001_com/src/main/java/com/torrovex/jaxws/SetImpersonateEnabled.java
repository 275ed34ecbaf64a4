package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ticket" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         &lt;element name="loginname" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="impersonateEnabled" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "loginname",
    "impersonateEnabled"
})
@XmlRootElement(name = "SetImpersonateEnabled")
public class SetImpersonateEnabled implements Serializable
{
  
  // Field order must match propOrder; required only marks the schema, so a null ticket is still
  // marshalled by omission.
  @XmlElement(required = true)
  protected byte[] ticket;
  // The login name is sent as given, with no trimming or empty check here.
  @XmlElement(required = true)
  protected String loginname;
  // A primitive boolean is always written; an absent element unmarshals as false, not null.
  protected boolean impersonateEnabled;

  /**
   * Gets the value of the ticket property.
   *
   * @return
   * possible object is
   * byte[]
   */
  public byte[] getTicket()
  {
    // Returns the stored array itself, so changes by the caller show up in this request.
    return ticket;
  }

  /**
   * Sets the value of the ticket property.
   *
   * @param value
   * allowed object is
   * byte[]
   */
  public void setTicket(byte[] value)
  {
    // Keeps the caller's array without copying; later edits to it change what is sent.
    this.ticket = value;
  }

  /**
   * Gets the value of the loginname property.
   *
   * @return
   * possible object is
   * {@link String }
   */
  public String getLoginname()
  {
    return loginname;
  }

  /**
   * Sets the value of the loginname property.
   *
   * @param value
   * allowed object is
   * {@link String }
   */
  public void setLoginname(String value)
  {
    this.loginname = value;
  }

  /**
   * Gets the value of the impersonateEnabled property.
   *
   */
  public boolean isImpersonateEnabled()
  {
    return impersonateEnabled;
  }

  /**
   * Sets the value of the impersonateEnabled property.
   *
   */
  public void setImpersonateEnabled(boolean value)
  {
    this.impersonateEnabled = value;
  }
  
}
