package de.bellero.filero.datasource;

import java.io.Serializable;

/**
 * Handle to a large amount of Filero data that may not be fully loaded
 * into memory at once.
 * <p>
 * Filero allows to store binary and character data streams with unknown
 * size. This class, or one of its subclasses helps to handle this data.
 * <p>
 * Filero supports storing large amounts of near-infinite binary and / or
 * textual stream data. When using the Filero API the user has the choice
 * of working with streams directly or using byte arrays or strings.
 * <p>
 * This type of data access is useful for data which cannot be accessed
 * randomly like, for instance, very large files.
 */
public interface FileroStream extends Serializable
{
    /**
     * Indicates whether this is a {@link FileroStream} object that only
     * contains metadata and references to a stream.
     * The actual stream data has to be loaded from the Filero archive.
     *
     * @return   <code>true</code> if this is a {@link FileroStream}
     *           object that only contains metadata and references to
     *           a stream, <code>false</code> otherwise.
     */
    public boolean isReferenceOnly();

    /**
     * Indicates whether this is a {@link FileroStream} object that only
     * contains data, but no metadata or references to the actual stream.
     * This object only serves as a holder of the data.
     *
     * @return   <code>true</code> if this is a object that only
     *           contains data, <code>false</code> otherwise.
     */
    public boolean isDataOnly();

    /**
     * @return the ID of the record containing this stream
     */
    public long getRecordId();

    /**
     * Returns the name of the record attribute which stores this
     * Filero stream object.
     *
     * @return the attributeName
     */
    public String getAttributeName();

    /**
     * @return  <code>true</code> if this stream object contains a binary stream,
     *          <code>false</code> otherwise.
     */
    public boolean isBinaryStream();

    /**
     * @return  <code>true</code> if this stream object contains a text stream (character stream),
     *          <code>false</code> otherwise.
     */
    public boolean isTextStream();

    /**
     * Indicates whether this stream is empty, i.e. does not contain data.
     *
     * @return   <code>true</code> if this stream object contains no data.
     *           <code>false</code> otherwise.
     */
    public boolean isEmpty();

    /**
     * @return the fileName
     */
    public String getFileName();
}
