package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Parameter definition. Every element is optional and capitalised, and the sequence follows
 * propOrder. The underscores in _default and _final avoid Java keywords, so propOrder must use the
 * underscored field names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParameterDefinition", propOrder = {
    "_default",
    "description",
    "expression",
    "_final",
    "internal",
    "name",
    "type"
})
public class ParameterDefinitionType
    extends RegisteredObjectType
    implements Serializable
{

    // Maps to the Default element. The accessors drop the underscore and are named getDefault and
    // setDefault.
    @XmlElement(name = "Default")
    protected String _default;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "Expression")
    protected String expression;
    // A wrapper Boolean rather than a primitive, so null means the element is absent, which is
    // different from false. Callers must handle null before unboxing.
    @XmlElement(name = "Final")
    protected Boolean _final;
    // Nullable Boolean, as with Final. Unboxing a null Internal value throws a
    // NullPointerException.
    @XmlElement(name = "Internal")
    protected Boolean internal;
    @XmlElement(name = "Name")
    protected String name;
    // Type is a free-form string. No set of allowed values is enforced here.
    @XmlElement(name = "Type")
    protected String type;

    /**
     * Gets the value of the default property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefault() {
        return _default;
    }

    /**
     * Sets the value of the default property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefault(String value) {
        this._default = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the expression property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExpression() {
        return expression;
    }

    /**
     * Sets the value of the expression property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExpression(String value) {
        this.expression = value;
    }

    /**
     * Gets the value of the final property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isFinal() {
        return _final;
    }

    /**
     * Sets the value of the final property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setFinal(Boolean value) {
        this._final = value;
    }

    /**
     * Gets the value of the internal property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isInternal() {
        return internal;
    }

    /**
     * Sets the value of the internal property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setInternal(Boolean value) {
        this.internal = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

}
