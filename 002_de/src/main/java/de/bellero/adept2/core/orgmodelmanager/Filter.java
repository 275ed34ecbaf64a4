package de.bellero.adept2.core.orgmodelmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.util.ArgChecks;

/**
 * Selects entities by comparisons of their attributes with values; the comparisons are combined
 * by AND (conjunction) or by OR.
 */
public class Filter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A comparison of an attribute with a value.
	 */
	public static class Selection implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String attributeName;
		private final CmpOperator operator;
		/**
		 * Declared as Object, so a Filter serialises only if every value is itself serialisable.
		 */
		private final Object value;

		/**
		 * @param attributeName the name of the attribute
		 * @param operator the comparison operator
		 * @param value the value, may be <code>null</code>
		 */
		public Selection(String attributeName, CmpOperator operator, Object value) {
			// If a check throws, addSelection adds nothing, so the list never holds an invalid
			// comparison.
			this.attributeName = ArgChecks.notBlank(attributeName, "attributeName");
			this.operator = ArgChecks.notNull(operator, "operator");
			// Not checked, since null is a legal value to compare against.
			this.value = value;
		}

		/**
		 * @return the name of the attribute
		 */
		public String getAttributeName() {
			return attributeName;
		}

		/**
		 * @return the comparison operator
		 */
		public CmpOperator getOperator() {
			return operator;
		}

		/**
		 * @return the value
		 */
		public Object getValue() {
			return value;
		}
	}

	private final boolean conjunction;

	/**
	 * Keeps insertion order and keeps duplicates; only addSelection changes it.
	 */
	private final List<Selection> selections = new ArrayList<>();

	/**
	 * Creates a filter whose comparisons are combined by AND.
	 */
	public Filter() {
		this(true);
	}

	/**
	 * @param conjunction whether the comparisons are combined by AND (else by OR)
	 */
	public Filter(boolean conjunction) {
		this.conjunction = conjunction;
	}

	/**
	 * Adds a comparison.
	 *
	 * @param attributeName the name of the attribute
	 * @param operator the comparison operator
	 * @param value the value, may be <code>null</code>
	 */
	public void addSelection(String attributeName, CmpOperator operator, Object value) {
		selections.add(new Selection(attributeName, operator, value));
	}

	/**
	 * @return the comparisons in the order they were added
	 */
	public List<Selection> getSelections() {
		// Read-only live view: callers cannot add or remove, but later addSelection calls show
		// through.
		return Collections.unmodifiableList(selections);
	}

	/**
	 * @return whether the comparisons are combined by AND (else by OR)
	 */
	public boolean isConjunction() {
		return conjunction;
	}
}
