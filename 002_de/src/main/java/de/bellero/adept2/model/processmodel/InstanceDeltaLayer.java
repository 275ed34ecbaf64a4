package de.bellero.adept2.model.processmodel;

import java.io.Serializable;

/**
 * The structural changes of an instance-specific template relative to the template of the
 * instance.
 */
public interface InstanceDeltaLayer extends Serializable {
	// the changes are recorded by the implementations
}
