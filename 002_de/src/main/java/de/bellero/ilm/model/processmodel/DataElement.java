/*
 * Describes a process data element with an integer id, a name and description plus localised
 * variants, a data type and a required identifier UUID. It also has optional icon, flag and user
 * attribute fields. It has no subtypes and carries no type tag.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DataElement")
public class DataElement implements Serializable {

    private static final long                                  serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public Integer                                             id;

    /**
     * NotNull only, so an empty name or desc passes validation, while the localised maps still
     * require non-blank keys and values.
     */
    @NotNull
    @XmlElement(required = true)
    public String                                              name;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String>             locName;

    @NotNull
    @XmlElement(required = true)
    public String                                              desc;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String>             locDesc;

    @NotNull
    @XmlElement(required = true)
    public ProcessConstants.AdeptDataType                      type;

    /**
     * Optional, and no constraint links it to type, so nothing here checks that it is set for a
     * particular data type.
     */
    public String                                              udtName;

    public UUID                                                iconId;

    @NotNull
    @XmlElement(required = true)
    public UUID                                                identifierId;

    /**
     * Boxed and unconstrained, so null is a third state apart from true and false; publicDe
     * behaves the same way.
     */
    public Boolean                                             virtual;

    public Boolean                                             publicDe;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String>             userAttributes;

}
