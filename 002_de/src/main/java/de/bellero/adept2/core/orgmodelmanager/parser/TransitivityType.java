package de.bellero.adept2.core.orgmodelmanager.parser;

/**
 * How a navigation function along a recursive relation is applied.
 */
public enum TransitivityType {
	/** once: the directly related entities */
	NONE,
	/** transitively: the entities related directly or indirectly, written <code>name+()</code> */
	REGULAR,
	/** transitively and reflexively: like {@link #REGULAR} plus the entities themselves, written <code>name*()</code> */
	REFLEXIVE
}
