/*
 * Record that adds a list of attributes to the base record fields. XmlSeeAlso names the metadata
 * subclass, so a JAXB context built from this type can also read and write it.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordApi", propOrder = {
        "attributes"
})
@XmlSeeAlso({
        RecordApiMetaInfoType.class
})
public class RecordApiType
        extends RecordBaseType
        implements Serializable {

    protected ArrayOfAttributeApiType attributes;


    public ArrayOfAttributeApiType getAttributes() {
        return attributes;
    }


    public void setAttributes(ArrayOfAttributeApiType value) {
        this.attributes = value;
    }

}
