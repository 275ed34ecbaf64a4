package de.bellero.adept2.core.orgmodelmanager.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity expressions combined by a set operation: <code>OR</code> (union), <code>AND</code>
 * (intersection) or <code>EXCEPT</code> (difference).
 */
public class ComplexEntityExpression extends EntityExpression {

	/**
	 * The set operations.
	 */
	public enum Type {
		/** the entities of any sub expression */
		UNION,
		/** the entities of all sub expressions */
		INTERSECTION,
		/** the entities of the first sub expression that are in none of the others */
		DIFFERENCE
	}

	private final Type type;
	/**
	 * Order matters only for DIFFERENCE: the first sub expression is the one the others are taken
	 * from.
	 */
	private final List<EntityExpression> subExpressions = new ArrayList<>();

	/**
	 * @param type the set operation
	 */
	public ComplexEntityExpression(Type type) {
		this.type = type;
	}

	/**
	 * @return the set operation
	 */
	public Type getType() {
		return type;
	}

	/**
	 * @param expression the expression to add
	 */
	public void addSubExpression(EntityExpression expression) {
		// Nulls and duplicates are not rejected.
		subExpressions.add(expression);
	}

	/**
	 * @param index the position
	 * @return the sub expression at the position
	 */
	public EntityExpression getSubExpressionAt(int index) {
		return subExpressions.get(index);
	}

	/**
	 * @param index the position
	 * @param expression the expression to put at the position instead
	 */
	public void replaceSubExpressionAt(int index, EntityExpression expression) {
		// The position is kept, so the first operand of a DIFFERENCE stays first.
		subExpressions.set(index, expression);
	}

	/**
	 * @return the number of sub expressions
	 */
	public int getSubExpressionCount() {
		return subExpressions.size();
	}
}
