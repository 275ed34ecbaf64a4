package de.bellero.adept2.model.processmodel;

import java.io.Serializable;

/**
 * A process type of the process repository with the root of its derivation tree.
 */
public interface ProcessType extends Serializable {

	/**
	 * @return the name of the process type
	 */
	String getName();

	/**
	 * @return the root template of the process type
	 */
	TemplateProxy getRootTemplate();
}
