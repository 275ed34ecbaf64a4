package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Summary view of a template, without its nodes, edges or data elements. It carries the same
 * usability flags as TemplateStatus, but it has no comment fields and no starter rule. All the
 * flags here are required Boolean objects, so null fails validation rather than defaulting to
 * false.
 */
@XmlType(name = "TemplateReference")
public class TemplateReference implements Serializable
{
    /**
     * Kept at 1 like the other model classes. Java serialization compatibility depends on this
     * value staying fixed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The ID of the referenced template.
     */
    @NotNull
    @XmlElement(required = true)
    public UUID id;

    /**
     * The process type of this template.
     */
    @NotNull
    @XmlElement(required = true)
    public String processType;

    /**
     * The version of this template.
     */
    @NotNull
    @XmlElement(required = true)
    public String version;

    /**
     * The name of this template.
     */
    @NotNull
    @XmlElement(required = true)
    public String name;

    /**
     * The localized names of this template. These names have to be shown in enduser scenarios or while the template
     * is developed. When the GUI offers only 2 languages. The GUI has too prefer and try to get the 'de' and/or the
     * 'en' name, otherwise a random name should get displayed.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String> locName;

    /**
     * The description of this template.
     */
    @NotNull
    @XmlElement(required = true)
    public String desc;

    /**
     * The localized descriptions of this template.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String> locDesc;

    /**
     * The supervisor of this template.
     */
    @NotNull
    @XmlElement(required = true)
    @Valid
    public QualifiedAgent supervisor;

    /**
     * The input parameters of this template. Maps the parameter names to parameters.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter> inParams;

    /**
     * The output parameters of this template. Maps the parameter names to parameters.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter> outParams;

    /**
     * Is this template usable for process type changes, that is,
     * can instances be migrated to this template from other templates?
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean tlUsable;

    /**
     * If the referenced template can be usable as a subprocess in other templates.
     * This value is false if it is unusable as a subprocess.
     * This value is true if it is usable as a subprocess in all current versions of this template.
     * This value is possible if it is usable as a subprocess in some (but not all) current versions of this template.
     */
    @NotNull
    @XmlElement(required = true)
    public ProcessConstants.TemplateUsage usageAsSubprocess;

    /**
     * Describes if instantiation on master level is supported for this template.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean tlInstantiable;

    /**
     * Describes if instantiation as a subprocess is supported for this template.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean spInstantiable;

    /**
     * Describes if instances of the referenced template are outdated on master level. Always false if instantiation at
     * master level is not supported.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean tlOutdated;

    /**
     * Describes if instances of the referenced template are outdated as subprocesses. Always false if instantiation as
     * a subprocess is not supported.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean spOutdated;

    /**
     * If logs of current instances may be changed from a top-level perspective. This parameter has nothing to do with
     * outdated instances by means of a template change, e.g. a new template version. Instance changes that are due to
     * changes at the subprocess perspective by means of subprocess template changes are not restricted by this
     * parameter. Always false if instantiation at master level is not supported.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean tlInstanceChangeable;

    /**
     * If logs of current instances may be changed from a subprocess perspective. Always false if instantiation as a
     * subprocess is not supported.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean spInstanceChangeable;

    /**
     * If this template may be derived from other templates. This value is false if there is no other derivable
     * version. This value is true if the starting template and the referenced one are in the same derivation.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean derivable;

    /**
     * If instances belonging to this template can be migrated to another template. This does not necessarily result in
     * the same value as {@code tlInstanceChangeable != spInstanceChangeable}, due to special cases and possible problems
     * in the subprocess hierarchy, e.g. loops. Always false if instantiation at master level is not supported.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean tlMigratableTo;

    /**
     * If instances belonging to this template can be migrated to another template as a subprocess template. This does
     * not necessarily result in the same value as {@code tlInstanceChangeable != spInstanceChangeable}, due to special
     * cases and possible problems in the subprocess hierarchy, e.g. loops. Always false if instantiation as a
     * subprocess is not supported.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean spMigratableTo;

    /**
     * Build-time state of this template ({@code Dev} or {@code Prod}).
     */
    @NotNull
    @XmlElement(required = true)
    public ProcessConstants.TemplateBuildtimeState buildtimeState;

    /**
     * User defined attributes of this template. The keys are the attribute names.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String> userAttributes;
}
