package de.bellero.adept2.core.processrepository.storage;

import de.bellero.adept2.model.datamanagement.UserDefinedFunction;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.util.List;
import java.util.UUID;

/**
 * Interface for the storage of data types and user-defined functions.
 */
public interface DataTypeStorage
{
  /**
   * @return a list of all data types
   */
  public List<String> getAllDataTypes();

  /**
   * @return all user-defined functions of the given data type
   */
  public List<UserDefinedFunction> getAllUDFs(String dataTypeName);

  /**
   * @return the IDs of all templates referencing the given data type
   */
  public UUID[] findUsageOfDataType(String dataTypeName);

  /**
   * Persist the given data type
   * 
   */
  public void createDataType(String dataTypeName);

  /**
   * Delete the given data type
   * 
   */
  public void deleteDataType(String dataTypeName);
  
  /**
   * Persist the given {@link UserDefinedFunction}
   * 
   */
  public void createUDF(String className, String name, ProcessConstants.AdeptDataType returntype, String signature, String implementation) ;

  /**
   * Delete the given {@link UserDefinedFunction}
   * 
   */
  public void deleteUDF(String className, String name) ;
}
