/*
 * Defines a named record search that targets a class definition and carries an optional field
 * mapping. It is a persistent object bound to XML through its fields in propOrder sequence.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordSearch", propOrder = {
        "name",
        "toClassDef",
        "fieldMapping"
})
public class RecordSearchType
        extends PersistentObjectType
        implements Serializable {

    @XmlElement(required = true)
    protected String name;
    // The target class is embedded as a full ClassDefinitionType object, so marshalling writes its
    // content inline.
    @XmlElement(required = true)
    protected ClassDefinitionType toClassDef;
    // This is optional, and a null value leaves the fieldMapping element out.
    protected ArrayOfStringPairOffieldMappingKeyStringType fieldMapping;


    public String getName() {
        return name;
    }


    public void setName(String value) {
        this.name = value;
    }


    public ClassDefinitionType getToClassDef() {
        return toClassDef;
    }


    public void setToClassDef(ClassDefinitionType value) {
        this.toClassDef = value;
    }

    public ArrayOfStringPairOffieldMappingKeyStringType getFieldMapping() {
        return fieldMapping;
    }


    public void setFieldMapping(ArrayOfStringPairOffieldMappingKeyStringType value) {
        this.fieldMapping = value;
    }
}
