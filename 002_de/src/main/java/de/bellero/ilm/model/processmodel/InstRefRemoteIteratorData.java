/*
 * Carries instance references as RemoteIteratorData content, read and replaced through the
 * abstract content accessors.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InstRefRemoteIteratorData")
public class InstRefRemoteIteratorData extends RemoteIteratorData<InstanceReference> {

    private static final long serialVersionUID = 1L;

    public List<@Valid InstanceReference>         instRefs;

    @Override
    public List<InstanceReference> getContentAbstract() {
        return this.instRefs;
    }

    /**
     * Keeps the given list reference, null included, without copying it.
     */
    @Override
    public void setContentAbstract(List<InstanceReference> content) {
        this.instRefs = content;
    }
}
