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
 *         &lt;element name="CreateCommunicationForTemplateResult" type="CommunicationBaseApi"/>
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
@XmlType(name = "", propOrder = { "createCommunicationForTemplateResult",
    "status" })
@XmlRootElement(name = "CreateCommunicationForTemplateResponse")
public class CreateCommunicationForTemplateResponse implements Serializable {

  // Declared as the base type. At runtime it may hold a CommunicationEMailApiType or
  // CommunicationSMSApiType, as listed in the base type's XmlSeeAlso. Check the subtype with
  // instanceof before casting.
  @XmlElement(name = "CreateCommunicationForTemplateResult", required = true)
  protected CommunicationBaseApiType createCommunicationForTemplateResult;
  // Required status element that comes after the result.
  @XmlElement(required = true)
  protected StatusType status;

  /**
   * Ruft den Wert der createCommunicationForTemplateResult-Eigenschaft ab.
   *
   * @return possible object is {@link CommunicationBaseApiType }
   *
   */
  public CommunicationBaseApiType getCreateCommunicationForTemplateResult() {
    // The result is typed as the base class. Cast it to the concrete communication type to read
    // fields such as From or To.
    return createCommunicationForTemplateResult;
  }

  /**
   * Legt den Wert der createCommunicationForTemplateResult-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link CommunicationBaseApiType }
   *
   */
  public void setCreateCommunicationForTemplateResult(
      final CommunicationBaseApiType value) {
    // Any subclass of CommunicationBaseApiType can be stored here, and it is written with its
    // concrete type.
    createCommunicationForTemplateResult = value;
  }

  /**
   * Ruft den Wert der status-Eigenschaft ab.
   *
   * @return possible object is {@link StatusType }
   *
   */
  public StatusType getStatus() {
    // May return null if the response omitted status.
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
