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
 *         &lt;element name="location" type="LocationDefType"/>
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
    "location"
})
@XmlRootElement(name = "SetLocation")
public class SetLocation implements Serializable
{
  
  // Ticket first, matching the propOrder sequence.
  @XmlElement(required = true)
  protected byte[] ticket;
  // The nested type is marshalled by its own JAXB mapping; null omits the element.
  @XmlElement(required = true)
  protected LocationDefType location;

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
   * Gets the value of the location property.
   *
   * @return
   * possible object is
   * {@link LocationDefType }
   */
  public LocationDefType getLocation()
  {
    return location;
  }

  /**
   * Sets the value of the location property.
   *
   * @param value
   * allowed object is
   * {@link LocationDefType }
   */
  public void setLocation(LocationDefType value)
  {
    // Stores the reference, so later changes to the object are reflected in the request.
    this.location = value;
  }
  
}
