package de.bellero.adept2.model.processmodel;

/**
 * The instance-specific template of a changed instance, held as the structural changes relative
 * to the template of the instance.
 */
public interface InstanceDeltaLayer extends Template {
	// the changes are recorded by the implementations
}
