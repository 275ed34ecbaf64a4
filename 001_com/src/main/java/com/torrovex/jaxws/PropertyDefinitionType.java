/*
 * Holds one property definition as an XML-bound value object. JAXB reads and writes the seven
 * fields directly, in the propOrder sequence, under the capitalised element names given on each
 * field.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyDefinition", propOrder = {
        "collection",
        "description",
        "_final",
        "name",
        "_private",
        "readOnly",
        "type"
})
public class PropertyDefinitionType
        extends RegisteredObjectType
        implements Serializable {

    @XmlElement(name = "Collection")
    protected String collection;
    @XmlElement(name = "Description")
    protected String description;
    @XmlElement(name = "Final")
    protected Boolean _final;
    // Only Name is marked required. Every other field is a wrapper or a String, so an absent
    // element leaves null rather than a default value.
    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "Private")
    protected Boolean _private;
    @XmlElement(name = "ReadOnly")
    protected Boolean readOnly;
    @XmlElement(name = "Type")
    protected String type;


    public String getCollection() {
        return collection;
    }



    public void setCollection(String value) {
        this.collection = value;
    }



    public String getDescription() {
        return description;
    }


    public void setDescription(String value) {
        this.description = value;
    }


    // With field access, JAXB ignores this getter. It returns a Boolean that may be null, so
    // unboxing it straight into a boolean can throw.
    public Boolean isFinal() {
        return _final;
    }


    public void setFinal(Boolean value) {
        this._final = value;
    }


    public String getName() {
        return name;
    }


    public void setName(String value) {
        this.name = value;
    }


    public Boolean isPrivate() {
        return _private;
    }


    public void setPrivate(Boolean value) {
        this._private = value;
    }


    public Boolean isReadOnly() {
        return readOnly;
    }


    public void setReadOnly(Boolean value) {
        this.readOnly = value;
    }


    public String getType() {
        return type;
    }


    public void setType(String value) {
        this.type = value;
    }

}
