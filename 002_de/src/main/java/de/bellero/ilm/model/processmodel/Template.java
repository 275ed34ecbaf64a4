package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.common.AfConfiguration;
import de.bellero.ilm.model.common.ConfigurationDescEntry;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Template")
public class Template implements Serializable
{
    /**
     * Fixed serial version, so adding or removing fields keeps old serialized forms readable.
     * Changing a field's type can still break deserialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The unique ID of this template.
     */
    @NotNull
    @XmlElement(required = true)
    public UUID id;

    /**
     * The identifying name of this template.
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
     * The description that describes this template.
     */
    @NotNull
    @XmlElement(required = true)
    public String desc;

    /**
     * The localized description of this template.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String> locDesc;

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
     * The supervisor of this template.
     */
    @NotNull
    @XmlElement(required = true)
    @Valid
    public QualifiedAgent supervisor;

    /**
     * The naming template for instances of this template.
     */
    public String instNameTempl;

    /**
     * The localized naming templates for instances of this template.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String> locInstNameTempl;

    /**
     * The nodes contained in this template.
     */
    public Map<@NotNull Integer, @NotNull @Valid StructuralNode> nodes;

    /**
     * The ID of the start node.
     */
    @NotNull
    @XmlElement(required = true)
    public Integer startNodeId;

    /**
     * The ID of the end node.
     */
    @NotNull
    @XmlElement(required = true)
    public Integer endNodeId;

    /**
     * The edges contained in this template.
     */
    @NotEmpty
    @XmlElement(required = true)
    public List<@NotNull @Valid StructuralEdge> edges;

    /**
     * The data elements contained in this template.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotNull Integer, @NotNull @Valid DataElement> dataElements;

    /**
     * The data edges contained in this template.
     */
    public List<@NotNull @Valid StructuralDataEdge> dataEdges;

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
     * The configuration of this template.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotEmpty String, ConfigurationDescEntry> confEntries;

    /**
     * The values of configuration of this template.
     */
    @Valid
    public AfConfiguration confValues;

    /**
     * The values of configuration of this template, if a test instance is required.
     */
    @Valid
    public AfConfiguration testConfValues;

    /**
     * User defined attributes of this template. Map of UserAttribute templates and their values.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotBlank String> userAttributes;

    /**
     * Status entry of this template.
     */
    @Valid
    public TemplateStatus status;
}
