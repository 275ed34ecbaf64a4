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
 *         &lt;element name="SetImpersonateEnabledResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setImpersonateEnabledResult"})
@XmlRootElement(name = "SetImpersonateEnabledResponse")
public class SetImpersonateEnabledResponse implements Serializable
{
  
  // The explicit name keeps the capitalized schema tag while the field uses a lower-case Java
  // name.
  @XmlElement(name = "SetImpersonateEnabledResult",
  required = true)
  protected StatusType setImpersonateEnabledResult;

  /**
   * Gets the value of the setImpersonateEnabledResult property.
   *
   * @return
   * possible object is
   * {@link StatusType }
   */
  public StatusType getSetImpersonateEnabledResult()
  {
    // May be null if the service reply omitted the result element.
    return setImpersonateEnabledResult;
  }

  /**
   * Sets the value of the setImpersonateEnabledResult property.
   *
   * @param value
   * allowed object is
   * {@link StatusType }
   */
  public void setSetImpersonateEnabledResult(StatusType value)
  {
    this.setImpersonateEnabledResult = value;
  }
  
}
