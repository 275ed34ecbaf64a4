/*
 * Carries Instance objects as RemoteIteratorData content, exposed through the abstract content
 * accessors.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InstRemoteIteratorData")
public class InstRemoteIteratorData extends RemoteIteratorData<Instance> {

    private static final long serialVersionUID = 1L;

    /**
     * Each Instance is validated in cascade together with this object.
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
