/*
 * Models a data edge with a required access type, a required optional flag and free-form user
 * attributes; StructuralDataEdge is its one registered subtype for both JSON and XML.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.adept2.model.globals.ActivityConstants;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * subClass starts as the runtime simple name, so a StructuralDataEdge instance writes
 * "StructuralDataEdge", and Jackson uses that value to rebuild the same subclass.
 */
@XmlType(name = "DataEdge")
@XmlSeeAlso({ StructuralDataEdge.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(StructuralDataEdge.class) })
public class DataEdge implements Serializable {

    private static final long                                  serialVersionUID = 1L;

    /** needed to differentiate the sub classes during (de-)serialization **/
    @NotBlank
    @XmlElement(required = true)
    public String                                              subClass         = this.getClass().getSimpleName();

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.AccessType                        accessType;

    // A boxed Boolean with NotNull, so leaving it out fails validation rather than meaning false.
    @NotNull
    @XmlElement(required = true)
    public Boolean                                             optional;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String>             userAttributes;

}
