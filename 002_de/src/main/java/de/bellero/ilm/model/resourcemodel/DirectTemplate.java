/*
 * Template reference that names one template directly by its UUID; its subClass tag is
 * DirectTemplate, which lets JSON input map back to this class.
 */
package de.bellero.ilm.model.resourcemodel;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DirectTemplate")
public class DirectTemplate extends ProcessTemplateRef
{

    private static final long serialVersionUID = 1L;

    /**
     * The ID of the template.
     */
    @NotNull
    @XmlElement(required = true)
    public UUID templId;
}
