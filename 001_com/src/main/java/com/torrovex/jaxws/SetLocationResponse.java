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
 *         &lt;element name="SetLocationResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setLocationResult"})
@XmlRootElement(name = "SetLocationResponse")
public class SetLocationResponse implements Serializable
{
  
  // The explicit name keeps the capitalized schema tag.
  @XmlElement(name = "SetLocationResult",
  required = true)
  protected StatusType setLocationResult;

  /**
   * Gets the value of the setLocationResult property.
   *
   * @return
   * possible object is
   * {@link StatusType }
   */
  public StatusType getSetLocationResult()
  {
    // May be null if the reply lacked the element.
    return setLocationResult;
  }

  /**
   * Sets the value of the setLocationResult property.
   *
   * @param value
   * allowed object is
   * {@link StatusType }
   */
  public void setSetLocationResult(StatusType value)
  {
    this.setLocationResult = value;
  }
  
}
