package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für ClassLink complex type.
 *
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten
 * ist.
 *
 * <pre>
 * &lt;complexType name="ClassLink">
 *   &lt;complexContent>
 *     &lt;extension base="AutoGroupType">
 *       &lt;sequence>
 *         &lt;element name="UseIdentifier" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="LinkedField" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClassLink", propOrder = { "useIdentifier", "linkedField" })
public class ClassLinkType extends AutoGroupType implements Serializable {

  // The XML element name is capitalised while the Java field is not. The annotation links the two,
  // and propOrder uses the field name.
  @XmlElement(name = "UseIdentifier")
  protected Boolean useIdentifier;
  // Optional element. Null means it is left out.
  @XmlElement(name = "LinkedField")
  protected String linkedField;

  /**
   * Ruft den Wert der useIdentifier-Eigenschaft ab.
   *
   * @return possible object is {@link Boolean }
   *
   */
  public Boolean isUseIdentifier() {
    // Returns null when UseIdentifier was absent.
    return useIdentifier;
  }

  /**
   * Legt den Wert der useIdentifier-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link Boolean }
   *
   */
  public void setUseIdentifier(final Boolean value) {
    useIdentifier = value;
  }

  /**
   * Ruft den Wert der linkedField-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getLinkedField() {
    return linkedField;
  }

  /**
   * Legt den Wert der linkedField-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setLinkedField(final String value) {
    linkedField = value;
  }

}
