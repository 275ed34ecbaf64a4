/*
 * Carries the activity-specific data of one executable process instance as a bindable object with
 * public fields and no behaviour. It extends ExecutableBusinessProcessInstance, whose subClass
 * initializer yields "ActivityInstance" here, which is how Jackson picks this type. Many settings
 * come in pairs: a value and a required ActivityModelEntityType field recording which model entity
 * supplied it. Some values of these pairs, such as the execution control properties and the icon
 * id, live in the superclass.
 */
package de.bellero.ilm.model.execution;

import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.ilm.model.common.ActivityConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple representation of an {@linkplain de.bellero.adept2.model.execution.ActivityInstance}.
 * @see de.bellero.adept2.model.execution.ActivityInstance
 */
@XmlType(name = "ActivityInstance")
public class ActivityInstance extends ExecutableBusinessProcessInstance
{

    private static final long         serialVersionUID = 1L;

    /**
     * Required and checked non-null. JAXB marks the element as required in the schema.
     */
    @NotNull
    @XmlElement(required = true)
    public UUID                     id;

    @NotBlank
    @XmlElement(required = true)
    public String                   execCompName;

    @NotBlank
    @XmlElement(required = true)
    public String                   opName;

    /**
     * Unlike the other name fields, confName has no constraint, so null or blank passes
     * validation.
     */
    public String                   confName;

    @NotBlank
    @XmlElement(required = true)
    public String                   actName;

    /**
     * When present, both keys and values must be non-blank. The nillable wrapper lets a null map
     * be written as an explicit nil element rather than being left out.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String> locActName;

    @NotNull
    @XmlElement(required = true)
    public ActivityModelEntityType  descOrigin;

    /**
     * implClass may be null, but implClassOrigin is still required. Every origin field is
     * mandatory even when its paired value is absent.
     */
    public String                   implClass;

    @NotNull
    @XmlElement(required = true)
    public ActivityModelEntityType  implClassOrigin;

    public List<@NotBlank String>   classPath;

    /**
     * Keyed by entity type. Values are the concrete ArrayList type, and each entry must be
     * non-blank.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotNull ActivityModelEntityType, @NotNull ArrayList<@NotBlank String>> sepClassPaths;

    @NotNull
    @XmlElement(required = true)
    public ClassLoaderUsage         clUsage;

    @NotNull
    @XmlElement(required = true)
    public ActivityModelEntityType  clUsageOrigin;

    /**
     * Raw bytes with no validation constraint. Only its origin field is checked.
     */
    public byte[]                   systemComp;

    @NotNull
    @XmlElement(required = true)
    public ActivityModelEntityType  systemCompOrigin;

    public String                   guiContextId;

    @NotNull
    @XmlElement(required = true)
    public ActivityModelEntityType  guiContextIdOrigin;

    /**
     * Pairs with execControlProperties inherited from the superclass, as iconIdOrigin pairs with
     * the optional inherited iconId.
     */
    @NotNull
    @XmlElement(required = true)
    public ActivityModelEntityType  execControlPropertiesOrigin;

    @NotNull
    @XmlElement(required = true)
    public Boolean                  supportsViewOnly;

    @NotNull
    @XmlElement(required = true)
    public ActivityModelEntityType  supportsViewOnlyOrigin;

    @NotNull
    @XmlElement(required = true)
    public ActivityModelEntityType  iconIdOrigin;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public ActivityConfiguration        actConf;
}
