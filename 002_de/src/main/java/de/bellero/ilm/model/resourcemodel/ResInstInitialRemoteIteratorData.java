/*
 * Carries resource instances as initial remote-iterator data; getContentAbstract and
 * setContentAbstract expose the resInsts field so the generic base class can handle the content by
 * type parameter.
 */
package de.bellero.ilm.model.resourcemodel;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ResInstInitialRemoteIteratorData")
public class ResInstInitialRemoteIteratorData extends InitialRemoteIteratorData<ResourceInstance>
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
        // The caller's list is kept itself, not copied.
        this.resInsts = content;
    }
}
