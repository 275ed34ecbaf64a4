/*
 * Models a process edge with a required edge type, a required Long edge code and optional user
 * attributes; StructuralEdge is its registered subtype.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The type tag comes from subClass, which starts as the runtime simple name, so a StructuralEdge
 * instance is written and read back as "StructuralEdge"; a new subtype must be added to both
 * annotations.
 */
@XmlType(name = "Edge")
@XmlSeeAlso({ StructuralEdge.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(StructuralEdge.class) })
public class Edge implements Serializable {

    private static final long                      serialVersionUID = 1L;

    /** needed to differentiate the sub classes during (de-)serialization **/
    @NotBlank
    @XmlElement(required = true)
    public String                                  subClass         = this.getClass().getSimpleName();

    @NotNull
    @XmlElement(required = true)
    public ProcessConstants.EdgeType               type;

    // A boxed Long with NotNull, so absence is a validation error rather than zero.
    @NotNull
    @XmlElement(required = true)
    public Long                                    edgeCode;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String> userAttributes;

}
