/*
 * Identifies an executable business process instance at one node iteration through its type,
 * instance and log UUIDs, base template id, node id and iteration count, plus two lists of manager
 * URIs.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.bellero.adept2.model.globals.EBPType;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unknown JSON properties are skipped on read instead of failing deserialisation, so newer senders
 * can add fields.
 */
@XmlType(name = "EbpInstanceReference")
@JsonIgnoreProperties(ignoreUnknown = true)
public class EbpInstanceReference implements Serializable {

    private static final long  serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public EBPType             type;

    @NotNull
    @XmlElement(required = true)
    public UUID                instanceId;

    @NotNull
    @XmlElement(required = true)
    public UUID                instanceLogId;

    @NotNull
    @XmlElement(required = true)
    public UUID                baseTemplateId;

    @NotNull
    @XmlElement(required = true)
    public Integer             nodeId;

    @NotNull
    @XmlElement(required = true)
    public Integer             nodeIteration;

    /**
     * Must be non-null but may be empty, whereas runtimeManagerUris below may be left null
     * altogether.
     */
    @NotNull
    @XmlElement(required = true)
    public List<URI>           executionManagerUris;

    public List<URI>           runtimeManagerUris;

}
