/*
 * Holds the record ID, attribute name, reference flag and file name that stream implementations
 * share, all fixed at construction, and gates the getters by mode: a reference-only stream refuses
 * its file name, and a data-only stream refuses its record ID and attribute name, each by throwing
 * IllegalStateException.
 */
package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroStream;

public abstract class AbstractFileroStream implements FileroStream
{
  private final long recordId;

  private final String attributeName;

  private final boolean reference;

  private final String fileName;

  protected AbstractFileroStream(long recordId, String attributeName, boolean reference, String fileName)
  {
    this.recordId = recordId;
    this.attributeName = attributeName;
    this.reference = reference;
    this.fileName = fileName;
  }

  @Override
  public boolean isReferenceOnly()
  {
    return reference;
  }

  @Override
  public boolean isDataOnly()
  {
    // Both conditions must hold: ID -1 with a null name is data-only, but ID -1 with a name is
    // not, so getRecordId then returns -1.
    return recordId < 0 && attributeName == null;
  }

  @Override
  public long getRecordId()
  {
    if (isDataOnly())
    {
      throw new IllegalStateException("This FileroStream only contains data.");
    }
    return recordId;
  }

  @Override
  public String getAttributeName()
  {
    if (isDataOnly())
    {
      throw new IllegalStateException("This FileroStream only contains data.");
    }
    return attributeName;
  }

  @Override
  public String getFileName()
  {
    if (isReferenceOnly())
    {
      throw new IllegalStateException("This FileroStream is only a reference.");
    }
    return fileName;
  }
}
