package de.bellero.adept2.util;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.tree.DefaultExpressionEngine;
import org.apache.commons.configuration2.tree.ExpressionEngine;

/**
 * Holds the expression engine the platform's hierarchical configurations use to interpret keys:
 * '.' separates the key parts (".." stands for a dot within a part), "(n)" selects the n-th of equal
 * keys and "[@name]" addresses attributes. A hierarchical configuration made by
 * {@link Configuration#subset(String)} gets an engine of its own; this class sets the platform's
 * engine on it again.
 */
public final class BelleRoExpressionEngine {

	/** the expression engine of the platform's configurations */
	public static final ExpressionEngine ENGINE = DefaultExpressionEngine.INSTANCE;

	private BelleRoExpressionEngine() {
	}

	/**
	 * Sets the platform's expression engine on the configuration if it is hierarchical; other
	 * configurations are left as they are.
	 *
	 * @param configuration the configuration, may be <code>null</code>
	 * @return the given configuration
	 */
	public static Configuration setExpressionEngine(Configuration configuration) {
		// A null configuration, or one that is not hierarchical, fails the instanceof test and is
		// returned unchanged.
		if (configuration instanceof HierarchicalConfiguration) {
			((HierarchicalConfiguration<?>) configuration).setExpressionEngine(ENGINE);
		}
		// Returning the argument lets callers wrap a subset() result in one expression.
		return configuration;
	}
}
