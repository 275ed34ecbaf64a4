package de.bellero.filero.datasource;

/**
 * Handle to metadata of a Filero stream.
 * This class only contains metadata in order to reduce overhead.
 */
public class FileroStreamMetadata
{
    private final long   recordId;
    private final String attributeName;
    private final String fileName;
    private final long   fileSize;
    private final String mimeType;
    private final String md5Hash;

    /**
     * Create a new FileroStreamMetadata.
     *
     * @param recordId          The ID of the record containing the file stream.
     * @param attributeName     Name of attribute containing the file stream.
     * @param fileName          Name of the file.
     * @param fileSize          Size of the file.
     * @param mimeType          MIME type of the file.
     * @param md5Hash           MD5 hash of the file.
     */
    public FileroStreamMetadata(long recordId, String attributeName, String fileName, long fileSize, String mimeType, String md5Hash)
    {
        this.recordId       = recordId;
        this.attributeName  = attributeName;
        this.fileName       = fileName;
        this.fileSize       = fileSize;
        this.mimeType       = mimeType;
        this.md5Hash        = md5Hash;
    }

    /**
     * @return the record ID
     */
    public long getRecordId() { return recordId; }

    /**
     * @return the attributeName
     */
    public String getAttributeName() { return attributeName; }

    /**
     * @return the fileName
     */
    public String getFileName() { return fileName; }

    /**
     * @return the fileSize
     */
    public long getFileSize() { return fileSize; }

    /**
     * @return the mime type
     */
    public String getMimeType() { return mimeType; }

    /**
     * @return the MD5 hash
     */
    public String getMd5Hash() { return md5Hash; }

    /**
     * Indicates, whether this object only contains fake-values but actually does not refer to any
     * file stream in Filero. It is not supposed to be persisted or saved to a record.
     *
     * @return <code>true</code> if this object only contains fake-values but actually does not refer
     *         to any file stream in Filero.
     */
    public boolean isEmpty()
    {
        // Both conditions must hold. A named file of size 0 is not empty, and a negative size with
        // a null name counts as empty.
        return getFileSize() <= 0 && (getFileName() == null);
    }
}
