package de.bellero.adept2.model.processmodel;

import java.io.Serializable;

/**
 * The structural changes of a template relative to the template it was derived from.
 */
public interface TemplateDeltaLayer extends Serializable {
	// the changes are recorded by the implementations
}
