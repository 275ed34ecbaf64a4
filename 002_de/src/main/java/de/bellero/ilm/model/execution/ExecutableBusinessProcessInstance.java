/*
 * Describes an executable unit of a process instance. It holds template and instance names with
 * per-key name maps, execution control properties, a configuration, accessed parameters, the
 * attached input data context and group data. It is polymorphic for both bindings: JAXB learns
 * ActivityInstance through @XmlSeeAlso, and Jackson picks the concrete class from the existing
 * subClass property. subClass comes from the runtime class's simple name, so an ActivityInstance
 * writes "ActivityInstance". That matches the default type name Jackson gives the registered
 * subtype.
 */
package de.bellero.ilm.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.common.AfConfiguration;
import de.bellero.ilm.model.common.ExecutionControlProperties;
import de.bellero.ilm.model.processmodel.AccessedProcessModelParameter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple representation of an {@linkplain de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance}.
 * In order to support Jackson, a decision has to be made, whereby SubClasses
 * have to be registered through {@linkplain #subClass}.<br>
 * Supported SubClasses:
 * <ul>
 * <li>{@linkplain ActivityInstance}</li>
 * </ul>
 * @see de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance
 */
@XmlSeeAlso({ ActivityInstance.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({
    // A new subclass must be added here and in @XmlSeeAlso. Otherwise Jackson cannot resolve its
    // subClass value and JAXB does not know the type.
    @JsonSubTypes.Type(value = ActivityInstance.class)
})
@XmlType(name = "ExecutableBusinessProcessInstance")
public class ExecutableBusinessProcessInstance implements Serializable
{

    private static final long                       serialVersionUID = 1L;

    // Because the initializer uses getClass(), each subclass gets its own name. Overwriting the
    // field changes the type id that is written. With visible = true, the id read during
    // deserialization is also kept in this field.
    @NotBlank
    @XmlElement(required = true)
    public String                                   subClass = this.getClass().getSimpleName();

    // processType and processTemplateVersion are only @NotNull, so empty strings pass validation.
    // The name fields below are @NotBlank.
    @NotNull
    @XmlElement(required = true)
    public String                                   processType;

    @NotNull
    @XmlElement(required = true)
    public String                                   processTemplateVersion;

    @NotBlank
    @XmlElement(required = true)
    public String                                   processTemplateName;

    // This and the other map fields below require non-blank keys and values when present. A null
    // map is allowed and written as nil.
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String>  locProcessTemplateName;

    @NotBlank
    @XmlElement(required = true)
    public String                                   processInstanceName;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String>  locProcessInstanceName;

    @NotBlank
    @XmlElement(required = true)
    public String                                   name;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String>  locName;

    public String                                   desc;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String>  locDesc;

    // Optional here, although ActivityInstance requires its iconIdOrigin.
    public UUID                                iconId;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public ExecutionControlProperties                     execControlProperties;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public AfConfiguration                        conf;

    // The list must be present but may be empty. Each element is validated through @Valid on the
    // type argument.
    @NotNull
    @XmlElement(required = true)
    public List<@Valid AccessedProcessModelParameter> parameters;

    // Declared as InputDataContext but may hold a DataContext, which is selected by that object's
    // own subClass property. Validation cascades into it.
    @NotNull
    @XmlElement(required = true)
    @Valid
    public InputDataContext                                attachedDataContext;

    // groupName must be non-null but may be empty, while groupExecutionContext below is fully
    // optional.
    @NotNull
    @XmlElement(required = true)
    public String                                   groupName;

    public String                                   groupExecutionContext;

    // Keys must be non-blank, but values have no constraint and may be null or blank.
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, String>                userAttributes;


}
