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
 *         &lt;element name="CompileClassResult" type="StringStatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "compileClassResult" })
@XmlRootElement(name = "CompileClassResponse")
public class CompileClassResponse implements Serializable {

  // A required element, so it is expected to be present in the response. The field can still be
  // null if the reply omits it.
  @XmlElement(name = "CompileClassResult", required = true)
  protected StringStatusType compileClassResult;

  /**
   * Ruft den Wert der compileClassResult-Eigenschaft ab.
   *
   * @return possible object is {@link StringStatusType }
   *
   */
  public StringStatusType getCompileClassResult() {
    // Returns the StringStatusType result as it was read from the response.
    return compileClassResult;
  }

  /**
   * Legt den Wert der compileClassResult-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link StringStatusType }
   *
   */
  public void setCompileClassResult(final StringStatusType value) {
    // Stores the reference as is, without copying.
    compileClassResult = value;
  }

}
