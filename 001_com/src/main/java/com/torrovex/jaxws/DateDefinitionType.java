package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java-Klasse für DateDefinition complex type.
 *
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten
 * ist.
 *
 * <pre>
 * &lt;complexType name="DateDefinition">
 *   &lt;complexContent>
 *     &lt;extension base="NumberFieldDefinitionType">
 *       &lt;sequence>
 *         &lt;element name="defaultValue" type="{http://www.w3.org/2001/XMLSchema}date" minOccurs="0"/>
 *         &lt;element name="defaultSystemDateFlag" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="format" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="maxVal" type="{http://www.w3.org/2001/XMLSchema}date" minOccurs="0"/>
 *         &lt;element name="minVal" type="{http://www.w3.org/2001/XMLSchema}date" minOccurs="0"/>
 *         &lt;element name="showCalendarIcon" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="showWeeks" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="numberOfMonthRow" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="numberOfMonthCol" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DateDefinition", propOrder = { "defaultValue",
    "defaultSystemDateFlag", "format", "maxVal", "minVal", "showCalendarIcon",
    "showWeeks", "numberOfMonthRow", "numberOfMonthCol" })
public class DateDefinitionType extends NumberFieldDefinitionType implements
    Serializable {

  // Wrapped in JAXBElement and mapped through XmlElementRef in the given namespace. This lets an
  // explicit nil element be told apart from a missing one: a null field means absent, while an
  // element whose value is nil means present but nil.
  @XmlElementRef(name = "defaultValue", namespace = "http://filero.com", type = JAXBElement.class, required = false)
  protected JAXBElement<XMLGregorianCalendar> defaultValue;
  // Optional Boolean. Null means the element is absent, not false.
  protected Boolean defaultSystemDateFlag;
  // Maps xs:long. The Long wrapper allows the value to be absent.
  protected Long format;
  // Same JAXBElement wrapping as defaultValue. The wrapper's own value may be null when the
  // element is nil.
  @XmlElementRef(name = "maxVal", namespace = "http://filero.com", type = JAXBElement.class, required = false)
  protected JAXBElement<XMLGregorianCalendar> maxVal;
  // Wrapped the same way as maxVal. Nothing here checks that minVal is not after maxVal.
  @XmlElementRef(name = "minVal", namespace = "http://filero.com", type = JAXBElement.class, required = false)
  protected JAXBElement<XMLGregorianCalendar> minVal;
  // Optional flag. Null leaves the element out.
  protected Boolean showCalendarIcon;
  protected Boolean showWeeks;
  // Optional count of rows. It is a Long, and nothing here checks its range.
  protected Long numberOfMonthRow;
  // Optional count of columns, with no range check here.
  protected Long numberOfMonthCol;

  /**
   * Ruft den Wert der defaultValue-Eigenschaft ab.
   *
   * @return possible object is {@link JAXBElement }{@code <}
   *         {@link XMLGregorianCalendar }{@code >}
   *
   */
  public JAXBElement<XMLGregorianCalendar> getDefaultValue() {
    // Returns the wrapper. Read the date with getValue(), which may return null when the element
    // is nil.
    return defaultValue;
  }

  /**
   * Legt den Wert der defaultValue-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link JAXBElement }{@code <}
   *          {@link XMLGregorianCalendar }{@code >}
   *
   */
  public void setDefaultValue(
      final JAXBElement<XMLGregorianCalendar> value) {
    // Pass null to leave defaultValue out entirely. Pass a wrapper holding a null value to send it
    // as nil.
    defaultValue = value;
  }

  /**
   * Ruft den Wert der defaultSystemDateFlag-Eigenschaft ab.
   *
   * @return possible object is {@link Boolean }
   *
   */
  public Boolean isDefaultSystemDateFlag() {
    // Callers must check for null before unboxing.
    return defaultSystemDateFlag;
  }

  /**
   * Legt den Wert der defaultSystemDateFlag-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link Boolean }
   *
   */
  public void setDefaultSystemDateFlag(final Boolean value) {
    defaultSystemDateFlag = value;
  }

  /**
   * Ruft den Wert der format-Eigenschaft ab.
   *
   * @return possible object is {@link Long }
   *
   */
  public Long getFormat() {
    // May be null. Unboxing it directly throws NullPointerException when format is absent.
    return format;
  }

  /**
   * Legt den Wert der format-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link Long }
   *
   */
  public void setFormat(final Long value) {
    format = value;
  }

  /**
   * Ruft den Wert der maxVal-Eigenschaft ab.
   *
   * @return possible object is {@link JAXBElement }{@code <}
   *         {@link XMLGregorianCalendar }{@code >}
   *
   */
  public JAXBElement<XMLGregorianCalendar> getMaxVal() {
    // Returns the wrapper, not the date. Call getValue() to get the date.
    return maxVal;
  }

  /**
   * Legt den Wert der maxVal-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link JAXBElement }{@code <}
   *          {@link XMLGregorianCalendar }{@code >}
   *
   */
  public void setMaxVal(final JAXBElement<XMLGregorianCalendar> value) {
    // Pass null to leave the element out. To send a nil element instead, pass a wrapper holding a
    // null value.
    maxVal = value;
  }

  /**
   * Ruft den Wert der minVal-Eigenschaft ab.
   *
   * @return possible object is {@link JAXBElement }{@code <}
   *         {@link XMLGregorianCalendar }{@code >}
   *
   */
  public JAXBElement<XMLGregorianCalendar> getMinVal() {
    // Returns the wrapper, not the date. Call getValue() to get the date.
    return minVal;
  }

  /**
   * Legt den Wert der minVal-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link JAXBElement }{@code <}
   *          {@link XMLGregorianCalendar }{@code >}
   *
   */
  public void setMinVal(final JAXBElement<XMLGregorianCalendar> value) {
    // Pass null to leave the element out. A wrapper holding a null value is sent as nil.
    minVal = value;
  }

  /**
   * Ruft den Wert der showCalendarIcon-Eigenschaft ab.
   *
   * @return possible object is {@link Boolean }
   *
   */
  public Boolean isShowCalendarIcon() {
    return showCalendarIcon;
  }

  /**
   * Legt den Wert der showCalendarIcon-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link Boolean }
   *
   */
  public void setShowCalendarIcon(final Boolean value) {
    showCalendarIcon = value;
  }

  /**
   * Ruft den Wert der showWeeks-Eigenschaft ab.
   *
   * @return possible object is {@link Boolean }
   *
   */
  public Boolean isShowWeeks() {
    return showWeeks;
  }

  /**
   * Legt den Wert der showWeeks-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link Boolean }
   *
   */
  public void setShowWeeks(final Boolean value) {
    showWeeks = value;
  }

  /**
   * Ruft den Wert der numberOfMonthRow-Eigenschaft ab.
   *
   * @return possible object is {@link Long }
   *
   */
  public Long getNumberOfMonthRow() {
    // May be null. Unbox it only after checking.
    return numberOfMonthRow;
  }

  /**
   * Legt den Wert der numberOfMonthRow-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link Long }
   *
   */
  public void setNumberOfMonthRow(final Long value) {
    numberOfMonthRow = value;
  }

  /**
   * Ruft den Wert der numberOfMonthCol-Eigenschaft ab.
   *
   * @return possible object is {@link Long }
   *
   */
  public Long getNumberOfMonthCol() {
    // May be null. Unbox it only after checking.
    return numberOfMonthCol;
  }

  /**
   * Legt den Wert der numberOfMonthCol-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link Long }
   *
   */
  public void setNumberOfMonthCol(final Long value) {
    numberOfMonthCol = value;
  }

}
