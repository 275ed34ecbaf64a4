package de.bellero.filero.datasource;

/**
 * A user account in Filero.
 * <p>
 * The {@link #getName()} holds the first and last name of the user.
 * The {@link #getUserName()} holds the user name of this user.
 * <p>
 * A user may be a member of a group.
 * A user may take over the role of multiple users using the impersonation
 * mechanism.
 */
public interface FileroUser extends FileroPrincipal
{
    /**
     * Returns the user name of this user.
     *
     * @return  the user name of this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public String getUserName();

    /**
     * Sets the user name of this user.
     *
     * @param userName    The new user name for this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public void setUserName(String userName);

    /**
     * Indicates whether the user is marked for deletion.
     * The user might not exist anymore in the archive.
     *
     * @return  <code>true</code> if the user is marked for deletion.
     *          <code>false</code> if the user is not marked for deletion.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public boolean isDeleted();

    /**
     * Marks the user for deletion.
     *
     * @param deleted    Indicates whether this user is set to deleted.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public void setDeleted(boolean deleted);

    /**
     * Indicates whether the user is disabled.
     * Disabled users cannot log in anymore.
     *
     * @return  <code>true</code> if the user has been disabled.
     *          <code>false</code> if the user can log in.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public boolean isDisabled();

    /**
     * Sets whether the user is disabled.
     *
     * @param disabled    <code>true</code> to disable this user, <code>false</code> otherwise.
     */
    public void setDisabled(boolean disabled);

    /**
     * Indicates whether the user may be impersonated.
     *
     * @return  <code>true</code> if this user can be impersonated, <code>false</code> otherwise.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public boolean isImpersonationAllowed();

    /**
     * Sets whether the user for is allowed to be impersonated.
     *
     * @param allowImpersonation   <code>true</code> to allow impersonation for this user,
     *                             <code>false</code> otherwise.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public void setImpersonationAllowed(boolean allowImpersonation);

    /**
     * Returns the password of this user.
     *
     * @return  the password of this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public String getPassword();

    /**
     * Sets the password of this user.
     *
     * @param password    The new password for this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public void setPassword(String password);

    /**
     * Returns the first name of this user.
     *
     * @return  the first name of this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public String getFirstName();

    /**
     * Sets the first name of this user.
     *
     * @param firstName  The new first name for this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public void setFirstName(String firstName);

    /**
     * Returns the last name of this user.
     *
     * @return  the last name of this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public String getLastName();

    /**
     * Sets the last name of this user.
     *
     * @param lastName  The new last name for this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public void setLastName(String lastName);

    /**
     * Returns the business phone number of this user.
     *
     * @return  the business phone number of this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public String getPhoneBusiness();

    /**
     * Sets the business phone number of this user.
     *
     * @param businessPhone    The new business phone number for this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public void setPhoneBusiness(String businessPhone);

    /**
     * Returns the mobile phone number of this user.
     *
     * @return  the mobile phone number of this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public String getPhoneMobile();

    /**
     * Sets the mobile phone number of this user.
     *
     * @param mobilePhone    The new mobile phone number for this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public void setPhoneMobile(String mobilePhone);

    /**
     * Return the eMail of this user.
     *
     * @return  the eMail of this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public String getEmail();

    /**
     * Sets the eMail of this user.
     *
     * @param email    The new eMail for this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public void setEmail(String email);

    /**
     * Returns the office number of this user.
     *
     * @return  the office number of this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public String getOffice();

    /**
     * Sets the office of this user.
     * The office may be a combination of letters and / or numbers.
     *
     * @param office    The new office for this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public void setOffice(String office);

    /**
     * Returns the country of this user.
     *
     * @return  the country of this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public String getCountry();

    /**
     * Sets the country of this user.
     *
     * @param country    The new country for this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public void setCountry(String country);

    /**
     * Returns the floor of the building in which this user works.
     *
     * @return  the floor of the building in which this user works.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public String getFloor();

    /**
     * Sets the floor of the building in which this user works.
     * The floor may be a combination of letters and / or numbers.
     *
     * @param floor    The new floor for this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public void setFloor(String floor);

    /**
     * Returns the room in which this user sits.
     *
     * @return  the room in which this user sits.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public String getRoom();

    /**
     * Sets the room in which this user sits.
     * The room may be a combination of letters and / or numbers.
     *
     * @param room    The new room for this user.
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public void setRoom(String room);

    /**
     * Returns whether free text search on the field values of this user is disabled.
     *
     * @return true if free text search on the field values of this user is disabled,
     *         false otherwise
     */
    public boolean isFieldSearchDisabled();

    /**
     * Sets whether free text search on the field values of this user is disabled.
     *
     * @param fieldSearchDisabled    true if free text search on the field values of this user is disabled,
     *                               false otherwise
     * @throws FileroException    Failed to retrieve the user (user has been deleted?).
     */
    public void setFieldSearchDisabled(boolean fieldSearchDisabled);
}
