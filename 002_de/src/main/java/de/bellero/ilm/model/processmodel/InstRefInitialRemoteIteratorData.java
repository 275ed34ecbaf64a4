/*
 * Carries instance references as InitialRemoteIteratorData content, exposed through the abstract
 * accessors that share the field with callers.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InstRefInitialRemoteIteratorData")
public class InstRefInitialRemoteIteratorData extends InitialRemoteIteratorData<InstanceReference> {

    private static final long serialVersionUID = 1L;

    /**
     * Each InstanceReference is validated in cascade whenever this object is validated.
     */
    public List<@Valid InstanceReference>         instRefs;

    @Override
    public List<InstanceReference> getContentAbstract() {
        return this.instRefs;
    }

    @Override
    public void setContentAbstract(List<InstanceReference> content) {
        this.instRefs = content;
    }
}
