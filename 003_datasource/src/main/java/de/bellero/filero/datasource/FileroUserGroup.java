package de.bellero.filero.datasource;

import java.util.List;

/**
 * A group of users in Filero.
 */
public interface FileroUserGroup extends FileroPrincipal
{
    /**
     * Returns the full name of this user group.
     *
     * @return   The full name of this user group.
     */
    public String getName();

    /**
     * Sets the full name of this user group.
     *
     * @param fullName   The full name of this user group.
     */
    public void setName(String fullName);

    /**
     * Returns the description of this group. The description
     * should be human-readable.
     *
     * @return  The description of this user group.
     */
    public String getDescription();

    /**
     * Sets a description for this group. The description
     * should be human-readable.
     *
     * @param description   The description of this user group.
     */
    public void setDescription(String description);

    /**
     * Returns the user names of the users belonging to this group.
     *
     * @return   The user names of the users belonging to this group.
     */
    public List<String> getMembers();

    /**
     * Returns the IDs of the Filero user objects belonging to this group.
     *
     * @return   The IDs of the Filero user objects belonging to this group.
     */
    public List<Long> getMemberIds();
}
