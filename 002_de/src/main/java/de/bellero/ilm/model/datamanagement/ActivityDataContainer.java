package de.bellero.ilm.model.datamanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper for data container for process activities.
 */
@XmlType(name = "ActivityDataContainer")
@XmlSeeAlso({ReadingDataContainer.class, WritingDataContainer.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({
    // Jackson picks the subtype from the existing "subClass" property, which holds the simple
    // class name.
    @JsonSubTypes.Type(ReadingDataContainer.class),
    @JsonSubTypes.Type(WritingDataContainer.class)
})
public abstract class ActivityDataContainer
        extends DataContainer {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * If <code>true</code>, the instance data of the instance to which this container is bound is available as
     * read-only data.
     */
    @NotNull
    @XmlElement(required = true)
    public Boolean  readOnly;

    /**
     * The id of the instance to which this container is bound.
     */
    @NotNull
    @XmlElement(required = true)
    public UUID     instanceId;

    /**
     * The id of the node to which this container is bound.
     */
    @NotNull
    @XmlElement(required = true)
    public Integer  nodeId;

    /**
     * The number of loop iterations of the node to which this container is bound.
     */
    @NotNull
    @XmlElement(required = true)
    public Integer  nodeIteration;

}
