package de.bellero.adept2.core.inittab.defaultimplementation;

import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.inittab.InitTabEntry;
import de.bellero.adept2.model.inittab.InitType;

import java.util.UUID;

/**
 * An entry of the init table as kept by the init tab manager: besides the published data of the
 * entry it knows the current instance of the entry and whether a user has suspended it.
 */
public class InternalInitTabEntry implements InitTabEntry
{
	/**
	 * Fixed so that serialized entries stay readable across builds as long as the fields stay
	 * compatible.
	 */
	private static final long	serialVersionUID	= 1L;

	private final int			id;
	private final InitType		initType;
	private final int			level;
	private final UUID			templateID;
	private final boolean		forking;
	private final String		comment;
	private final boolean		enabled;
	/**
	 * These two fields are volatile because they change after construction, unlike the rest. A
	 * write by one thread is seen by readers on other threads, but reading a field and then
	 * setting it is not atomic.
	 */
	private volatile UUID		instanceID;
	private volatile boolean	suspendedByUser;

	/**
	 * @param id
	 *            the ID of the entry
	 * @param initType
	 *            the type of the entry
	 * @param level
	 *            the level of the entry, unique among the entries of the type
	 * @param templateID
	 *            the ID of the template the instances of the entry are created from
	 * @param forking
	 *            whether the instance runs on without being awaited
	 * @param comment
	 *            describes the purpose of the entry
	 * @param enabled
	 *            whether the entry is enabled
	 * @param instanceID
	 *            the ID of the current instance of the entry, may be <code>null</code>
	 * @param suspendedByUser
	 *            whether a user has suspended the current instance
	 */
	public InternalInitTabEntry(int id, InitType initType, int level, UUID templateID, boolean forking, String comment, boolean enabled, UUID instanceID,
			boolean suspendedByUser)
	{
		this.id = id;
		this.initType = initType;
		this.level = level;
		this.templateID = templateID;
		this.forking = forking;
		this.comment = comment;
		this.enabled = enabled;
		this.instanceID = instanceID;
		this.suspendedByUser = suspendedByUser;
	}

	@Override
	public int getID()
	{
		return id;
	}

	@Override
	public InitType getInitType()
	{
		return initType;
	}

	@Override
	public int getLevel()
	{
		return level;
	}

	@Override
	public UUID getTemplateID()
	{
		return templateID;
	}

	@Override
	public boolean isForking()
	{
		return forking;
	}

	@Override
	public String getComment()
	{
		return comment;
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * @return the ID of the current instance of the entry or <code>null</code>
	 */
	public UUID getInstanceID()
	{
		return instanceID;
	}

	/**
	 * @param instanceID
	 *            the ID of the current instance of the entry, may be <code>null</code>
	 */
	public void setInstanceID(UUID instanceID)
	{
		this.instanceID = instanceID;
	}

	/**
	 * @return whether a user has suspended the current instance
	 */
	public boolean isSuspendedByUser()
	{
		return suspendedByUser;
	}

	/**
	 * @param suspendedByUser
	 *            whether a user has suspended the current instance
	 */
	public void setSuspendedByUser(boolean suspendedByUser)
	{
		this.suspendedByUser = suspendedByUser;
	}

	/**
	 * Input data of init tab entries is not supported: the instances are started without input.
	 * 
	 * @return <code>null</code>
	 */
	public DataContainer getInputData()
	{
		return null;
	}

	@Override
	public String toString()
	{
		// For example, an entry with ID 3 at level 10, forking and enabled, prints as "<type>
		// entry 3 at level 10 (template <id>, forking, enabled): <comment>". A null template ID or
		// comment prints as null.
		return String.format("%s entry %d at level %d (template %s, %s, %s): %s", initType, id, level, templateID, forking ? "forking" : "awaited",
				enabled ? "enabled" : "disabled", comment);
	}
}
