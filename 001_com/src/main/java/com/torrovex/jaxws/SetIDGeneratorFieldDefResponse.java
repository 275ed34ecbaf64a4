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
 *         &lt;element name="SetIDGeneratorFieldDefResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setIDGeneratorFieldDefResult"})
@XmlRootElement(name = "SetIDGeneratorFieldDefResponse")
public class SetIDGeneratorFieldDefResponse implements Serializable
{
  
  // The element name is capitalized while the field is not, so the explicit name keeps the XML tag
  // matching the schema; with field access, renaming the field alone does not change the wire
  // format.
  @XmlElement(name = "SetIDGeneratorFieldDefResult",
  required = true)
  protected StatusType setIDGeneratorFieldDefResult;

  /**
   * Gets the value of the setIDGeneratorFieldDefResult property.
   *
   * @return
   * possible object is
   * {@link StatusType }
   */
  public StatusType getSetIDGeneratorFieldDefResult()
  {
    // Returns null when the response carried no result element, since JAXB does not enforce
    // required on unmarshal.
    return setIDGeneratorFieldDefResult;
  }

  /**
   * Sets the value of the setIDGeneratorFieldDefResult property.
   *
   * @param value
   * allowed object is
   * {@link StatusType }
   */
  public void setSetIDGeneratorFieldDefResult(StatusType value)
  {
    // Stores the reference as given; null leaves the required element out of the marshalled
    // response.
    this.setIDGeneratorFieldDefResult = value;
  }
  
}
