package de.bellero.ilm.core.logmanager.logs;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Encapsulates all values for a work history entry, an entry with the execution meta-data required to track which users worked on which work items.
 */
@XmlType( name = "WorkHistoryEntry" )
public class WorkHistoryEntry implements Serializable
{

    /**
     * Every field is required both by bean validation and in the XML schema, so a null value fails
     * validation, unlike the nullable fields filled in for execution history entries.
     */
    private static final long serialVersionUID = 1L;

    /** unique id of this entry */
    public @NotNull @XmlElement( required = true ) Long id;

    /** Id of the instance log which this entry corresponds to */
    public @NotNull @XmlElement( required = true ) UUID instLogId;

    /** node id for this entry */
    public @NotNull @XmlElement( required = true ) Integer nodeId;

    /** internal node iteration to allow loops */
    public @NotNull @XmlElement( required = true ) Integer nodeIteration;

    /** timestamp of activation */
    public @NotNull @XmlElement( required = true ) Long activationTime;

    /** timestamp of completion */
    public @NotNull @XmlElement( required = true ) Long completionTime;

    /** the id of the agent */
    public @NotNull @XmlElement( required = true ) Long agentId;

    /** the id of the organisational position */
    public @NotNull @XmlElement( required = true ) Long agentOrgPosId;

    /** execution schema name */
    public @NotNull @XmlElement( required = true ) String templateName;

    /** instance name */
    public @NotNull @XmlElement( required = true ) String instanceName;

    /** name of the node */
    public @NotNull @XmlElement( required = true ) String nodeName;

    /** whether supports viewonly */
    public @NotNull @XmlElement( required = true ) Boolean supportsViewOnly;

    /** the manager URIs of the instance */
    public @NotNull @XmlElement( required = true ) List<URI> execMgrUris;
    
}
