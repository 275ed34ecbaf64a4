/*
 * Binds the generic remote-iterator payload to ExecutionContextResponse elements, keeping the page
 * in contexts. The abstract content accessors read and write that field.
 */
package de.bellero.ilm.model.execution;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EcRemoteIteratorData")
public class EcRemoteIteratorData extends RemoteIteratorData<ExecutionContextResponse>
{

    private static final long      serialVersionUID = 1L;

    public List<@Valid ExecutionContextResponse> contexts;

    @Override
    public List<ExecutionContextResponse> getContentAbstract()
    { return this.contexts; }

    /**
     * Keeps the given reference rather than a copy. Null is accepted and later returned by
     * getContentAbstract.
     */
    @Override
    public void setContentAbstract(List<ExecutionContextResponse> content)
    { this.contexts = content; }
}
