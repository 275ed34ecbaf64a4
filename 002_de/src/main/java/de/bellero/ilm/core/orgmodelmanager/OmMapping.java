package de.bellero.ilm.core.orgmodelmanager;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A mapping of an attribute name to the name used in an external system, and the identifier of that external system.
 * 
 */
@XmlType(name = "OmMapping")
public class OmMapping implements Serializable {

    /**
     * Both names are required and must not be blank, so a mapping with only one side set fails
     * validation.
     */
    private static final long serialVersionUID = 1L;

    /** Identifier for an external Organizational Model. */
    @NotBlank
    @XmlElement(required = true)
    public String             omExtension;

    /**
     * An attribute name used in the external Organizational Model that matches this attribute.
     * This could be the same name, in case both agree on the the attribute semantics.
     */
    @NotBlank
    @XmlElement(required = true)
    public String             extAttr;

}
