/*
 * Wraps a web-service group object, with id, name and description read from and written straight
 * to it. Members are stored as key-value pairs, where the value is the member's name and the
 * pair's name is the member id as a decimal number. getMembers and getMemberIds each build a new
 * list from the same pairs in the same order, so index i refers to the same member in both lists.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.torrovex.jaxws.GroupType;
import com.torrovex.jaxws.KeyValuePairType;

import de.bellero.filero.datasource.impl.AbstractFileroUserGroup;
import de.bellero.filero.datasource.util.ArgChecks;

import java.util.ArrayList;
import java.util.List;

public class JaxWsFileroUserGroup extends AbstractFileroUserGroup
{

    private final GroupType wsGroup;

    JaxWsFileroUserGroup(final GroupType wsGroup)
    {
        ArgChecks.notNull(wsGroup, "wsGroup");
        this.wsGroup = wsGroup;
    }

    GroupType getWsGroup()
    {
        return this.wsGroup;
    }

    public long getId()
    {
        return this.wsGroup.getId();
    }

    public boolean isNew()
    {
        // New while the id is zero or negative, meaning no positive id has been set yet.
        return getId() <= 0;
    }

    protected void setId(final long id)
    {
        this.wsGroup.setId(id);
    }

    @Override
    public String getName()
    {
        return this.wsGroup.getName();
    }

    public void setName(final String name)
    {
        this.wsGroup.setName(name);
    }

    public String getDescription()
    {
        return this.wsGroup.getDescription();
    }

    public void setDescription(final String description)
    {
        this.wsGroup.setDescription(description);
    }

    public List<String> getMembers()
    {
        // A fresh list on each call, so changing it does not change the group's members.
        final List<String> members = new ArrayList<String>(this.wsGroup.getMembers().size());
        for (final KeyValuePairType pair : this.wsGroup.getMembers())
            members.add(pair.getValue());
        return members;
    }

    public List<Long> getMemberIds()
    {
        final List<Long> members = new ArrayList<Long>(this.wsGroup.getMembers().size());
        for (final KeyValuePairType pair : this.wsGroup.getMembers())
            members.add(Long.parseLong(pair.getName()));
        return members;
    }

}
