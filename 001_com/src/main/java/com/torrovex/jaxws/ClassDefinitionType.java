package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java-Klasse für ClassDefinition complex type.
 *
 * <p>
 * Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten
 * ist.
 *
 * <pre>
 * &lt;complexType name="ClassDefinition">
 *   &lt;complexContent>
 *     &lt;extension base="ProtectedObjectType">
 *       &lt;sequence>
 *         &lt;element name="caption" type="ArrayOfStringPair_of_captionKey_StringType" minOccurs="0"/>
 *         &lt;element name="screenInfo" type="ArrayOfStringPair_of_screenInfoKey_StringType" minOccurs="0"/>
 *         &lt;element name="checkOut" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="checkOutRefClassID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="creationDate" type="{http://www.w3.org/2001/XMLSchema}date" minOccurs="0"/>
 *         &lt;element name="creationTime" type="{http://www.w3.org/2001/XMLSchema}time" minOccurs="0"/>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="extIdField" type="FieldDefinitionType" minOccurs="0"/>
 *         &lt;element name="fieldDefinitions" type="ArrayOfFieldDefinitionType" minOccurs="0"/>
 *         &lt;element name="icon" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *         &lt;element name="iconFileName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="fontIcon" type="FontBasedIconType" minOccurs="0"/>
 *         &lt;element name="allPngIcon" type="ArrayOfIconInfoType" minOccurs="0"/>
 *         &lt;element name="identifier" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="lastCompileDate" type="{http://www.w3.org/2001/XMLSchema}date" minOccurs="0"/>
 *         &lt;element name="lastCompileTime" type="{http://www.w3.org/2001/XMLSchema}time" minOccurs="0"/>
 *         &lt;element name="rangeDefinitions" type="ArrayOfRangeDefinitionType" minOccurs="0"/>
 *         &lt;element name="searches" type="ArrayOfRecordSearchType" minOccurs="0"/>
 *         &lt;element name="isBackgroundIndexed" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="isInteractiveIndexed" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="isSaveAndCreateDisabled" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="isSaveAndCopyDisabled" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="usesPropertyWalker" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="hasLinkClass" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="isLinkClassFor" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="linkClassIs" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="handlerSuperClass" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClassDefinition", propOrder = { "caption", "screenInfo",
    "checkOut", "checkOutRefClassID", "creationDate", "creationTime",
    "description", "extIdField", "fieldDefinitions", "icon", "iconFileName",
    "fontIcon", "allPngIcon", "identifier", "lastCompileDate",
    "lastCompileTime", "rangeDefinitions", "searches",
    "isBackgroundIndexed", "isInteractiveIndexed",
    "isSaveAndCreateDisabled", "isSaveAndCopyDisabled", "usesPropertyWalker",
    "hasLinkClass", "isLinkClassFor", "linkClassIs", "handlerSuperClass" })
