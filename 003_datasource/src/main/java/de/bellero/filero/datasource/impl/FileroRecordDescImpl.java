/*
 * Immutable description of one record, carrying its ID, optional parent ID, class name, identifier
 * and archive node ID and path; the constructor stores each value as given and each getter returns
 * it unchanged.
 */
package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroRecordDesc;

public class FileroRecordDescImpl implements FileroRecordDesc
{
  private final long id;

  /**
   * Boxed so it can be null; the constructor does not check it, so a null passes straight through
   * getParentId.
   */
  private final Long parentId;

  private final String fileroClassName;

  private final String identifier;

  private final long archiveNodeId;

  private final String archiveNodePath;

  public FileroRecordDescImpl(long id, Long parentId, String fileroClassName, String identifier,
          long archiveNodeId, String archiveNodePath)
  {
    this.id = id;
    this.parentId = parentId;
    this.fileroClassName = fileroClassName;
    this.identifier = identifier;
    this.archiveNodeId = archiveNodeId;
    this.archiveNodePath = archiveNodePath;
  }

  @Override
  public long getId()
  {
    return id;
  }

  @Override
  public Long getParentId()
  {
    return parentId;
  }

  @Override
  public String getFileroClassName()
  {
    return fileroClassName;
  }

  @Override
  public String getIdentifier()
  {
    return identifier;
  }

  @Override
  public long getArchiveNodeId()
  {
    return archiveNodeId;
  }

  @Override
  public String getArchiveNodePath()
  {
    return archiveNodePath;
  }

}
