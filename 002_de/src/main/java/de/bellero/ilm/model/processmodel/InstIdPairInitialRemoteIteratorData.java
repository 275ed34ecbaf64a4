/*
 * Carries instance id pairs as the content of an InitialRemoteIteratorData, read and replaced
 * through the inherited abstract content accessors.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InstIdPairInitialRemoteIteratorData")
public class InstIdPairInitialRemoteIteratorData extends InitialRemoteIteratorData<InstIdPair> {

    private static final long serialVersionUID = 1L;

    /**
     * Each pair is validated in cascade, so a pair missing either UUID fails.
     */
    public List<@Valid InstIdPair>            instIdPairs;

    @Override
    public List<InstIdPair> getContentAbstract() {
        return this.instIdPairs;
    }

    @Override
    public void setContentAbstract(List<InstIdPair> content) {
        this.instIdPairs = content;
    }

}
