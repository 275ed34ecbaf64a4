package de.bellero.filero.datasource;

import java.io.Serializable;

/**
 * A Filero record description.
 * It contains meta-data of a Filero record, but not the attribute values.
 */
public interface FileroRecordDesc extends Serializable
{
    /**
     * The ID of the Filero record (or temporary ID if it was not saved yet).
     * @return   the ID of the Filero record.
     */
    public long getId();

    /**
     * The ID of the parent of this Filero record, or <code>null</code>,
     * if this is a root record of the Filero object graph.
     *
     * @return   The ID of the parent of this Filero record, or <code>null</code>,
     *           if this is a root record of the Filero object graph.
     */
    public Long getParentId();

    /**
     * Returns the Filero class name of this record.
     *
     * @return   the Filero class name of this record.
     */
    public String getFileroClassName();

    /**
     * Each record has an identifier, which is defined on it's root entity.
     * The identifier describes the entity best using one or more fields from it.
     *
     * @return  Value of the identifying field or attribute of this object (can be empty, but not null).
     */
    public String getIdentifier();

    /**
     * ID of the archive path (also named folder sometimes) where this branch is located.
     *
     * @return  The ID of the archive path where this branch is located.
     */
    public long getArchiveNodeId();

    /**
     * Full path of the archive path (also named folder sometimes) where this branch is located.
     *
     * @return  The path of the archive path where this branch is located.
     */
    public String getArchiveNodePath();
}
