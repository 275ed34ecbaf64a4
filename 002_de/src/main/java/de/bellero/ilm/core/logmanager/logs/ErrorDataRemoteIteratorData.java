/*
 * Holds a list of ErrorData records as the content of a RemoteIteratorData, bound to the XML type
 * name ErrorDataRemoteIteratorData. Bean validation cascades into each entry through the @Valid
 * element type, checking for instance its required errorCode.
 */
package de.bellero.ilm.core.logmanager.logs;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ErrorDataRemoteIteratorData")
public class ErrorDataRemoteIteratorData extends RemoteIteratorData<ErrorData> {

  /** For serialization. */
  private static final long serialVersionUID = 1L;

  /** (Partial) result of the error data retrieval. */
  public List<@Valid ErrorData> entries;

  /*
   * (non-Javadoc)
   * @see de.bellero.ilm.model.common.collection.RemoteIteratorData#getContentAbstract()
   */
  @Override
  public List<ErrorData> getContentAbstract() {
    return entries;
  }

  /*
   * (non-Javadoc)
   * @see de.bellero.ilm.model.common.collection.RemoteIteratorData#setContentAbstract(java.util.List)
   */
  @Override
  public void setContentAbstract(List<ErrorData> content) {
    // Stores the given list by reference, so the accessors and the public entries field share one
    // list.
    entries = content;
  }

}
