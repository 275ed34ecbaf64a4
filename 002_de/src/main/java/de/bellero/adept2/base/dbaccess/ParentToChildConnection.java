package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.util.ArgChecks;

/**
 * One condition of a recursion step (see
 * {@link ExtendedConnection#createRecursionTable(String[], String, String, ParentToChildConnection[], int)}):
 * either an attribute of the parent row compared with an attribute of the child row (e.g.
 * <code>parent.ID = child.ParentID</code>), or an attribute of the parent or of the child row
 * compared with a fixed SQL value (e.g. <code>child.Type = 3</code> or
 * <code>parent.Status IS NULL</code>).
 */
public class ParentToChildConnection {

	/** The attribute of the parent row or, for a value condition, the constrained attribute. */
	private final String attribute;

	/** The SQL comparison operator, e.g. <code>=</code> or <code>IS</code>. */
	private final String operator;

	/** The attribute of the child row or, for a value condition, the SQL value. */
	private final String operand;

	/** Whether the operand is a value instead of a child attribute. */
	private final boolean valueCondition;

	/** For a value condition: whether the attribute belongs to the child (or to the parent) row. */
	private final boolean childAttribute;

	/**
	 * Creates a condition <code>parent.parentAttribute operator child.childAttribute</code>.
	 * 
	 * @param parentAttribute
	 *            The attribute of the parent row.
	 * @param operator
	 *            The comparison operator.
	 * @param childAttribute
	 *            The attribute of the child row.
	 */
	public ParentToChildConnection(String parentAttribute, String operator, String childAttribute) {
		ArgChecks.notEmpty(parentAttribute, "parentAttribute");
		ArgChecks.notEmpty(operator, "operator");
		ArgChecks.notEmpty(childAttribute, "childAttribute");
		this.attribute = parentAttribute;
		this.operator = operator;
		this.operand = childAttribute;
		this.valueCondition = false;
		// The child flag only matters for value conditions; toSQL never reads it for this kind of
		// condition.
		this.childAttribute = false;
	}

	/**
	 * Creates a condition comparing an attribute of the child or the parent row with a fixed value:
	 * <code>child.attribute operator value</code> or <code>parent.attribute operator value</code>.
	 * 
	 * @param attribute
	 *            The constrained attribute.
	 * @param operator
	 *            The comparison operator.
	 * @param value
	 *            The SQL value (as it is written into the statement, e.g. <code>3</code> or
	 *            <code>NULL</code>).
	 * @param childAttribute
	 *            <code>true</code> if the attribute is one of the child row, <code>false</code> if it
	 *            is one of the parent row.
	 */
	public ParentToChildConnection(String attribute, String operator, String value, boolean childAttribute) {
		ArgChecks.notEmpty(attribute, "attribute");
		ArgChecks.notEmpty(operator, "operator");
		ArgChecks.notEmpty(value, "value");
		this.attribute = attribute;
		this.operator = operator;
		this.operand = value;
		this.valueCondition = true;
		this.childAttribute = childAttribute;
	}

	/**
	 * @return The attribute of the parent row, or the constrained attribute of a value condition.
	 */
	public String getAttribute() {
		return this.attribute;
	}

	/**
	 * @return The comparison operator.
	 */
	public String getOperator() {
		return this.operator;
	}

	/**
	 * @return The attribute of the child row, or the value of a value condition.
	 */
	public String getOperand() {
		return this.operand;
	}

	/**
	 * Writes this condition as SQL.
	 * 
	 * @param parentAlias
	 *            The alias of the parent rows (the recursion table).
	 * @param childAlias
	 *            The alias of the child rows (the source table).
	 * @return The SQL condition.
	 */
	public String toSQL(String parentAlias, String childAlias) {
		StringBuilder sb = new StringBuilder();
		if (this.valueCondition) {
			// The value is appended as it stands, without an alias, so it must already be valid
			// SQL; attribute "Type", operator "=", value "3" on the child row with aliases "p" and
			// "c" gives "c.Type = 3".
			sb.append(this.childAttribute ? childAlias : parentAlias).append('.').append(this.attribute);
			// The spaces around the operator keep word operators such as IS or IS NOT apart from
			// the attribute and the value.
			sb.append(' ').append(this.operator).append(' ').append(this.operand);
		} else {
			sb.append(parentAlias).append('.').append(this.attribute);
			sb.append(' ').append(this.operator).append(' ');
			// Here the operand always gets the child alias, so it must be a column of the source
			// table; aliases "p" and "c" give "p.ID = c.ParentID".
			sb.append(childAlias).append('.').append(this.operand);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		// The fixed aliases give the notation of the class comment, not the aliases of any real
		// statement.
		return toSQL("parent", "child");
	}
}
