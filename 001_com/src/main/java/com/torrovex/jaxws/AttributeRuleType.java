package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AttributeRule complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AttributeRule">
 *   &lt;complexContent>
 *     &lt;extension base="ClassRule">
 *       &lt;sequence>
 *         &lt;element name="NamesWanted" type="ArrayOfString" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AttributeRule", propOrder = {
    "namesWanted"
})
public class AttributeRuleType
    extends ClassRuleType
    implements Serializable
{

    // The explicit name maps the lowercase field to the capitalised NamesWanted element. Renaming
    // the field without keeping this annotation would change the wire name and break the schema
    // match.
    @XmlElement(name = "NamesWanted")
    protected ArrayOfStringType namesWanted;

    /**
     * Gets the value of the namesWanted property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfStringType }
     *     
     */
    public ArrayOfStringType getNamesWanted() {
        // This may be null because the element is optional, so check for null before reading the
        // names.
        return namesWanted;
    }

    /**
     * Sets the value of the namesWanted property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfStringType }
     *     
     */
    public void setNamesWanted(ArrayOfStringType value) {
        // The wrapper is stored by reference, so later changes to it are seen here. Null leaves
        // the element out.
        this.namesWanted = value;
    }

}
