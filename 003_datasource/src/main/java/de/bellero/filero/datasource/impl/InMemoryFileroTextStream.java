package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroTextStream;

import java.io.Reader;
import java.io.StringReader;

public class InMemoryFileroTextStream extends AbstractFileroStream implements FileroTextStream
{
  private final String data;

  /**
   * Creates a reference FileroTextStream.
   *
   * @param recordId      the ID of the record containing the attribute
   * @param attributeName the name of the attribute holding the text stream
   */
  public InMemoryFileroTextStream(long recordId, String attributeName)
  {
    super(recordId, attributeName, true, null);
    this.data = null;
  }

  /**
   * Creates a new FileroTextStream.
   *
   * @param recordId      the ID of the record containing the attribute
   * @param attributeName the name of the attribute holding the text stream
   * @param fileName      the original file name associated with this text stream
   * @param data          the data of the text stream
   */
  public InMemoryFileroTextStream(long recordId, String attributeName, String fileName, String data)
  {
    super(recordId, attributeName, false, fileName);
    this.data = data;
  }

  /**
   * Creates a new FileroTextStream, which is not yet assigned to any (existing) record and attribute.
   *
   * @param fileName the original file name associated with this text stream
   * @param data     the data of the text stream
   */
  public InMemoryFileroTextStream(String fileName, String data)
  {
    // Record ID -1 with a null attribute name marks this stream as data-only.
    super(-1, null, false, fileName);
    this.data = data;
  }

  @Override
  public boolean isEmpty()
  {
    if (isReferenceOnly())
    {
      throw new IllegalStateException("This FileroStream is only a reference.");
    }
    // Empty only when both the file name and the text are null; an empty string still counts as
    // content.
    return getFileName() == null && data == null;
  }

  @Override
  public Reader getReader()
  {
    if (isReferenceOnly())
    {
      throw new IllegalStateException("This FileroStream is only a reference.");
    }
    // Null data throws NullPointerException here, while getString simply returns null.
    return new StringReader(data);
  }

  @Override
  public String getString()
  {
    if (isReferenceOnly())
    {
      throw new IllegalStateException("This FileroStream is only a reference.");
    }
    return data;
  }
}
