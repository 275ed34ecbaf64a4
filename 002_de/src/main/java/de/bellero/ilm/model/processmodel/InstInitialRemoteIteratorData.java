/*
 * Carries Instance objects as InitialRemoteIteratorData content, with the abstract accessors
 * reading and replacing the list directly.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InstInitialRemoteIteratorData")
public class InstInitialRemoteIteratorData extends InitialRemoteIteratorData<Instance> {

    private static final long serialVersionUID = 1L;

    /**
     * Each Instance is validated in cascade whenever this object is validated.
     */
    public List<@Valid Instance>                  insts;

    @Override
    public List<Instance> getContentAbstract() {
        return this.insts;
    }

    @Override
    public void setContentAbstract(List<Instance> content) {
        this.insts = content;
    }

}
