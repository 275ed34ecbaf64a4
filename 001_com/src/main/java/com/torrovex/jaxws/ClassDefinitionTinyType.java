package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 *         Minimal amount of meta data for getting the basic information about a 
 *         class without the whole definition.
 *       
 * 
 * <p>Java class for ClassDefinitionTiny complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ClassDefinitionTiny">
 *   &lt;complexContent>
 *     &lt;extension base="RegisteredObject">
 *       &lt;sequence>
 *         &lt;element name="ClassName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ClassAttributes" type="ArrayOfFieldDefinitionTiny" minOccurs="0"/>
 *         &lt;element name="ClassIconPng" type="IconInfo" minOccurs="0"/>
 *         &lt;element name="GroupIconPng" type="IconInfo" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClassDefinitionTiny", propOrder = {
    "className",
    "classAttributes",
    "classIconPng",
    "groupIconPng"
})
public class ClassDefinitionTinyType
    extends RegisteredObjectType
    implements Serializable
{

    // The XmlElement names map the lowercase fields to capitalised schema elements. Every element
    // is optional, so any getter here may return null.
    @XmlElement(name = "ClassName")
    protected String className;
    // This holds the short, tiny form of the field definitions, not the full class definition.
    @XmlElement(name = "ClassAttributes")
    protected ArrayOfFieldDefinitionTinyType classAttributes;
    // The class icon and group icon use the same IconInfoType and are separate elements; either
    // may be absent.
    @XmlElement(name = "ClassIconPng")
    protected IconInfoType classIconPng;
    @XmlElement(name = "GroupIconPng")
    protected IconInfoType groupIconPng;

    /**
     * Gets the value of the className property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassName() {
        // This returns null when the ClassName element was missing.
        return className;
    }

    /**
     * Sets the value of the className property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassName(String value) {
        this.className = value;
    }

    /**
     * Gets the value of the classAttributes property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfFieldDefinitionTinyType }
     *     
     */
    public ArrayOfFieldDefinitionTinyType getClassAttributes() {
        // This may be null; check before walking the attributes.
        return classAttributes;
    }

    /**
     * Sets the value of the classAttributes property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfFieldDefinitionTinyType }
     *     
     */
    public void setClassAttributes(ArrayOfFieldDefinitionTinyType value) {
        // The wrapper is kept by reference, so later changes to it show here.
        this.classAttributes = value;
    }

    /**
     * Gets the value of the classIconPng property.
     * 
     * @return
     *     possible object is
     *     {@link IconInfoType }
     *     
     */
    public IconInfoType getClassIconPng() {
        // This returns null when no class icon was sent.
        return classIconPng;
    }

    /**
     * Sets the value of the classIconPng property.
     * 
     * @param value
     *     allowed object is
     *     {@link IconInfoType }
     *     
     */
    public void setClassIconPng(IconInfoType value) {
        // The icon object is stored by reference.
        this.classIconPng = value;
    }

    /**
     * Gets the value of the groupIconPng property.
     * 
     * @return
     *     possible object is
     *     {@link IconInfoType }
     *     
     */
    public IconInfoType getGroupIconPng() {
        // This returns null when no group icon was sent.
        return groupIconPng;
    }

    /**
     * Sets the value of the groupIconPng property.
     * 
     * @param value
     *     allowed object is
     *     {@link IconInfoType }
     *     
     */
    public void setGroupIconPng(IconInfoType value) {
        // Null leaves the GroupIconPng element out when marshalling.
        this.groupIconPng = value;
    }

}
