package de.bellero.adept2.model.activitymodel;

/**
 * An executable component description as given to clients.
 */
public interface ExecutableComponentDescription extends StorageExecutableComponentDescription {
}
