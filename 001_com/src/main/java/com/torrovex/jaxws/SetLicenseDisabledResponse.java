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
 *         &lt;element name="SetLicenseDisabledResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setLicenseDisabledResult"})
@XmlRootElement(name = "SetLicenseDisabledResponse")
public class SetLicenseDisabledResponse implements Serializable
{
  
  // The explicit element name keeps the schema's capitalization.
  @XmlElement(name = "SetLicenseDisabledResult",
  required = true)
  protected StatusType setLicenseDisabledResult;

  /**
   * Gets the value of the setLicenseDisabledResult property.
   *
   * @return
   * possible object is
   * {@link StatusType }
   */
  public StatusType getSetLicenseDisabledResult()
  {
    // Null when the reply had no result element.
    return setLicenseDisabledResult;
  }

  /**
   * Sets the value of the setLicenseDisabledResult property.
   *
   * @param value
   * allowed object is
   * {@link StatusType }
   */
  public void setSetLicenseDisabledResult(StatusType value)
  {
    this.setLicenseDisabledResult = value;
  }
  
}
