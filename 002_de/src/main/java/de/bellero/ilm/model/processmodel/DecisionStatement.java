/*
 * Holds one decision statement: a Long id, label and statement text with localised variants, and
 * user attributes. DecisionActivity keeps lists of these under Long keys and validates each entry.
 */
package de.bellero.ilm.model.processmodel;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DecisionStatement")
public class DecisionStatement implements Serializable {

    private static final long                      serialVersionUID = 1L;

    /**
     * Required, though no constraint ties it to the map key of the list that holds it.
     */
    @NotNull
    @XmlElement(required = true)
    public Long                                    id;

    @NotNull
    @XmlElement(required = true)
    public String                                  label;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String> locLabel;

    /**
     * Only non-null is required, so an empty statement string still passes validation.
     */
    @NotNull
    @XmlElement(required = true)
    public String                                  statement;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String> locStatement;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String> userAttributes;

}
