/*
 * Holds a list of namespace strings as the content of an InitialRemoteIteratorData, bound to the
 * XML type name NamespaceInitialRemoteIteratorData. Both inherited content accessors use the
 * public namespaces field directly, so it may be null if nothing was set.
 */
package de.bellero.ilm.core.globalprovider;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "NamespaceInitialRemoteIteratorData")
public class NamespaceInitialRemoteIteratorData extends InitialRemoteIteratorData<String> {

  /** For serialization. */
  private static final long serialVersionUID = 1L;

  /**
   * The retrieved namespaces.
   */
  public List<String> namespaces;

  /*
   * (non-Javadoc)
   * @see de.bellero.ilm.model.common.collection.InitialRemoteIteratorData#getContentAbstract()
   */
  @Override
  public List<String> getContentAbstract() {
    return namespaces;
  }

  /*
   * (non-Javadoc)
   * @see de.bellero.ilm.model.common.collection.InitialRemoteIteratorData#setContentAbstract(java.util.List<T>)
   */
  @Override
  public void setContentAbstract(List<String> content) {
    // Keeps the caller's list reference without copying, so later changes to that list show
    // through getContentAbstract.
    namespaces = content;
  }

}
