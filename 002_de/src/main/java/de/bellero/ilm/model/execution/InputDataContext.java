package de.bellero.ilm.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.common.ParameterValue;
import de.bellero.ilm.model.runtimeenvironment.DataContext;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple representation of an {@linkplain de.bellero.adept2.model.execution.InputDataContext}.
 * In order to support Jackson, a decision has to be made, whereby SubClasses
 * have to be registered through {@linkplain #subClass}.<br>
 * Supported SubClasses:
 * <ul>
 * <li>{@linkplain DataContext}</li>
 * </ul>
 * @see de.bellero.adept2.model.execution.InputDataContext
 */
@XmlSeeAlso({ DataContext.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({
    // The registered name defaults to the simple class name, which is also the default value of
    // subClass.
    @JsonSubTypes.Type(value = DataContext.class)
})
@XmlType(name = "InputDataContext")
public class InputDataContext implements Serializable
{

    private static final long   serialVersionUID = 1L;

    // Holds the runtime simple name, for example "DataContext", so that Jackson can restore the
    // subtype. Renaming a subclass breaks deserialisation of data written earlier.
    @NotBlank
    @XmlElement(required = true)
    public String               subClass = this.getClass().getSimpleName();

    // The list is unconstrained and may be null, but each element that is present is validated.
    public List<@Valid ParameterValue> values;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, String> userAttributes;


}
