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
 *         &lt;element name="lang" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "lang"
})
@XmlRootElement(name = "SetLanguage")
public class SetLanguage implements Serializable
{
  
  // A required element; JAXB still marshals a null by leaving the element out.
  @XmlElement(required = true)
  protected byte[] ticket;
  // The language string is passed through unvalidated.
  @XmlElement(required = true)
  protected String lang;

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
   * Gets the value of the lang property.
   *
   * @return
   * possible object is
   * {@link String }
   */
  public String getLang()
  {
    return lang;
  }

  /**
   * Sets the value of the lang property.
   *
   * @param value
   * allowed object is
   * {@link String }
   */
  public void setLang(String value)
  {
    // Stored as given, including empty or null.
    this.lang = value;
  }
  
}
