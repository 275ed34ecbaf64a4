package de.bellero.ilm.core.orgmodelmanager;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple flags that indicate whether an entity exists and whether it's enabled if it exists.
 *
 */
@XmlType(name = "EntityEnabled")
public class EntityEnabled implements Serializable {

    /**
     * Both flags are transmitted even when the entity does not exist; enabled carries meaning only
     * when exists is true.
     */
    private static final long serialVersionUID = 1L;

    /** A flag to indicate whether the entity exists or not. */
    @NotNull
    @XmlElement(required = true)
    public Boolean            exists;

    /** A flag to indicate whether the entity is enabled, iff the entity exists. */
    @NotNull
    @XmlElement(required = true)
    public Boolean            enabled;

}
