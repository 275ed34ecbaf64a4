package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.io.Serializable;

/**
 * The serialisable context of an execution session that a client running an activity gets.
 */
public interface SimpleSessionContext extends UserAttributeContainer, Serializable
{
	/** @return the ID of the execution session, null if the activity was not started */
	public String getSessionID();

	public EBPInstanceReference getEBPInstanceReference();

	/**
	 * Unlike the one in SessionContext, this context is serialisable, so the client gets the input
	 * values and earlier output values with it.
	 */
	public SerialisableDataContext getDataContext();

	public ActivityInstance getActivityInstance();

	/**
	 * Passed through unchanged by the default factory, for both started and resumed activities.
	 */
	public Enquiry getCurrentEnquiry();

	public Enquiry getRepliedEnquiry();

	/** @return whether the activity is resumed */
	public boolean isResumed();

	/** @return the savepoint to resume at, may be null */
	public String getSavepoint();

	/** @return whether the activity is executed in a test mode, null if unknown */
	public Boolean isTestMode();

	/** @return whether the activity is only viewed, null if unknown */
	public Boolean isViewOnly();
}
