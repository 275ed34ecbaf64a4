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
 *         &lt;element name="languageCodeForLocale" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "languageCodeForLocale"
})
@XmlRootElement(name = "SetLocaleSetting")
public class SetLocaleSetting implements Serializable
{
  
  // Field order mirrors propOrder, with ticket first.
  @XmlElement(required = true)
  protected byte[] ticket;
  // The code string is not checked against any locale list here.
  @XmlElement(required = true)
  protected String languageCodeForLocale;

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
    // The array reference is stored without a copy.
    this.ticket = value;
  }

  /**
   * Gets the value of the languageCodeForLocale property.
   *
   * @return
   * possible object is
   * {@link String }
   */
  public String getLanguageCodeForLocale()
  {
    return languageCodeForLocale;
  }

  /**
   * Sets the value of the languageCodeForLocale property.
   *
   * @param value
   * allowed object is
   * {@link String }
   */
  public void setLanguageCodeForLocale(String value)
  {
    // Null leaves the required element out of the message.
    this.languageCodeForLocale = value;
  }
  
}