public class ClassDefinitionType extends ProtectedObjectType implements
    Serializable {

  // Bound directly as a field because access type is FIELD. The field name must stay in step with
  // the propOrder entry, or the JAXB context fails to build. A null value means the optional
  // element is left out.
  protected ArrayOfStringPairOfcaptionKeyStringType caption;
  protected ArrayOfStringPairOfscreenInfoKeyStringType screenInfo;
  // Uses the Boolean wrapper because the element is optional. Null means the element was absent,
  // which is different from an explicit false.
  protected Boolean checkOut;
  protected String checkOutRefClassID;
  // Only the date part is written. Any time fields set on the calendar are ignored when the value
  // is output as xs:date.
  @XmlSchemaType(name = "date")
  protected XMLGregorianCalendar creationDate;
  // Only the time part is written. Any date fields set on the calendar are ignored when the value
  // is output as xs:time.
  @XmlSchemaType(name = "time")
  protected XMLGregorianCalendar creationTime;
  protected String description;
  // A single nested field definition, separate from the list in fieldDefinitions.
  protected FieldDefinitionType extIdField;
  protected ArrayOfFieldDefinitionType fieldDefinitions;
  // Sent as base64Binary text, so three bytes of data take four characters on the wire.
  protected byte[] icon;
  protected String iconFileName;
  protected FontBasedIconType fontIcon;
  protected ArrayOfIconInfoType allPngIcon;
  protected String identifier;
  @XmlSchemaType(name = "date")
  protected XMLGregorianCalendar lastCompileDate;
  @XmlSchemaType(name = "time")
  protected XMLGregorianCalendar lastCompileTime;
  protected ArrayOfRangeDefinitionType rangeDefinitions;
  protected ArrayOfRecordSearchType searches;
  // These four flags are primitive because the schema requires the elements. An unset flag is
  // written as false rather than being left out.
  protected boolean isBackgroundIndexed;
  protected boolean isInteractiveIndexed;
  protected boolean isSaveAndCreateDisabled;
  protected boolean isSaveAndCopyDisabled;
  // Optional flag. Null leaves the element out entirely, unlike the four primitive flags above.
  protected Boolean usesPropertyWalker;
  protected Boolean hasLinkClass;
  protected String isLinkClassFor;
  protected String linkClassIs;
  protected String handlerSuperClass;
  // Mapped to an XML attribute, not an element, so it has no entry in propOrder. It is marked
  // required, but the field is never checked here and can still be null.
  @XmlAttribute(name = "name", required = true)
  protected String name;

  /**
   * Ruft den Wert der caption-Eigenschaft ab.
   *
   * @return possible object is {@link ArrayOfStringPairOfcaptionKeyStringType}
   *
   */
  public ArrayOfStringPairOfcaptionKeyStringType getCaption() {
    // Returns the stored holder object itself. Changes made through it affect this instance.
    return caption;
  }

  /**
   * Legt den Wert der caption-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link ArrayOfStringPairOfcaptionKeyStringType}
   *
   */
  public void setCaption(final ArrayOfStringPairOfcaptionKeyStringType value) {
    caption = value;
  }

  /**
   * Ruft den Wert der screenInfo-Eigenschaft ab.
   *
   * @return possible object is
   *         {@link ArrayOfStringPairOfscreenInfoKeyStringType }
   *
   */
  public ArrayOfStringPairOfscreenInfoKeyStringType getScreenInfo() {
    return screenInfo;
  }

  /**
   * Legt den Wert der screenInfo-Eigenschaft fest.
   *
   * @param value
   *          allowed object is
   *          {@link ArrayOfStringPairOfscreenInfoKeyStringType }
   *
   */
  public void setScreenInfo(
      final ArrayOfStringPairOfscreenInfoKeyStringType value) {
    screenInfo = value;
  }

  /**
   * Ruft den Wert der checkOut-Eigenschaft ab.
   *
   * @return possible object is {@link Boolean }
   *
   */
  public Boolean isCheckOut() {
    // Returns the Boolean wrapper, so callers must handle null before unboxing.
    return checkOut;
  }

  /**
   * Legt den Wert der checkOut-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link Boolean }
   *
   */
  public void setCheckOut(final Boolean value) {
    checkOut = value;
  }

  /**
   * Ruft den Wert der checkOutRefClassID-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getCheckOutRefClassID() {
    return checkOutRefClassID;
  }

  /**
   * Legt den Wert der checkOutRefClassID-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setCheckOutRefClassID(final String value) {
    checkOutRefClassID = value;
  }

  /**
   * Ruft den Wert der creationDate-Eigenschaft ab.
   *
   * @return possible object is {@link XMLGregorianCalendar }
   *
   */
  public XMLGregorianCalendar getCreationDate() {
    return creationDate;
  }

  /**
   * Legt den Wert der creationDate-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link XMLGregorianCalendar }
   *
   */
  public void setCreationDate(final XMLGregorianCalendar value) {
    creationDate = value;
  }

  /**
   * Ruft den Wert der creationTime-Eigenschaft ab.
   *
   * @return possible object is {@link XMLGregorianCalendar }
   *
   */
  public XMLGregorianCalendar getCreationTime() {
    return creationTime;
  }

  /**
   * Legt den Wert der creationTime-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link XMLGregorianCalendar }
   *
   */
  public void setCreationTime(final XMLGregorianCalendar value) {
    creationTime = value;
  }

  /**
   * Ruft den Wert der description-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getDescription() {
    return description;
  }

  /**
   * Legt den Wert der description-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setDescription(final String value) {
    description = value;
  }

  /**
   * Ruft den Wert der extIdField-Eigenschaft ab.
   *
   * @return possible object is {@link FieldDefinitionType }
   *
   */
  public FieldDefinitionType getExtIdField() {
    return extIdField;
  }

  /**
   * Legt den Wert der extIdField-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link FieldDefinitionType }
   *
   */
  public void setExtIdField(final FieldDefinitionType value) {
    extIdField = value;
  }

  /**
   * Ruft den Wert der fieldDefinitions-Eigenschaft ab.
   *
   * @return possible object is {@link ArrayOfFieldDefinitionType }
   *
   */
  public ArrayOfFieldDefinitionType getFieldDefinitions() {
    return fieldDefinitions;
  }

  /**
   * Legt den Wert der fieldDefinitions-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link ArrayOfFieldDefinitionType }
   *
   */
  public void setFieldDefinitions(final ArrayOfFieldDefinitionType value) {
    fieldDefinitions = value;
  }

  /**
   * Ruft den Wert der icon-Eigenschaft ab.
   *
   * @return possible object is byte[]
   */
  public byte[] getIcon() {
    // Returns the same array that is stored, not a copy. Writing into it changes this object.
    return icon;
  }

  /**
   * Legt den Wert der icon-Eigenschaft fest.
   *
   * @param value
   *          allowed object is byte[]
   */
  public void setIcon(final byte[] value) {
    // Stores the caller's array without copying it. Later changes the caller makes to that array
    // show up here.
    icon = value;
  }

  /**
   * Ruft den Wert der iconFileName-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getIconFileName() {
    return iconFileName;
  }

  /**
   * Legt den Wert der iconFileName-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setIconFileName(final String value) {
    iconFileName = value;
  }

  /**
   * Ruft den Wert der fontIcon-Eigenschaft ab.
   *
   * @return possible object is {@link FontBasedIconType }
   *
   */
  public FontBasedIconType getFontIcon() {
    return fontIcon;
  }

  /**
   * Legt den Wert der fontIcon-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link FontBasedIconType }
   *
   */
  public void setFontIcon(final FontBasedIconType value) {
    fontIcon = value;
  }

  /**
   * Ruft den Wert der allPngIcon-Eigenschaft ab.
   *
   * @return possible object is {@link ArrayOfIconInfoType }
   *
   */
  public ArrayOfIconInfoType getAllPngIcon() {
    return allPngIcon;
  }

  /**
   * Legt den Wert der allPngIcon-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link ArrayOfIconInfoType }
   *
   */
  public void setAllPngIcon(final ArrayOfIconInfoType value) {
    allPngIcon = value;
  }

  /**
   * Ruft den Wert der identifier-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getIdentifier() {
    return identifier;
  }

  /**
   * Legt den Wert der identifier-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setIdentifier(final String value) {
    identifier = value;
  }

  /**
   * Ruft den Wert der lastCompileDate-Eigenschaft ab.
   *
   * @return possible object is {@link XMLGregorianCalendar }
   *
   */
  public XMLGregorianCalendar getLastCompileDate() {
    return lastCompileDate;
  }

  /**
   * Legt den Wert der lastCompileDate-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link XMLGregorianCalendar }
   *
   */
  public void setLastCompileDate(final XMLGregorianCalendar value) {
    lastCompileDate = value;
  }

  /**
   * Ruft den Wert der lastCompileTime-Eigenschaft ab.
   *
   * @return possible object is {@link XMLGregorianCalendar }
   *
   */
  public XMLGregorianCalendar getLastCompileTime() {
    return lastCompileTime;
  }

  /**
   * Legt den Wert der lastCompileTime-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link XMLGregorianCalendar }
   *
   */
  public void setLastCompileTime(final XMLGregorianCalendar value) {
    lastCompileTime = value;
  }

  /**
   * Ruft den Wert der rangeDefinitions-Eigenschaft ab.
   *
   * @return possible object is {@link ArrayOfRangeDefinitionType }
   *
   */
  public ArrayOfRangeDefinitionType getRangeDefinitions() {
    return rangeDefinitions;
  }

  /**
   * Legt den Wert der rangeDefinitions-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link ArrayOfRangeDefinitionType }
   *
   */
  public void setRangeDefinitions(final ArrayOfRangeDefinitionType value) {
    rangeDefinitions = value;
  }

  /**
   * Ruft den Wert der searches-Eigenschaft ab.
   *
   * @return possible object is {@link ArrayOfRecordSearchType }
   *
   */
  public ArrayOfRecordSearchType getSearches() {
    return searches;
  }

  /**
   * Legt den Wert der searches-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link ArrayOfRecordSearchType }
   *
   */
  public void setSearches(final ArrayOfRecordSearchType value) {
    searches = value;
  }

  /**
   * Ruft den Wert der isBackgroundIndexed-Eigenschaft ab.
   *
   */
  public boolean isIsBackgroundIndexed() {
    // The getter name doubles the "is" because the property itself is named isBackgroundIndexed.
    // Renaming it would change the JavaBean property name.
    return isBackgroundIndexed;
  }

  /**
   * Legt den Wert der isBackgroundIndexed-Eigenschaft fest.
   *
   */
  public void setIsBackgroundIndexed(final boolean value) {
    isBackgroundIndexed = value;
  }

  /**
   * Ruft den Wert der isInteractiveIndexed-Eigenschaft ab.
   *
   */
  public boolean isIsInteractiveIndexed() {
    return isInteractiveIndexed;
  }

  /**
   * Legt den Wert der isInteractiveIndexed-Eigenschaft fest.
   *
   */
  public void setIsInteractiveIndexed(final boolean value) {
    isInteractiveIndexed = value;
  }

  /**
   * Ruft den Wert der isSaveAndCreateDisabled-Eigenschaft ab.
   *
   */
  public boolean isIsSaveAndCreateDisabled() {
    return isSaveAndCreateDisabled;
  }

  /**
   * Legt den Wert der isSaveAndCreateDisabled-Eigenschaft fest.
   *
   */
  public void setIsSaveAndCreateDisabled(final boolean value) {
    isSaveAndCreateDisabled = value;
  }

  /**
   * Ruft den Wert der isSaveAndCopyDisabled-Eigenschaft ab.
   *
   */
  public boolean isIsSaveAndCopyDisabled() {
    return isSaveAndCopyDisabled;
  }

  /**
   * Legt den Wert der isSaveAndCopyDisabled-Eigenschaft fest.
   *
   */
  public void setIsSaveAndCopyDisabled(final boolean value) {
    isSaveAndCopyDisabled = value;
  }

  /**
   * Ruft den Wert der usesPropertyWalker-Eigenschaft ab.
   *
   * @return possible object is {@link Boolean }
   */
  public Boolean isUsesPropertyWalker() {
    // May return null when the element was absent.
    return usesPropertyWalker;
  }

  /**
   * Legt den Wert der usesPropertyWalker-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link Boolean }
   *
   */
  public void setUsesPropertyWalker(final Boolean value) {
    usesPropertyWalker = value;
  }

  /**
   * Ruft den Wert der hasLinkClass-Eigenschaft ab.
   *
   * @return possible object is {@link Boolean }
   *
   */
  public Boolean isHasLinkClass() {
    return hasLinkClass;
  }

  /**
   * Legt den Wert der hasLinkClass-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link Boolean }
   *
   */
  public void setHasLinkClass(final Boolean value) {
    hasLinkClass = value;
  }

  /**
   * Ruft den Wert der isLinkClassFor-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getIsLinkClassFor() {
    return isLinkClassFor;
  }

  /**
   * Legt den Wert der isLinkClassFor-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setIsLinkClassFor(final String value) {
    isLinkClassFor = value;
  }

  /**
   * Ruft den Wert der linkClassIs-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getLinkClassIs() {
    return linkClassIs;
  }

  /**
   * Legt den Wert der linkClassIs-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setLinkClassIs(final String value) {
    linkClassIs = value;
  }

  /**
   * Ruft den Wert der handlerSuperClass-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getHandlerSuperClass() {
    return handlerSuperClass;
  }

  /**
   * Legt den Wert der handlerSuperClass-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setHandlerSuperClass(final String value) {
    handlerSuperClass = value;
  }

  /**
   * Ruft den Wert der name-Eigenschaft ab.
   *
   * @return possible object is {@link String }
   *
   */
  public String getName() {
    // Holds the value of the required name attribute.
    return name;
  }

  /**
   * Legt den Wert der name-Eigenschaft fest.
   *
   * @param value
   *          allowed object is {@link String }
   *
   */
  public void setName(final String value) {
    name = value;
  }

}
