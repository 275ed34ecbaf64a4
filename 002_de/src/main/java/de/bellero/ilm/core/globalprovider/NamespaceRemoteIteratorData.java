/*
 * Holds a list of namespace strings as the content of a RemoteIteratorData, bound to the XML type
 * name NamespaceRemoteIteratorData. Both content accessors go straight to the public namespaces
 * field, which may be null if nothing was set.
 */
package de.bellero.ilm.core.globalprovider;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "NamespaceRemoteIteratorData")
public class NamespaceRemoteIteratorData extends RemoteIteratorData<String> {

    /** For serialization. */
    private static final long serialVersionUID = 1L;

    /**
     * The retrieved namespaces.
     */
    public List<String> namespaces;

    /*
     * (non-Javadoc)
     * @see de.bellero.ilm.model.common.collection.RemoteIteratorData#getContentAbstract()
     */
    @Override
    public List<String> getContentAbstract() {
        return namespaces;
    }

    /*
     * (non-Javadoc)
     * @see de.bellero.ilm.model.common.collection.RemoteIteratorData#setContentAbstract(java.util.List)
     */
    @Override
    public void setContentAbstract(List<String> content) {
        // The list reference is kept as given, without copying, so getContentAbstract returns that
        // same list.
        namespaces = content;
    }

}
