package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Per-template status that pairs each capability flag with an optional free-text comment. A
 * comment may be present even when its flag is true, so clients must not infer the flag from
 * whether a comment exists. templId ties the status back to the owning template's id.
 */
@XmlType(name = "TemplateStatus")
public class TemplateStatus implements Serializable
{
    /**
     * Fixed serial version, so compatible field changes do not break previously serialized
     * instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The ID of the template to which this status belongs.
     */
    @NotNull
    @XmlElement(required = true)
    public UUID templId;

    /**
     * The starter rule of the template to which this status belongs.
     */
    @NotNull
    @XmlElement(required = true)
    public String starterRule;

    /**
     * If this template can be referenced by other templates (usable as subprocess).
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean tlUsable;

    /**
     * If this template can be used as a subprocess in other templates.
     * This value is false if it is unusable as a subprocess.
     * This value is true if it is usable as a subprocess in all current versions of this template.
     * This value is possible if it is usable as a subprocess in some (but not all) current versions of this template.
     */
    @NotNull
    @XmlElement(required = true)
    public ProcessConstants.TemplateUsage usageAsSubprocess;

    /**
     * If instances of this template can be instantiated on master level.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean tlInstantiable;

    /**
     * Description why it is not possible to instantiate instances of this template on master level by means of {@link #tlInstantiable}.
     * It could be that {@link #tlInstantiable} is true and {@link #tlInstantiableComment} is not null, e.g. if there is a license problem.
     */
    public String tlInstantiableComment;

    /**
     * If instances of this template can be instantiated as a subprocess.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean spInstantiable;

    /**
     * Description why it is not possible to instantiate instances of this template as sub-processes by means of {@link #spInstantiable}.
     * It could be that {@link #spInstantiable} is true and {@link #spInstantiableComment} is not null, e.g. if there is a license problem.
     */
    public String spInstantiableComment;

    /**
     * If instances of this template are outdated on master level.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean tlOutdated;

    /**
     * Description for {@link #tlOutdated} if available.
     */
    public String tlOutdatedComment;

    /**
     * If instances of this template are outdated as a subprocess.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean spOutdated;

    /**
     * Description for {@link #spOutdated} if available.
     */
    public String spOutdatedComment;

    /**
     * Describes if logs of instances for this template may be changed on master level. For instances that are already
     * running this may be true even though {@link #tlInstantiable} is false. Always false if instantiation at master
     * level is not supported.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean tlInstanceChangeable;

    /**
     * Description for {@link #tlInstanceChangeable} if available.
     */
    public String tlInstanceChangeableComment;

    /**
     * Describes if logs of instances for this template may be changed if they run as a subprocess. For instances that
     * are already running this may be true even though {@link #spInstantiable} is false. Always false if instantiation
     * as a sub-process is not supported.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean spInstanceChangeable;

    /**
     * Description for {@link #spInstanceChangeable} if available.
     */
    public String spInstanceChangeableComment;

    /**
     * If this template can be derived from another template.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean derivable;

    /**
     * Description for {@link #derivable} if available.
     */
    public String derivableComment;

    /**
     * If instances of this template can be migrated to another template, e.g. a new version.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean tlMigratableTo;

    /**
     * Description for {@link #tlMigratableTo} if available.
     */
    public String tlMigratableToComment;

    /**
     * Like {@linkplain #tlMigratableTo}, when this template is already running as a subprocess.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean spMigratableTo;

    /**
     * Description for {@link #spMigratableTo} if available.
     */
    public String spMigratableToComment;

    /**
     * Build-time state of this template.
     */
    @NotNull
    @XmlElement(required = true)
    public ProcessConstants.TemplateBuildtimeState buildtimeState;
}
