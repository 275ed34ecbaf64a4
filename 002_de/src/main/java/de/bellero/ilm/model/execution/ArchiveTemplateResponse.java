/*
 * Holds two optional, separately validated remote-iterator starting payloads: one over template
 * ids and one over instance id pairs. Unlike its neighbours, it carries no @XmlType.
 */
package de.bellero.ilm.model.execution;

import de.bellero.ilm.model.processmodel.InstIdPairInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;

import java.io.Serializable;

import javax.validation.Valid;

public class ArchiveTemplateResponse implements Serializable
{

    private static final long             serialVersionUID = 1L;

    @Valid
    public TemplIdInitialRemoteIteratorData     templIds;

    @Valid
    public InstIdPairInitialRemoteIteratorData instIdPairs;
}
