/*
 * Holds one worklist owner's individual view of a work item: title, description, escalation date
 * and handling procedure, due date, priority and resubmission date. The individual plug-in data
 * and user attributes are kept in the DefaultPluginDataContainer this class extends. Besides the
 * full constructor there is one for empty settings and one that copies any
 * IndividualWorklistItemSettings through its getters. All fields but the worklist ID can be
 * changed through setters. equals compares with any implementation of the interface, and hashCode
 * uses only fields that equals also compares.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link IndividualWorklistItemSettings}. The individual plug-in data
 * and user attributes are the plug-in data and user attributes of the settings.
 */
public class DefaultIndividualWorklistItemSettings extends DefaultPluginDataContainer
		implements IndividualWorklistItemSettings
{
	private static final long serialVersionUID = 1L;

	/** the extension point the individual plug-in data are registered for */
	static final String EXTENSION_POINT_ID = "IndividualWorklistItemSettings";

	private final UUID worklistID;
	private String title;
	private String description;
	private long escalationDate;
	private long dueDate;
	private String escalationHandlingProcedureID;
	private int priority;
	private long resubmissionDate;

	/**
	 * Creates empty settings.
	 *
	 * @param worklistID the worklist
	 * @param supportedPlugins the supported plug-ins, may be null
	 * @param pluginDatas the plug-in data, may be null
	 */
	public DefaultIndividualWorklistItemSettings(UUID worklistID, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas)
	{
		// Empty settings mean null title, description and procedure ID, zero dates and priority,
		// and null user attributes; only the plug-ins and plug-in data are taken from the caller.
		this(worklistID, null, null, 0L, 0L, null, 0, 0L, supportedPlugins, pluginDatas, null);
	}

	/**
	 * Copies the settings.
	 */
	public DefaultIndividualWorklistItemSettings(IndividualWorklistItemSettings settings)
	{
		// The copy is read entirely through the interface, so any implementation can be copied;
		// its individual user attributes become this copy's user attributes.
		this(settings.getWorklistID(), settings.getIndividualTitle(), settings.getIndividualDescription(),
				settings.getIndividualEscalationDate(), settings.getIndividualDueDate(),
				settings.getIndividualEscalationHandlingProcedureID(), settings.getIndividualPriority(),
				settings.getResubmissionDate(), settings.getIndividualSupportedPlugins(),
				settings.getIndividualPluginDatas(), settings.getIndividualUserAttributes());
	}

	public DefaultIndividualWorklistItemSettings(UUID worklistID, String title, String description,
			long escalationDate, long dueDate, String escalationHandlingProcedureID, int priority, long resubmissionDate,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes)
	{
		// The superclass container holds the supported plug-ins, plug-in data and user attributes
		// that the getIndividual... methods below return.
		super(supportedPlugins, pluginDatas, userAttributes);
		this.worklistID = worklistID;
		this.title = title;
		this.description = description;
		this.escalationDate = escalationDate;
		this.dueDate = dueDate;
		this.escalationHandlingProcedureID = escalationHandlingProcedureID;
		this.priority = priority;
		this.resubmissionDate = resubmissionDate;
	}

	@Override
	public UUID getWorklistID()
	{
		return worklistID;
	}

	@Override
	public String getIndividualTitle()
	{
		return title;
	}

	@Override
	public void setIndividualTitle(String title)
	{
		this.title = title;
	}

	@Override
	public String getIndividualDescription()
	{
		return description;
	}

	@Override
	public void setIndividualDescription(String description)
	{
		this.description = description;
	}

	@Override
	public int getIndividualPriority()
	{
		return priority;
	}

	@Override
	public void setIndividualPriority(int priority)
	{
		this.priority = priority;
	}

	@Override
	public long getIndividualDueDate()
	{
		return dueDate;
	}

	@Override
	public void setIndividualDueDate(long dueDate)
	{
		this.dueDate = dueDate;
	}

	@Override
	public long getIndividualEscalationDate()
	{
		return escalationDate;
	}

	@Override
	public String getIndividualEscalationHandlingProcedureID()
	{
		return escalationHandlingProcedureID;
	}

	@Override
	public void setIndividualEscalation(long escalationDate, String escalationHandlingProcedureID)
	{
		this.escalationDate = escalationDate;
		this.escalationHandlingProcedureID = escalationHandlingProcedureID;
	}

	@Override
	public long getResubmissionDate()
	{
		return resubmissionDate;
	}

	@Override
	public void setResubmissionDate(long resubmissionDate)
	{
		this.resubmissionDate = resubmissionDate;
	}

	@Override
	public Map<String, String> getIndividualUserAttributes()
	{
		return getUserAttributes();
	}

	@Override
	public Map<String, Set<String>> getIndividualSupportedPlugins()
	{
		return getSupportedPlugins();
	}

	@Override
	public Map<String, PluginData> getIndividualPluginDatas()
	{
		return getPluginDatas();
	}

	@Override
	public void setIndividualPluginData(PluginData pluginData)
	{
		// The plug-in data is added under EXTENSION_POINT_ID with its own plug-in ID; it must not
		// be null, since its ID is read before the call.
		addSupportedPlugin(EXTENSION_POINT_ID, pluginData.getPluginID(), pluginData);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// Any IndividualWorklistItemSettings can compare equal, not only this class.
		if (!(obj instanceof IndividualWorklistItemSettings))
		{
			return false;
		}
		IndividualWorklistItemSettings o = (IndividualWorklistItemSettings) obj;
		// The scalar fields are compared with the other object's individual getters, and the user
		// attributes and plug-in data through getUserAttributes and getPluginDatas; supported
		// plug-ins are not compared.
		return Objects.equals(worklistID, o.getWorklistID()) && Objects.equals(title, o.getIndividualTitle())
				&& Objects.equals(description, o.getIndividualDescription()) && priority == o.getIndividualPriority()
				&& dueDate == o.getIndividualDueDate() && escalationDate == o.getIndividualEscalationDate()
				&& Objects.equals(escalationHandlingProcedureID, o.getIndividualEscalationHandlingProcedureID())
				&& resubmissionDate == o.getResubmissionDate() && getUserAttributes().equals(o.getUserAttributes())
				&& getPluginDatas().equals(o.getPluginDatas());
	}

	@Override
	public int hashCode()
	{
		// The hash uses only the worklist ID, title, priority and due date, all compared in
		// equals, so equal settings hash alike. Changing any of them changes the hash, so a
		// setting should not be changed while it sits in a hash-based collection.
		return Objects.hash(worklistID, title, priority, dueDate);
	}
}
