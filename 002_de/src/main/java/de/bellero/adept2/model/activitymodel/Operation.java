package de.bellero.adept2.model.activitymodel;

/**
 * An operation as given to clients: values inherited from the executable component are resolved.
 */
public interface Operation extends StorageOperation {
}
