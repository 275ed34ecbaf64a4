package de.bellero.adept2.core.processrepository.storage;

/**
 * The interface for all storages of a process repository.
 * 
 */
public interface ProcessRepositoryStorage
{

  /**
   * @return the storage for process templates
   */
  public ProcessTemplateStorage getProcessTemplateStorage();
  
  /**
   * @return the storage for process types
   */
  public ProcessTypeStorage getProcessTypeStorage();
  
  /**
   * @return the storage for DataObject types
   */
  public default DataTypeStorage getDataTypeStorage() 
  { 
    // Storages that do not override this throw, so callers must be ready for
    // UnsupportedOperationException when asking for data types.
    throw new UnsupportedOperationException("Not yet implemented!"); 
  }

  /**
   * To bundle several requests to the storage be sure to start a transaction
   * before beginning them. After the last request every transaction has to be
   * finished or closed. For further information see: {@link #finishTransaction()}.
   * 
   * @param readOnly
   *          whether the transaction only reads from the storage
   */
  public void startTransaction(boolean readOnly);

  /**
   * Cancel the current transaction and free resources. Has no other effect on
   * already stored data. This method will throw an exception, if no transaction
   * is currently running.
   */
  public void closeTransaction();

  /**
   * Close the current transaction with a full commit. The data will be safely
   * stored to the underlying system. This method will throw an exception, if no
   * transaction is currently running or the commit is not possible due to some
   * error.
   */
  public void finishTransaction();

}
