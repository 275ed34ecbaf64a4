package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.UserAttributeContainer;

import java.io.Serializable;
import java.util.Map;

/**
 * The reference of a work item to what it stands for: an activity, a sub-process, a top-level
 * instance or a group of activities.
 */
public interface ActivityReference extends UserAttributeContainer, Serializable
{
	/**
	 * @return the type of the reference: "de.bellero.ADEPT2ActivityReference",
	 *         "de.bellero.LWPActivityReference", "de.bellero.TLPInstanceReference" or
	 *         "de.bellero.ActivityGroupReference"
	 */
	public String getActivityReferenceType();
}
