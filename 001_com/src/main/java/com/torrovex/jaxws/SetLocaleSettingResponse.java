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
 *         &lt;element name="SetLocaleSettingResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setLocaleSettingResult"})
@XmlRootElement(name = "SetLocaleSettingResponse")
public class SetLocaleSettingResponse implements Serializable
{
  
  // The capitalized element name is set explicitly to match the schema.
  @XmlElement(name = "SetLocaleSettingResult",
  required = true)
  protected StatusType setLocaleSettingResult;

  /**
   * Gets the value of the setLocaleSettingResult property.
   *
   * @return
   * possible object is
   * {@link StatusType }
   */
  public StatusType getSetLocaleSettingResult()
  {
    // May be null if the response omitted the result.
    return setLocaleSettingResult;
  }

  /**
   * Sets the value of the setLocaleSettingResult property.
   *
   * @param value
   * allowed object is
   * {@link StatusType }
   */
  public void setSetLocaleSettingResult(StatusType value)
  {
    this.setLocaleSettingResult = value;
  }
  
}
