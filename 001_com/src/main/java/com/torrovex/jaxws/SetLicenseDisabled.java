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
 *         &lt;element name="username" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="licenseIsDisabled" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
    "username",
    "licenseIsDisabled"
})
@XmlRootElement(name = "SetLicenseDisabled")
public class SetLicenseDisabled implements Serializable
{
  
  // The ticket comes first to match propOrder; the array is held by reference.
  @XmlElement(required = true)
  protected byte[] ticket;
  @XmlElement(required = true)
  protected String username;
  // A primitive, so false is sent when the flag is never set.
  protected boolean licenseIsDisabled;

  /**
   * Gets the value of the ticket property.
   *
   * @return
   * possible object is
   * byte[]
   */
  public byte[] getTicket()
  {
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
    // The caller's array is kept as is, without copying.
    this.ticket = value;
  }

  /**
   * Gets the value of the username property.
   *
   * @return
   * possible object is
   * {@link String }
   */
  public String getUsername()
  {
    return username;
  }

  /**
   * Sets the value of the username property.
   *
   * @param value
   * allowed object is
   * {@link String }
   */
  public void setUsername(String value)
  {
    this.username = value;
  }

  /**
   * Gets the value of the licenseIsDisabled property.
   *
   */
  public boolean isLicenseIsDisabled()
  {
    // Returns false when the element was absent on input.
    return licenseIsDisabled;
  }

  /**
   * Sets the value of the licenseIsDisabled property.
   *
   */
  public void setLicenseIsDisabled(boolean value)
  {
    this.licenseIsDisabled = value;
  }
  
}
