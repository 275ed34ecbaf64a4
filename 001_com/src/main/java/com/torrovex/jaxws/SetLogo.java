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
 *         &lt;element name="logo" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         &lt;element name="logoFileName" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "logo",
    "logoFileName"
})
@XmlRootElement(name = "SetLogo")
public class SetLogo implements Serializable
{
  
  // Both byte arrays are encoded as base64 text in the XML.
  @XmlElement(required = true)
  protected byte[] ticket;
  // The whole image is held in memory and encoded inline, so the message grows by about a third;
  // for example 3 bytes become 4 characters.
  @XmlElement(required = true)
  protected byte[] logo;
  // The file name is sent as given, without path or extension checks here.
  @XmlElement(required = true)
  protected String logoFileName;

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
    this.ticket = value;
  }

  /**
   * Gets the value of the logo property.
   *
   * @return
   * possible object is
   * byte[]
   */
  public byte[] getLogo()
  {
    // Returns the stored array itself, without a copy.
    return logo;
  }

  /**
   * Sets the value of the logo property.
   *
   * @param value
   * allowed object is
   * byte[]
   */
  public void setLogo(byte[] value)
  {
    // The caller's array is kept; editing it after this call alters the logo sent.
    this.logo = value;
  }

  /**
   * Gets the value of the logoFileName property.
   *
   * @return
   * possible object is
   * {@link String }
   */
  public String getLogoFileName()
  {
    return logoFileName;
  }

  /**
   * Sets the value of the logoFileName property.
   *
   * @param value
   * allowed object is
   * {@link String }
   */
  public void setLogoFileName(String value)
  {
    this.logoFileName = value;
  }
  
}
