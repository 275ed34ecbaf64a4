package de.bellero.adept2.core.checks.processmodel.activity;

import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

/**
 * A check of the activities of one executable component: whether their configuration and
 * parameters fit the component.
 */
public interface ExecutableComponentCheck {

	/**
	 * @return The ID of the check used in the report entries.
	 */
	public String getCheckID();

	/**
	 * @return The name of the executable component whose activities are checked.
	 */
	public String getExecutableComponentName();

	/**
	 * Checks an activity.
	 * 
	 * @param activity
	 *            The activity.
	 * @param checkReport
	 *            The report the problems found are added to.
	 * @param affectedNode
	 *            The identifier of the node of the activity, used as affected element of the
	 *            entries.
	 * @return Whether the activity passed the check (it may still have warnings).
	 */
	public boolean performCheck(AbstractActivity activity, CheckReport checkReport, URI affectedNode);
}
