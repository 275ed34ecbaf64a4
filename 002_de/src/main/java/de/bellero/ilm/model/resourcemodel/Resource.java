package de.bellero.ilm.model.resourcemodel;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A resource may contain sub-resources and attributes. Validation recurses through both lists, so
 * deeply nested trees are validated in full. Null list elements are rejected.
 */
@XmlType(name = "Resource")
public class Resource implements Serializable
{

    /**
     * Fixed serial version for the resource type.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The ID of the resource. It must be treated, as no human readable name.
     */
    @NotBlank
    @XmlElement(required = true)
    public String id;

    /**
     * The name of this resource without the ID.
     */
    @NotBlank
    @XmlElement(required = true)
    public String name;

    /**
     * A textual description for this resource.
     */
    public String desc;

    /**
     * If this resource is an aggregation of subordinated resources, theses can be listed here.
     */
    public List<@NotNull @Valid Resource> subRes;

    /**
     * This resource's attributes.
     */
    public List<@NotNull @Valid Attribute> attributes;
}
