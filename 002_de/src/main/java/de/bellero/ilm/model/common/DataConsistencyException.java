package de.bellero.ilm.model.common;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlType;

/**
 * Interface model representation of an exception signalising a data consistency problem to calling clients. Is thrown
 * when trying to update data elements whose new values would lead to an inconsistent service state.
 * 
 */
@XmlType(name = "DataSourceException")
public class DataConsistencyException extends IlmException
{

  /** sid */
  private static final long serialVersionUID = 1L;

  /**
   * Creates an empty exception
   * 
   */
  public DataConsistencyException()
  {
  }

  /**
   * Creates a ilm exception from an adept one
   * 
   * @param dce
   *          the original exception
   * 
   */
  public DataConsistencyException(@NotNull de.bellero.adept2.model.common.DataConsistencyException dce)
  {
    // The adept exception is handed on as a whole; this type adds no fields of its own.
    super(dce);
  }
}
