package de.bellero.adept2.core.orgmodelmanager.parser;

import de.bellero.adept2.model.orgmodel.NavFunction;

/**
 * The application of a navigation function within an org policy, e.g.
 * <code>.getOrgPositions(name='Clerk')</code>.
 */
public class NavFunctionInstance {

	private final NavFunction function;
	private final TransitivityType transitivity;
	private final Selection selection;

	/**
	 * @param function the function
	 * @param transitivity how the function is applied
	 * @param selection the selection on the entities the function leads to, may be <code>null</code>
	 */
	public NavFunctionInstance(NavFunction function, TransitivityType transitivity, Selection selection) {
		this.function = function;
		// A null argument becomes NONE, so getTransitivity never returns null.
		this.transitivity = null == transitivity ? TransitivityType.NONE : transitivity;
		// The selection may stay null, meaning no condition on the target entities.
		this.selection = selection;
	}

	/**
	 * @return the function
	 */
	public NavFunction getFunction() {
		return function;
	}

	/**
	 * @return how the function is applied
	 */
	public TransitivityType getTransitivity() {
		return transitivity;
	}

	/**
	 * @return the selection on the entities the function leads to, or <code>null</code>
	 */
	public Selection getSelection() {
		return selection;
	}
}
