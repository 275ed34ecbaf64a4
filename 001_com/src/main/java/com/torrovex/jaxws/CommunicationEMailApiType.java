package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für CommunicationEMailApi complex type.
 *
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten
 * ist.
 *
 * <pre>
 * &lt;complexType name="CommunicationEMailApi">
 *   &lt;complexContent>
 *     &lt;extension base="CommunicationBaseApi">
 *       &lt;sequence>
 *         &lt;element name="From" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="To" type="ArrayOfStringType"/>
 *         &lt;element name="Cc" type="ArrayOfStringType"/>
 *         &lt;element name="Bcc" type="ArrayOfStringType"/>
 *         &lt;element name="Subject" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Charset" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="IsMultiPart" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="IsHTML" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="IsBinary" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="TextData" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Attachments" type="ArrayOfStreamType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationEMailApi", propOrder = { "from", "to", "cc",
    "bcc", "subject", "charset", "isMultiPart", "isHTML", "isBinary",
    "textData", "attachments" })
public class CommunicationEMailApiType extends CommunicationBaseApiType
    implements Serializable {

  // From is a required element, but the field can still be null; nothing here checks it before
  // sending.
  @XmlElement(name = "From", required = true)
  protected String from;
  // To, Cc and Bcc are all required by the schema, so even an empty recipient list should be set
  // to an empty holder object rather than left null.
  @XmlElement(name = "To", required = true)
  protected ArrayOfStringType to;
  @XmlElement(name = "Cc", required = true)
  protected ArrayOfStringType cc;
  @XmlElement(name = "Bcc", required = true)
  protected ArrayOfStringType bcc;
  @XmlElement(name = "Subject", required = true)
  protected String subject;
  @XmlElement(name = "Charset", required = true)
  protected String charset;
  // Primitive flags are always written. Leaving one unset sends false.
  @XmlElement(name = "IsMultiPart")
  protected boolean isMultiPart;
  @XmlElement(name = "IsHTML")
  protected boolean isHTML;
  @XmlElement(name = "IsBinary")
  protected boolean isBinary;
  // Optional. Null leaves TextData out of the message.
  @XmlElement(name = "TextData")
  protected String textData;
  // Optional list of streams. Null leaves Attachments out.
  @XmlElement(name = "Attachments")
  protected ArrayOfStreamType attachments;

  /**
   * Ruft den Wert der from-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getFrom() {
    // May return null if From was never set, even though the element is required.
    return from;
  }

  /**
   * Legt den Wert der from-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setFrom(final String value) {
    from = value;
  }

  /**
   * Ruft den Wert der to-Eigenschaft ab.
   *
   * @return possible object is {@link ArrayOfStringType }
   *
   */
  public ArrayOfStringType getTo() {
    return to;
  }

  /**
   * Legt den Wert der to-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link ArrayOfStringType }
   *
   */
  public void setTo(final ArrayOfStringType value) {
    to = value;
  }

  /**
   * Ruft den Wert der cc-Eigenschaft ab.
   *
   * @return possible object is {@link ArrayOfStringType }
   *
   */
  public ArrayOfStringType getCc() {
    return cc;
  }

  /**
   * Legt den Wert der cc-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link ArrayOfStringType }
   *
   */
  public void setCc(final ArrayOfStringType value) {
    cc = value;
  }

  /**
   * Ruft den Wert der bcc-Eigenschaft ab.
   *
   * @return possible object is {@link ArrayOfStringType }
   *
   */
  public ArrayOfStringType getBcc() {
    return bcc;
  }

  /**
   * Legt den Wert der bcc-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link ArrayOfStringType }
   *
   */
  public void setBcc(final ArrayOfStringType value) {
    bcc = value;
  }

  /**
   * Ruft den Wert der subject-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getSubject() {
    return subject;
  }

  /**
   * Legt den Wert der subject-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setSubject(final String value) {
    subject = value;
  }

  /**
   * Ruft den Wert der charset-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getCharset() {
    return charset;
  }

  /**
   * Legt den Wert der charset-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setCharset(final String value) {
    charset = value;
  }

  /**
   * Ruft den Wert der isMultiPart-Eigenschaft ab.
   *
   */
  public boolean isIsMultiPart() {
    // The doubled "is" in the name follows from the property being named isMultiPart.
    return isMultiPart;
  }

  /**
   * Legt den Wert der isMultiPart-Eigenschaft fest.
   *
   */
  public void setIsMultiPart(final boolean value) {
    isMultiPart = value;
  }

  /**
   * Ruft den Wert der isHTML-Eigenschaft ab.
   *
   */
  public boolean isIsHTML() {
    return isHTML;
  }

  /**
   * Legt den Wert der isHTML-Eigenschaft fest.
   *
   */
  public void setIsHTML(final boolean value) {
    isHTML = value;
  }

  /**
   * Ruft den Wert der isBinary-Eigenschaft ab.
   *
   */
  public boolean isIsBinary() {
    return isBinary;
  }

  /**
   * Legt den Wert der isBinary-Eigenschaft fest.
   *
   */
  public void setIsBinary(final boolean value) {
    isBinary = value;
  }

  /**
   * Ruft den Wert der textData-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getTextData() {
    return textData;
  }

  /**
   * Legt den Wert der textData-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setTextData(final String value) {
    textData = value;
  }

  /**
   * Ruft den Wert der attachments-Eigenschaft ab.
   *
   * @return possible object is {@link ArrayOfStreamType }
   *
   */
  public ArrayOfStreamType getAttachments() {
    // Returns the stored holder itself, not a copy.
    return attachments;
  }

  /**
   * Legt den Wert der attachments-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link ArrayOfStreamType }
   *
   */
  public void setAttachments(final ArrayOfStreamType value) {
    attachments = value;
  }

}
