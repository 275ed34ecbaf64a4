package de.bellero.adept2.model.processmodel;

import java.io.Serializable;

/**
 * The execution and change histories of an instance.
 */
public interface InstanceHistories extends Serializable {
	// the histories are held by the implementations
}
