/*
 * Carries identified UDT values as initial remote-iterator data; the two content hooks let generic
 * base-class code read and replace the values list without knowing its element type.
 */
package de.bellero.ilm.model.resourcemodel;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "IdUdtInitialRemoteIteratorData")
public class IdUdtInitialRemoteIteratorData extends InitialRemoteIteratorData<IdentifiedUdtValue>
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
        // The caller's list is kept itself, not copied.
        this.values = content;
    }
}
