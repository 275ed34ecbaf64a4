/*
 * Carries resources as remote-iterator data; the content hooks let the generic base class read and
 * replace the resources field.
 */
package de.bellero.ilm.model.resourcemodel;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ResRemoteIteratorData")
public class ResRemoteIteratorData extends RemoteIteratorData<Resource>
{
    private static final long serialVersionUID = 1L;

    /**
     * The resources fetched from the collection.
     */
    public List<@Valid Resource> resources;

    @Override
    public List<Resource> getContentAbstract()
    {
        return resources;
    }

    @Override
    public void setContentAbstract(List<Resource> content)
    {
        // The list is stored as given, not copied.
        this.resources = content;
    }
}
