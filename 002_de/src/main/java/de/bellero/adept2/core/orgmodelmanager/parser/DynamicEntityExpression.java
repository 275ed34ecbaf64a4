package de.bellero.adept2.core.orgmodelmanager.parser;

import de.bellero.adept2.model.common.paramref.ParameterRef;

/**
 * A part of an org policy given by a parameter whose (string) value is an org policy itself, e.g.
 * <code>%s:sar%</code>; it is known only once the parameter is filled in.
 */
public class DynamicEntityExpression extends EntityExpression {

	private final ParameterRef parameter;

	/**
	 * @param parameter the parameter that holds the org policy
	 */
	public DynamicEntityExpression(ParameterRef parameter) {
		// Only the reference is held here; the policy in the parameter can be parsed only once its
		// value is known.
		this.parameter = parameter;
	}

	/**
	 * @return the parameter that holds the org policy
	 */
	public ParameterRef getParameter() {
		return parameter;
	}
}
