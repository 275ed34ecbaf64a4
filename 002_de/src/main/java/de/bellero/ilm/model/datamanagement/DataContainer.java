package de.bellero.ilm.model.datamanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.common.ParameterValue;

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
 * {@link de.bellero.adept2.model.datamanagement.DataContainer DataContainer} - A <code>DataContainer</code> is the
 * central data object for the communication between activities and instance-data or between instance-data and global
 * in-memory data management.
 */
@XmlType(name = "DataContainer")
@XmlSeeAlso(ActivityDataContainer.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({
    // Subtypes are resolved by simple class name through "subClass", so renaming a subclass
    // changes its wire form.
    @JsonSubTypes.Type(ActivityDataContainer.class)
})
public class DataContainer implements Serializable {

    /** Serial version UID. */
    private static final long   serialVersionUID = 1L;

    /** The name of the implementation class. */
    @NotBlank
    @XmlElement(required = true)
    public String               subClass         = getClass().getSimpleName();

    /**
     * The input parameter values.
     */
    public List<@Valid ParameterValue> values;

    /** The output parameter values. */
    public List<@Valid ParameterValue> outputValues;

    /**
     * The user attributes are information associated with instance and execution data. Values are stored in a textual
     * format that can be serialized as XML.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, String> userAttributes;

}
