/*
 * Carries a list of instance UUIDs as RemoteIteratorData content, read and set through the
 * abstract content accessors.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InstIdRemoteIteratorData")
public class InstIdRemoteIteratorData extends RemoteIteratorData<UUID> {

    private static final long serialVersionUID = 1L;

    /**
     * Entries have no validation constraint, unlike the lists here that hold model objects.
     */
    public List<UUID>         instIds;

    @Override
    public List<UUID> getContentAbstract() {
        return this.instIds;
    }

    @Override
    public void setContentAbstract(List<UUID> content) {
        this.instIds = content;
    }
}
