package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.model.processmodel.EBPInstanceReference;

/**
 * A client that resumes suspended automatic activities; registered at a resuming runtime
 * manager. The runtime manager tells all registered resumers about an activity whose executable
 * component suspended it and asked to be resumed after some time; a resumer resumes the activity
 * then if the activity is one of its work items.
 */
public interface AutomaticResumer
{
	/**
	 * The activity was suspended by its executable component, which asked to be resumed after the
	 * given time.
	 *
	 * @param activity
	 *            the suspended activity
	 * @param resumeDelay
	 *            the time in milliseconds after which the activity is to be resumed
	 */
	public void activitySuspended(EBPInstanceReference activity, long resumeDelay);
}
