package de.bellero.adept2.core.orgmodelmanager.parser;

/**
 * The syntax tree of an org policy, or a part of it, that describes a set of entities. Nodes of the
 * tree are identified by object identity (e.g. as keys of a {@link TokenInfoContainer}).
 */
public abstract class EntityExpression {

	/**
	 * For the subclasses of this package.
	 */
	EntityExpression() {
	}
}
