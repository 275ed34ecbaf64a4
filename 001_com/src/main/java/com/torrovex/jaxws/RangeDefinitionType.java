/*
 * Describes a range as a named pair of field definitions, a start and an end, plus an optional
 * caption list and a type string. It is bound to XML field by field in propOrder sequence.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RangeDefinition", propOrder = {
        "caption",
        "name",
        "fromFieldDef",
        "toFieldDef",
        "type"
})
public class RangeDefinitionType
        extends ProtectedObjectType
        implements Serializable
{

    protected ArrayOfStringPairOfcaptionKeyStringType caption;
    // Name and both field definitions are declared required in the schema mapping. The setters do
    // not check for null, so a caller must fill them before marshalling.
    @XmlElement(required = true)
    protected String name;
    // These are held as full FieldDefinitionType objects, so an instance of a known subclass is
    // written with an xsi:type attribute.
    @XmlElement(required = true)
    protected FieldDefinitionType fromFieldDef;
    @XmlElement(required = true)
    protected FieldDefinitionType toFieldDef;
    protected String type;

    public ArrayOfStringPairOfcaptionKeyStringType getCaption() {
        return caption;
    }

    public void setCaption(ArrayOfStringPairOfcaptionKeyStringType value) {
        this.caption = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }


    public FieldDefinitionType getFromFieldDef() {
        return fromFieldDef;
    }

    public void setFromFieldDef(FieldDefinitionType value) {
        this.fromFieldDef = value;
    }


    public FieldDefinitionType getToFieldDef() {
        return toFieldDef;
    }

    public void setToFieldDef(FieldDefinitionType value) {
        this.toFieldDef = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

}
