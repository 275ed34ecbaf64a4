/*
 * Carries instance id pairs as the content of a RemoteIteratorData, exposed through the abstract
 * content accessors.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InstIdPairRemoteIteratorData")
public class InstIdPairRemoteIteratorData extends RemoteIteratorData<InstIdPair> {

    private static final long serialVersionUID = 1L;

    public List<@Valid InstIdPair>         instIdPairs;

    @Override
    public List<InstIdPair> getContentAbstract() {
        return this.instIdPairs;
    }

    /**
     * Stores the given list as is, including null, so later changes to the caller's list show
     * through this object.
     */
    @Override
    public void setContentAbstract(List<InstIdPair> content) {
        this.instIdPairs = content;
    }

}
