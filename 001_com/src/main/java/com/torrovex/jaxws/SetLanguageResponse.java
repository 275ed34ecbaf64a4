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
 *         &lt;element name="SetLanguageResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setLanguageResult"})
@XmlRootElement(name = "SetLanguageResponse")
public class SetLanguageResponse implements Serializable
{
  
  // The explicit name maps the capitalized schema element to a lower-case field.
  @XmlElement(name = "SetLanguageResult",
  required = true)
  protected StatusType setLanguageResult;

  /**
   * Gets the value of the setLanguageResult property.
   *
   * @return
   * possible object is
   * {@link StatusType }
   */
  public StatusType getSetLanguageResult()
  {
    // May be null if the reply omitted the element.
    return setLanguageResult;
  }

  /**
   * Sets the value of the setLanguageResult property.
   *
   * @param value
   * allowed object is
   * {@link StatusType }
   */
  public void setSetLanguageResult(StatusType value)
  {
    this.setLanguageResult = value;
  }
  
}
