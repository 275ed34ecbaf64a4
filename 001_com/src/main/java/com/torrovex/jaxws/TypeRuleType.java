package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TypeRule complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TypeRule">
 *   &lt;complexContent>
 *     &lt;extension base="ClassRule">
 *       &lt;sequence>
 *         &lt;element name="TypesWanted" type="ArrayOfString" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TypeRule", propOrder = {
    "typesWanted"
})
public class TypeRuleType
    extends ClassRuleType
    implements Serializable
{

    // Maps to the optional TypesWanted element; because of FIELD access JAXB reads and writes this
    // field directly, so the setter is not called during unmarshalling.
    @XmlElement(name = "TypesWanted")
    protected ArrayOfStringType typesWanted;

    /**
     * Gets the value of the typesWanted property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfStringType }
     *     
     */
    public ArrayOfStringType getTypesWanted() {
        // Returns null when TypesWanted was absent from the XML, since the schema allows zero
        // occurrences.
        return typesWanted;
    }

    /**
     * Sets the value of the typesWanted property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfStringType }
     *     
     */
    public void setTypesWanted(ArrayOfStringType value) {
        // Passing null drops the TypesWanted element from the next marshal; the value is stored as
        // given, not copied.
        this.typesWanted = value;
    }

}
