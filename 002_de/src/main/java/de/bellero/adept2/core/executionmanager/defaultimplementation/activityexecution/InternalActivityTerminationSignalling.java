package de.bellero.adept2.core.executionmanager.defaultimplementation.activityexecution;

import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.util.concurrent.CountDownLatch;

/**
 * Interface to get access to synchronising objects for notifying about termination of activities. When the method
 * {@link #getFlagForActivityTermination(EBPInstanceReference)} is called, the method should ensure that it returns a
 * valid flag for the activity and that it is signalled as soon as the activity is terminated.
 */
public interface InternalActivityTerminationSignalling {
    
    /**
     * This method should ensure that the returned flag is signalled when the activity is terminated through one of its
     * termination methods (activityCompleted, activityFailed, activityAborted).
     * 
     * @param activity instance reference of the activity one wants to be informed about its termination
     * @return flag which is raised as soon as the activity has been terminated.
     */
    public CountDownLatch getFlagForActivityTermination(EBPInstanceReference activity);
}
