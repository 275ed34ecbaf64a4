package de.bellero.adept2.util.objectpool.generic;

/**
 * What the pool does with a checked out object whose lease expired or which was abandoned.
 */
public enum ReclaimAction {
	/** check the object in as if its user did */
	RECLAIM_OBJECT,
	/** forget the object without destroying it */
	RELEASE_OBJECT,
	/** destroy the object */
	DESTROY_OBJECT,
	/** reclaim the object if the pool wraps its objects (so the user's wrapper can be invalidated), else destroy it */
	RECLAIM_OR_DESTROY_OBJECT,
	/** leave the object with its user */
	NO_ACTION
}
