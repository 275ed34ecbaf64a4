package de.bellero.ilm.model.datamanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.resourcemodel.IdentifiedUdtValue;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The UDT value does only contain the name of the UDT as well as the value itself. In ILM the representation is a
 * simple XML string. The receiving side should decide how to transform the string into a custom class.
 */
@XmlType(name = "UdtValue")
@XmlSeeAlso(IdentifiedUdtValue.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({
    // UDT subtypes are resolved through the "subClass" property.
    @JsonSubTypes.Type(IdentifiedUdtValue.class)
})
public class UdtValue implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The name of the implementation class. */
    @NotBlank
    @XmlElement(required = true)
    public String             subClass         = getClass().getSimpleName();

    /** The value as XML. */
    public String             value;

    /** The name of the user-defined type. */
    @NotNull
    @XmlElement(required = true)
    public String             udtName;

}
