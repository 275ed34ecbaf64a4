/*
 * Base model for executable business processes, with Activity, LightWeightProcess and
 * VariableParallelismEbp registered as subtypes for JSON and XML. It holds the process type,
 * validated execution control properties, named input and output parameter maps, cascaded
 * configuration values for normal and test use, and user attributes. subClass doubles as the JSON
 * type tag: each instance fills it with its own simple class name, and Jackson reads it back to
 * pick the subclass.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.adept2.model.globals.EBPType;
import de.bellero.ilm.model.common.AfConfiguration;
import de.bellero.ilm.model.common.ExecutionControlProperties;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Subtypes nest: Activity registers DecisionActivity in its own annotations, so that class is
 * reached through Activity rather than listed here.
 */
@XmlType(name = "ExecutableBusinessProcess")
@XmlSeeAlso({ Activity.class, LightWeightProcess.class, VariableParallelismEbp.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(Activity.class), @JsonSubTypes.Type(LightWeightProcess.class), @JsonSubTypes.Type(VariableParallelismEbp.class) })
public class ExecutableBusinessProcess implements Serializable {

    private static final long                                                          serialVersionUID = 1L;

    /** needed to differentiate the sub classes during (de-)serialization **/
    @NotBlank
    @XmlElement(required = true)
    public String                                                                      subClass         = this.getClass().getSimpleName();

    @NotNull
    @XmlElement(required = true)
    public EBPType                                                                     type;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public ExecutionControlProperties                                                  execControlProperties;

    // Parameter names must be non-empty, but may be whitespace only. Values must be non-null and
    // are each validated in cascade; outParams follows the same rule.
    @XmlElementWrapper(nillable = true)
    public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter>                inParams;

    @XmlElementWrapper(nillable = true)
    public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter>                outParams;

    @Valid
    public AfConfiguration                                                             confValues;

    @Valid
    public AfConfiguration                                                             testConfValues;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String>                                     userAttributes;

}
