/*
 * Carries the first batch of work history entries for a remote iterator. The public entries list
 * is exposed through the content accessors the base class declares, so generic iterator code can
 * read and replace it.
 */
package de.bellero.ilm.core.logmanager.logs;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/**
 * Used to transfer the initial data of a remote iterator over {@link WorkHistoryEntry}s.
 */
@XmlType( name = "WorkHistEntryInitialRemoteIteratorData" )
public class WorkHistEntryInitialRemoteIteratorData extends InitialRemoteIteratorData<WorkHistoryEntry>
{
    private static final long serialVersionUID = 1L;

    public List<@Valid WorkHistoryEntry> entries;

    @Override
    public List<WorkHistoryEntry> getContentAbstract()
    {
        return this.entries;
    }

    @Override
    public void setContentAbstract( List<WorkHistoryEntry> content )
    {
        this.entries = content;
    }
    
}
