/*
 * Describes an activity as an executable business process bound to an execution component and
 * operation. It has two cascaded configuration extensions, localised names and descriptions, class
 * path settings and capability flags. Many settings are paired with a required field of the
 * ActivityModelEntityType enum, named with an Origin suffix, and the same enum keys the separate
 * class paths. The inherited subClass string holds the runtime class's simple name, and Jackson
 * reads it to choose between this class and DecisionActivity. Fields are public and unchecked on
 * assignment; constraints apply only when a bean validator runs.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.ilm.model.common.ActivityConfExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * With EXISTING_PROPERTY and visible set, Jackson takes the type id from the subClass value and
 * still writes that value into the field, so a subClass of "DecisionActivity" yields that
 * subclass. A new subclass needs registering here and in XmlSeeAlso, or one of the two bindings
 * will not know it.
 */
@XmlType(name = "Activity")
@XmlSeeAlso({ DecisionActivity.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(DecisionActivity.class) })
public class Activity extends ExecutableBusinessProcess {

    private static final long                                                                      serialVersionUID = 1L;

    // Valid cascades into the extension's own constraints; testConfExt below is required and
    // cascaded the same way.
    @NotNull
    @XmlElement(required = true)
    @Valid
    public ActivityConfExtension                                                                   confExt;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public ActivityConfExtension                                                                   testConfExt;

    // Required, and nothing here generates it, so a UUID must be assigned before validation or
    // marshalling.
    @NotNull
    @XmlElement(required = true)
    public UUID                                                                                    id;

    // NotBlank rejects empty and whitespace-only names, while opName below only has to be
    // non-null, so "" passes there but fails here.
    @NotBlank
    @XmlElement(required = true)
    public String                                                                                  execCompName;

    @NotNull
    @XmlElement(required = true)
    public String                                                                                  opName;

    public String                                                                                  confName;

    @NotBlank
    @XmlElement(required = true)
    public String                                                                                  actName;

    // The map may be null, but when present every key and value must be non-blank; a nillable
    // wrapper writes a null map as an explicit nil element. locDesc follows the same rule.
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String>                                                 locActName;

    public String                                                                                  desc;

    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String>                                                 locDesc;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType                                               descOrigin;

    public String                                                                                  implClass;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType                                               implClassOrigin;

    // Optional, but when set no entry may be blank; unlike sepClassPaths, this list is not split
    // by entity type.
    public List<@NotBlank String>                                                                  classPath;

    // Separate class paths are keyed by entity level; neither key nor list may be null and no
    // entry may be blank. An ArrayList is declared instead of List (JAXB cannot bind an interface
    // as map value), so a replacement value has to be an ArrayList.
    @XmlElementWrapper(nillable = true)
    public Map<ActivityConstants.@NotNull ActivityModelEntityType, @NotNull ArrayList<@NotBlank String>> sepClassPaths;

    @NotNull
    @XmlElement(required = true)
    public ClassLoaderUsage                                                                        clUsage;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType                                               clUsageOrigin;

    // Raw bytes with no constraint, so null is allowed, while the companion origin field is still
    // required.
    public byte[]                                                                                  systemComp;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType                                               systemCompOrigin;

    public String                                                                                  guiContextId;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType                                               guiContextIdOrigin;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType                                               execControlPropertiesOrigin;

    // A boxed Boolean with NotNull turns a missing value into a validation error instead of a
    // silent false; supportsTestExecution follows the same pattern.
    @NotNull
    @XmlElement(required = true)
    public Boolean                                                                                 supportsViewOnly;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType                                               supportsViewOnlyOrigin;

    @NotNull
    @XmlElement(required = true)
    public Boolean                                                                                 supportsTestExecution;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType                                               supportsTestExecutionOrigin;

    // Optional icon id, although iconIdOrigin below stays required even when this is null.
    public UUID                                                                                    iconId;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.ActivityModelEntityType                                               iconIdOrigin;

    @NotNull
    @XmlElement(required = true)
    public ParameterChangePolicy                                                                   paramChangePolicy;

}
