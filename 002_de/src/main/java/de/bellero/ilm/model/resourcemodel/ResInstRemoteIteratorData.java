/*
 * Carries resource instances as remote-iterator data; the two content hooks read and replace the
 * resInsts field for the generic base class.
 */
package de.bellero.ilm.model.resourcemodel;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ResInstRemoteIteratorData")
public class ResInstRemoteIteratorData extends RemoteIteratorData<ResourceInstance>
{
    private static final long serialVersionUID = 1L;

    /**
     * The resourceInstances fetched from the collection.
     */
    public List<@Valid ResourceInstance> resInsts;

    @Override
    public List<ResourceInstance> getContentAbstract()
    {
        return resInsts;
    }

    @Override
    public void setContentAbstract(List<ResourceInstance> content)
    {
        // Stores the given list as is; null leaves resInsts null.
        this.resInsts = content;
    }
}
