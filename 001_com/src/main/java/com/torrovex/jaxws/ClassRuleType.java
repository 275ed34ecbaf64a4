package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für ClassRule complex type.
 *
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten
 * ist.
 *
 * <pre>
 * &lt;complexType name="ClassRule">
 *   &lt;complexContent>
 *     &lt;extension base="RuleSetBaseType">
 *       &lt;sequence>
 *         &lt;element name="ClassName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClassRule", propOrder = { "className" })
@XmlSeeAlso({ AttributeRuleType.class, TypeRuleType.class })
public class ClassRuleType extends RuleSetBaseType implements Serializable {

  // Maps the capitalised ClassName element. The subclasses listed in XmlSeeAlso inherit this
  // field.
  @XmlElement(name = "ClassName")
  protected String className;

  /**
   * Ruft den Wert der className-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getClassName() {
    // Returns null when ClassName was absent.
    return className;
  }

  /**
   * Legt den Wert der className-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setClassName(final String value) {
    className = value;
  }

}
