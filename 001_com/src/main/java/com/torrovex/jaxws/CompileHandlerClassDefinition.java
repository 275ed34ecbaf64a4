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
 *         &lt;element name="className" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "ticket", "className" })
@XmlRootElement(name = "CompileHandlerClassDefinition")
public class CompileHandlerClassDefinition implements Serializable {

  // Required ticket, sent as base64Binary. The same array reference is kept.
  @XmlElement(required = true)
  protected byte[] ticket;
  // Required name of the handler class this request targets.
  @XmlElement(required = true)
  protected String className;

  /**
   * Ruft den Wert der ticket-Eigenschaft ab.
   *
   * @return possible object is byte[]
   */
  public byte[] getTicket() {
    // Returns the stored array, not a copy.
    return ticket;
  }

  /**
   * Legt den Wert der ticket-Eigenschaft fest.
   *
   * @param value
   *          allowed object is byte[]
   */
  public void setTicket(final byte[] value) {
    // Stores the caller's array without copying, so later changes to it affect this request.
    ticket = value;
  }

  /**
   * Ruft den Wert der className-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getClassName() {
    // May be null if it was never set; nothing here enforces the required flag.
    return className;
  }

  /**
   * Legt den Wert der className-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setClassName(final String value) {
    className = value;
  }

}
