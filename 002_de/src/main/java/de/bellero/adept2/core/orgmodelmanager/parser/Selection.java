package de.bellero.adept2.core.orgmodelmanager.parser;

/**
 * A condition on the attributes of entities within an org policy, e.g. <code>name='Clerk'</code>.
 */
public abstract class Selection {

	/**
	 * For the subclasses of this package.
	 */
	Selection() {
	}
}
