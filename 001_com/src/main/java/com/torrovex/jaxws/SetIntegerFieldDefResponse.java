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
 *         &lt;element name="SetIntegerFieldDefResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setIntegerFieldDefResult"})
@XmlRootElement(name = "SetIntegerFieldDefResponse")
public class SetIntegerFieldDefResponse implements Serializable
{
  
  // The explicit capitalized element name must match the schema tag exactly.
  @XmlElement(name = "SetIntegerFieldDefResult",
  required = true)
  protected StatusType setIntegerFieldDefResult;

  /**
   * Gets the value of the setIntegerFieldDefResult property.
   *
   * @return
   * possible object is
   * {@link StatusType }
   */
  public StatusType getSetIntegerFieldDefResult()
  {
    // Null when the reply lacked the result element.
    return setIntegerFieldDefResult;
  }

  /**
   * Sets the value of the setIntegerFieldDefResult property.
   *
   * @param value
   * allowed object is
   * {@link StatusType }
   */
  public void setSetIntegerFieldDefResult(StatusType value)
  {
    this.setIntegerFieldDefResult = value;
  }
  
}
