package de.bellero.ilm.model.resourcemodel;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An instance located by a path of IDs. The path list must be present, though it may be empty, and
 * none of its entries may be blank. allAttributes also holds the attributes inherited from the
 * resource type.
 */
@XmlType(name = "ResourceInstance")
public class ResourceInstance implements Serializable
{

    /**
     * Fixed serial version for resource instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The path of IDs to this resource instance. First entry should be resource type of the instance.
     */
    @NotNull
    @XmlElement(required = true)
    public List<@NotBlank String>		path;

    /**
     * The name of this resource instance.
     */
    @NotBlank
    @XmlElement(required = true)
    public String				name;

    /**
     * A textual description for this resource instance.
     */
    public String				desc;

    /**
     * If this resource is an aggregation of subordinated resources, theses can be listed here.
     */
    public List<@NotNull @Valid Resource>	subRes;

    /**
     * Contains all attributes of this resource instance. They can be inherited, because the instance is based on a
     * resource type.
     */
    public List<@NotNull @Valid Attribute>	allAttributes;
}
