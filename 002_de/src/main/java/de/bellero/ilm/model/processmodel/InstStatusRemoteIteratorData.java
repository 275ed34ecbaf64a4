/*
 * Carries instance statuses as RemoteIteratorData content, exposed through the abstract content
 * accessors.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InstStatusRemoteIteratorData")
public class InstStatusRemoteIteratorData extends RemoteIteratorData<InstanceStatus> {

    private static final long serialVersionUID = 1L;

    public List<@Valid InstanceStatus>         instStatuses;

    @Override
    public List<InstanceStatus> getContentAbstract() {
        return this.instStatuses;
    }

    /**
     * Keeps the caller's list reference, null included, so no copy is made.
     */
    @Override
    public void setContentAbstract(List<InstanceStatus> content) {
        this.instStatuses = content;
    }

}
