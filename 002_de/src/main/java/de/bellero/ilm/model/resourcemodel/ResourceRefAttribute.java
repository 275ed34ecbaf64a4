package de.bellero.ilm.model.resourcemodel;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Attribute that points to a resource by its ID string. The reference must not be blank.
 */
@XmlType(name = "ResourceRefAttribute")
public class ResourceRefAttribute extends Attribute
{
    private static final long serialVersionUID = 1L;

    /**
     * A reference to a resource specified by means of its ID.
     */
    @NotBlank
    @XmlElement(required = true)
    @Valid
    public String resRef;
}
