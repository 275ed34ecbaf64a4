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
 *         &lt;element name="CompileHandlerClassDefinitionResult" type="StringStatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "compileHandlerClassDefinitionResult" })
@XmlRootElement(name = "CompileHandlerClassDefinitionResponse")
public class CompileHandlerClassDefinitionResponse implements Serializable {

  // The element name differs from the Java field name only in its capital first letter. The
  // annotation maps one to the other.
  @XmlElement(name = "CompileHandlerClassDefinitionResult", required = true)
  protected StringStatusType compileHandlerClassDefinitionResult;

  /**
   * Ruft den Wert der compileHandlerClassDefinitionResult-Eigenschaft ab.
   *
   * @return possible object is {@link StringStatusType }
   *
   */
  public StringStatusType getCompileHandlerClassDefinitionResult() {
    // Returns the StringStatusType result as it was read. It can be null if the response left the
    // element out.
    return compileHandlerClassDefinitionResult;
  }

  /**
   * Legt den Wert der compileHandlerClassDefinitionResult-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link StringStatusType }
   *
   */
  public void setCompileHandlerClassDefinitionResult(
      final StringStatusType value) {
    // Stores the reference as is, without copying.
    compileHandlerClassDefinitionResult = value;
  }

}
