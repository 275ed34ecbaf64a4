package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.DefaultUserAttributeContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.util.ArgChecks;

import java.util.Map;

/**
 * The session context of an activity executed remotely (through a runtime service): the activity, its data and the
 * state of its execution session.
 */
public class DefaultSimpleSessionContext extends DefaultUserAttributeContainer implements SimpleSessionContext
{
	private static final long serialVersionUID = 1L;

	private final String sessionID;

	private final String savepoint;

	private final boolean resumed;

	private final EBPInstanceReference ebpInstanceReference;

	private final SerialisableDataContext dataContext;

	private final ActivityInstance activity;

	private final ExecutionMode executionMode;

	private final Enquiry currentEnquiry;

	private final Enquiry repliedEnquiry;

	/**
	 * Creates the context.
	 *
	 * @param sessionID
	 *            the ID of the execution session
	 * @param resumed
	 *            whether the activity is resumed
	 * @param savepoint
	 *            the savepoint to resume at, may be {@code null}
	 * @param ebpInstanceReference
	 *            the activity
	 * @param dataContext
	 *            the data of the activity
	 * @param activity
	 *            the activity instance
	 * @param executionMode
	 *            the execution mode, may be {@code null}
	 * @param currentEnquiry
	 *            the current enquiry, may be {@code null}
	 * @param repliedEnquiry
	 *            the replied enquiry, may be {@code null}
	 * @param userAttributes
	 *            the user attributes, may be {@code null}
	 */
	public DefaultSimpleSessionContext(String sessionID, boolean resumed, String savepoint,
			EBPInstanceReference ebpInstanceReference, SerialisableDataContext dataContext, ActivityInstance activity,
			ExecutionMode executionMode, Enquiry currentEnquiry, Enquiry repliedEnquiry, Map<String, String> userAttributes)
	{
		// User attributes are handled by the superclass.
		super(userAttributes);
		// The session ID is the only argument rejected when null; all others may be null.
		this.sessionID = ArgChecks.notNull(sessionID, "sessionID");
		this.resumed = resumed;
		this.savepoint = savepoint;
		this.ebpInstanceReference = ebpInstanceReference;
		this.dataContext = dataContext;
		this.activity = activity;
		this.executionMode = executionMode;
		this.currentEnquiry = currentEnquiry;
		this.repliedEnquiry = repliedEnquiry;
	}

	@Override
	public String getSessionID()
	{
		return sessionID;
	}

	@Override
	public EBPInstanceReference getEBPInstanceReference()
	{
		return ebpInstanceReference;
	}

	@Override
	public SerialisableDataContext getDataContext()
	{
		return dataContext;
	}

	@Override
	public ActivityInstance getActivityInstance()
	{
		return activity;
	}

	@Override
	public Enquiry getCurrentEnquiry()
	{
		return currentEnquiry;
	}

	@Override
	public Enquiry getRepliedEnquiry()
	{
		return repliedEnquiry;
	}

	@Override
	public boolean isResumed()
	{
		return resumed;
	}

	@Override
	public String getSavepoint()
	{
		return savepoint;
	}

	/** @return whether the activity is executed for a test, {@code null} if the mode is unknown */
	@Override
	public Boolean isTestMode()
	{
		// An unknown mode gives null, not false. COMPONENT_TEST and SUBSTITUTED_TEST both count as
		// test mode.
		return null == executionMode ? null
				: Boolean.valueOf(ExecutionMode.COMPONENT_TEST == executionMode
						|| ExecutionMode.SUBSTITUTED_TEST == executionMode);
	}

	/** @return whether the activity is only viewed, {@code null} if the mode is unknown */
	@Override
	public Boolean isViewOnly()
	{
		// Only VIEW_ONLY counts; an unknown mode gives null.
		return null == executionMode ? null : Boolean.valueOf(ExecutionMode.VIEW_ONLY == executionMode);
	}

	@Override
	public String toString()
	{
		// The savepoint is shown only when resumed, and prints as "null" if none was given.
		return String.format("SimpleSessionContext[%s, %s%s]", sessionID, ebpInstanceReference,
				resumed ? ", resumed at " + savepoint : "");
	}
}
