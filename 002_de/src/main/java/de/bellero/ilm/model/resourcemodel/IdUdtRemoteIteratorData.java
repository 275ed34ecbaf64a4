/*
 * Carries identified UDT values as remote-iterator data; getContentAbstract and setContentAbstract
 * read and replace the values field on behalf of the generic base class.
 */
package de.bellero.ilm.model.resourcemodel;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "IdUdtRemoteIteratorData")
public class IdUdtRemoteIteratorData extends RemoteIteratorData<IdentifiedUdtValue>
{
    private static final long serialVersionUID = 1L;

    /**
     * The values fetched from the collection.
     */
    public List<@Valid IdentifiedUdtValue> values;

    @Override
    public List<IdentifiedUdtValue> getContentAbstract()
    {
        return values;
    }

    @Override
    public void setContentAbstract(List<IdentifiedUdtValue> content)
    {
        // Stores the given list as is; passing null leaves values null.
        this.values = content;
    }
}
