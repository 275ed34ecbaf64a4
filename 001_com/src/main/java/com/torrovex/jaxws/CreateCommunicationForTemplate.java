package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für anonymous complex type.
 *
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten
 * ist.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ticket" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         &lt;element name="eventId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="communicationLanguage" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="mandatoryInformationTagString" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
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
@XmlType(name = "", propOrder = { "ticket", "eventId",
    "communicationLanguage", "mandatoryInformationTagString", "status" })
@XmlRootElement(name = "CreateCommunicationForTemplate")
public class CreateCommunicationForTemplate implements Serializable {

  // Required ticket, sent as base64 text. The array is stored by reference.
  @XmlElement(required = true)
  protected byte[] ticket;
  // Required element. A null value is not rejected here.
  @XmlElement(required = true)
  protected String eventId;
  // The two strings that follow are optional. Null leaves the element out.
  protected String communicationLanguage;
  protected String mandatoryInformationTagString;
  // Status is required here and is also returned in the response type.
  @XmlElement(required = true)
  protected StatusType status;

  /**
   * Ruft den Wert der ticket-Eigenschaft ab.
   *
   * @return possible object is byte[]
   */
  public byte[] getTicket() {
    // Returns the stored array itself, so changes made through it change this request.
    return ticket;
  }

  /**
   * Legt den Wert der ticket-Eigenschaft fest.
   *
   * @param value
   *          allowed object is byte[]
   */
  public void setTicket(final byte[] value) {
    // Stores the caller's array without copying it.
    ticket = value;
  }

  /**
   * Ruft den Wert der eventId-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getEventId() {
    return eventId;
  }

  /**
   * Legt den Wert der eventId-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setEventId(final String value) {
    eventId = value;
  }

  /**
   * Ruft den Wert der communicationLanguage-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getCommunicationLanguage() {
    return communicationLanguage;
  }

  /**
   * Legt den Wert der communicationLanguage-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setCommunicationLanguage(final String value) {
    communicationLanguage = value;
  }

  /**
   * Ruft den Wert der mandatoryInformationTagString-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getMandatoryInformationTagString() {
    // Returns null when the element was absent.
    return mandatoryInformationTagString;
  }

  /**
   * Legt den Wert der mandatoryInformationTagString-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setMandatoryInformationTagString(final String value) {
    mandatoryInformationTagString = value;
  }

  /**
   * Ruft den Wert der status-Eigenschaft ab.
   *
   * @return possible object is {@link StatusType }
   *
   */
  public StatusType getStatus() {
    // May return null if status was never set.
    return status;
  }

  /**
   * Legt den Wert der status-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link StatusType }
   *
   */
  public void setStatus(final StatusType value) {
    status = value;
  }

}
