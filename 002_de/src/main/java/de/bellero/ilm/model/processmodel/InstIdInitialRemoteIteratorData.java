/*
 * Carries a list of instance UUIDs as the content of an InitialRemoteIteratorData and exposes that
 * list through the base class's abstract content accessors.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InstIdInitialRemoteIteratorData")
public class InstIdInitialRemoteIteratorData extends InitialRemoteIteratorData<UUID> {

    private static final long serialVersionUID = 1L;

    public List<UUID>         instIds;

    /**
     * Returns the stored list reference itself, not a copy.
     */
    @Override
    public List<UUID> getContentAbstract() {
        return this.instIds;
    }

    @Override
    public void setContentAbstract(List<UUID> content) {
        this.instIds = content;
    }
}
