/*
 * Wraps a batch of work history entries for a remote iterator. The content accessors read and
 * replace the public entries list.
 */
package de.bellero.ilm.core.logmanager.logs;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a {@link List} of {@link WorkHistoryEntry}.
 */
@XmlType( name = "WorkHistEntryRemoteIteratorData" )
public class WorkHistEntryRemoteIteratorData extends RemoteIteratorData<WorkHistoryEntry>
{
    private static final long serialVersionUID = 1L;

    public List<@Valid WorkHistoryEntry> entries;

    @Override
    public List<WorkHistoryEntry> getContentAbstract()
    {
        // Returns the list itself, not a copy, so changes by the caller also change this object.
        return this.entries;
    }

    @Override
    public void setContentAbstract( List<WorkHistoryEntry> content )
    {
        this.entries = content;
    }
    
}
