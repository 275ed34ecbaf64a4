/*
 * Carries instance statuses as InitialRemoteIteratorData content, and the abstract accessors read
 * and replace this one list.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InstStatusInitialRemoteIteratorData")
public class InstStatusInitialRemoteIteratorData extends InitialRemoteIteratorData<InstanceStatus> {

    private static final long serialVersionUID = 1L;

    /**
     * Each InstanceStatus is validated in cascade whenever this object is validated.
     */
    public List<@Valid InstanceStatus>          instStatuses;

    @Override
    public List<InstanceStatus> getContentAbstract() {
        return this.instStatuses;
    }

    @Override
    public void setContentAbstract(List<InstanceStatus> content) {
        this.instStatuses = content;
    }

}
