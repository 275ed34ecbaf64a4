package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UserObjectDescBase complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserObjectDescBase", propOrder = {
    "id",
    "identifier",
    "className"
})
@XmlSeeAlso({
    // Lets JAXB know the subtype, so a UserObjectDesc instance can be unmarshalled where this base
    // type is declared, and marshalled with its xsi:type.
    UserObjectDescType.class
})
public class UserObjectDescBaseType
    extends RegisteredObjectType
    implements Serializable
{

    // Unlike UserDefType, id here is an element that comes first in propOrder. As a primitive long
    // it is always written and defaults to 0.
    protected long id;
    // Marked required in the schema, but nothing in the setter rejects null. A null value simply
    // omits the element.
    @XmlElement(required = true)
    protected String identifier;
    // Required in the schema in the same way as identifier, with no null check in the setter.
    @XmlElement(required = true)
    protected String className;

    /**
     * Gets the value of the id property.
     * 
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Gets the value of the identifier property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Sets the value of the identifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdentifier(String value) {
        this.identifier = value;
    }

    /**
     * Gets the value of the className property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassName() {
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

}
