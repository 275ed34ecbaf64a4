package de.bellero.adept2.core.processrepository.storage;

import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.processmodel.ProcessType;
import de.bellero.adept2.util.DataSourceException;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Only creation and listing are offered here; no update or delete.
 */
public interface ProcessTypeStorage
{

  /**
   * @return a set of all process types
   * @throws DataSourceException
   *           if an error occurred in the storage
   */
  public Set<ProcessType> getAllProcessTypes() throws DataSourceException;
  
  /**
   * @return an iterator of all {@link ProcessType}s,
   *         or an iterator of an empty list if there are no process types
   * @throws DataSourceException
   *           if an error occurred in the storage
   */
  public RemoteIterator<List<ProcessType>> getAllProcessTypesIterator() throws DataSourceException;

  /**
   * Create and return a process type with the given parameters. Fails, if the id
   * is
   * already known.
   * 
   * @param name
   *          the process type's name
   * @param id
   *          if it is not null the id of the process type
   * @return a process type object
   * @throws DataSourceException
   *           if an error occurred in the storage
   */
  public ProcessType createProcessType(String name, final UUID id) throws DataSourceException;

}
