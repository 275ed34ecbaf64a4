package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AutoGroup complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AutoGroup">
 *   &lt;complexContent>
 *     &lt;extension base="PersistentObject">
 *       &lt;sequence>
 *         &lt;element name="Field" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="AutoOpen" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="SortDirection" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AutoGroup", propOrder = {
    "field",
    "autoOpen",
    "sortDirection"
})
@XmlSeeAlso({
    // XmlSeeAlso makes JAXB load these subclasses into the same context. Without it, an xsi:type
    // that names one of them could not be bound when reading, because this class is abstract. A
    // new subclass must be added to this list.
    ClassLinkType.class,
    DateTimeAutoGroupType.class,
    DelimitedStringType.class,
    IntegerAutoGroupType.class,
    StringAutoGroupType.class
})
public abstract class AutoGroupType
    extends PersistentObjectType
    implements Serializable
{

    // Each XmlElement name gives the capitalised schema element. The field order is fixed by
    // propOrder, so reordering or renaming fields must keep both in step.
    @XmlElement(name = "Field")
    protected String field;
    // A Boolean wrapper is used rather than a primitive so that an absent AutoOpen element reads
    // as null instead of false.
    @XmlElement(name = "AutoOpen")
    protected Boolean autoOpen;
    // The direction is a free string here, and this class does not check which values are allowed.
    @XmlElement(name = "SortDirection")
    protected String sortDirection;

    /**
     * Gets the value of the field property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getField() {
        return field;
    }

    /**
     * Sets the value of the field property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setField(String value) {
        this.field = value;
    }

    /**
     * Gets the value of the autoOpen property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isAutoOpen() {
        // This can return null, so unboxing it straight into a boolean would throw
        // NullPointerException when the element is missing.
        return autoOpen;
    }

    /**
     * Sets the value of the autoOpen property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAutoOpen(Boolean value) {
        // Null removes the AutoOpen element from the output.
        this.autoOpen = value;
    }

    /**
     * Gets the value of the sortDirection property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSortDirection() {
        return sortDirection;
    }

    /**
     * Sets the value of the sortDirection property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSortDirection(String value) {
        this.sortDirection = value;
    }

}
