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
 *         &lt;element name="SetLogoResult" type="StringStatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setLogoResult"})
@XmlRootElement(name = "SetLogoResponse")
public class SetLogoResponse implements Serializable
{
  
  // This reply uses StringStatusType rather than StatusType, so callers must read it with that
  // type.
  @XmlElement(name = "SetLogoResult",
  required = true)
  protected StringStatusType setLogoResult;

  /**
   * Gets the value of the setLogoResult property.
   *
   * @return
   * possible object is
   * {@link StringStatusType }
   */
  public StringStatusType getSetLogoResult()
  {
    // Null when the reply omitted the result element.
    return setLogoResult;
  }

  /**
   * Sets the value of the setLogoResult property.
   *
   * @param value
   * allowed object is
   * {@link StringStatusType }
   */
  public void setSetLogoResult(StringStatusType value)
  {
    this.setLogoResult = value;
  }
  
}
