package de.bellero.ilm.model.resourcemodel;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Attribute whose value is a list of ordinary attribute.
 */
@XmlType(name = "AttributeList")
public class AttributeList extends Attribute
{
    private static final long serialVersionUID = 1L;

    /**
     * Absolute Class-Type of the inner Type of this list.
     */
    @NotBlank
    @XmlElement(required = true)
    public String			innerTypeClass;

    /**
     * Inheritance status
     */
    @NotNull
    @XmlElement(required = true)
    public de.bellero.adept2.model.resourcemodel.AttributeList.ListInheritance	inheritance;

    /**
     * The list of Attributes contained in this Attribute list.
     */
    public List<@NotNull @Valid Attribute> attributes;
}
