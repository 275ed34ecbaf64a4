package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroBinaryStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class InMemoryFileroBinaryStream extends AbstractFileroStream implements FileroBinaryStream
{
  private final String mediaType;

  private final byte[] data;

  /**
   * Creates a reference FileroBinaryStream.
   *
   * @param recordId      the ID of the record containing the attribute
   * @param attributeName the name of the attribute holding the binary stream
   */
  public InMemoryFileroBinaryStream(long recordId, String attributeName)
  {
    // A reference stream holds no content; every content accessor below throws for it.
    super(recordId, attributeName, true, null);
    this.mediaType = null;
    this.data = null;
  }

  /**
   * Creates a new FileroBinaryStream.
   *
   * @param recordId      the ID of the record containing the attribute
   * @param attributeName the name of the attribute holding the binary stream
   * @param fileName      the original file name associated with this binary stream
   * @param mediaType     the content type of the binary stream
   * @param data          the data of the binary stream
   */
  public InMemoryFileroBinaryStream(long recordId, String attributeName,
          String fileName, String mediaType, byte[] data)
  {
    super(recordId, attributeName, false, fileName);
    this.mediaType = mediaType;
    this.data = data;
  }

  /**
   * Creates a new FileroBinaryStream, which is not yet assigned to any (existing) record and attribute.
   *
   * @param fileName  the original file name associated with this binary stream
   * @param mediaType the content type of the binary stream
   * @param data      the data of the binary stream
   */
  public InMemoryFileroBinaryStream(String fileName, String mediaType, byte[] data)
  {
    // Record ID -1 with a null attribute name is what makes isDataOnly() return true.
    super(-1, null, false, fileName);
    this.mediaType = mediaType;
    this.data = data;
  }

  @Override
  public boolean isEmpty()
  {
    if (isReferenceOnly())
    {
      throw new IllegalStateException("This FileroStream is only a reference.");
    }
    // A stream counts as empty only when both the file name and the data are missing. A file name
    // with null data is not empty, yet getInputStream and getBytes would then fail.
    return getFileName() == null && data == null;
  }

  @Override
  public String getMediaType()
  {
    if (isReferenceOnly())
    {
      throw new IllegalStateException("This FileroStream is only a reference.");
    }
    return mediaType;
  }

  @Override
  public InputStream getInputStream()
  {
    if (isReferenceOnly())
    {
      throw new IllegalStateException("This FileroStream is only a reference.");
    }
    // Wraps the array without copying, so later changes to the caller's array are visible here.
    // Null data throws NullPointerException.
    return new ByteArrayInputStream(data);
  }

  @Override
  public byte[] getBytes()
  {
    if (isReferenceOnly())
    {
      throw new IllegalStateException("This FileroStream is only a reference.");
    }
    // Returns a copy, so callers cannot change the stored bytes. Null data throws
    // NullPointerException.
    return data.clone();
  }

  @Override
  public void close()
  {
  }
}
