/*
 * Holds a list of ErrorData records as the content of an InitialRemoteIteratorData, bound to the
 * XML type name ErrorDataInitialRemoteIteratorData. The @Valid on the element type makes bean
 * validation cascade into each entry, for example to check its required errorCode.
 */
package de.bellero.ilm.core.logmanager.logs;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ErrorDataInitialRemoteIteratorData")
public class ErrorDataInitialRemoteIteratorData extends InitialRemoteIteratorData<ErrorData> {

  /** For serialization. */
  private static final long serialVersionUID = 1L;

  /** (Partial) result of the error data retrieval. */
  public List<@Valid ErrorData> entries;

  /*
   * (non-Javadoc)
   * @see de.bellero.ilm.model.common.collection.InitialRemoteIteratorData#getContentAbstract()
   */
  @Override
  public List<ErrorData> getContentAbstract() {
    return entries;
  }

  /*
   * (non-Javadoc)
   * @see de.bellero.ilm.model.common.collection.InitialRemoteIteratorData#setContentAbstract(java.util.List)
   */
  @Override
  public void setContentAbstract(List<ErrorData> content) {
    // Stores the given list by reference, so the accessors and the public entries field always
    // refer to the same list.
    entries = content;
  }

}
