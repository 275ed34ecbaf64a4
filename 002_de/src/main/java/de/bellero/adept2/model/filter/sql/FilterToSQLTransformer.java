package de.bellero.adept2.model.filter.sql;

import de.bellero.adept2.model.filter.ComparisonFilter;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterNotSupportedException;
import de.bellero.adept2.model.filter.MultipleFilterFilter;
import de.bellero.adept2.model.filter.UnaryFilter;
import de.bellero.adept2.model.filter.defaultimplementation.AndFilter;
import de.bellero.adept2.model.filter.defaultimplementation.ExceptFilter;
import de.bellero.adept2.model.filter.defaultimplementation.FalseFilter;
import de.bellero.adept2.model.filter.defaultimplementation.NotFilter;
import de.bellero.adept2.model.filter.defaultimplementation.OrFilter;
import de.bellero.adept2.model.filter.defaultimplementation.TrueFilter;

import java.util.Collection;

/**
 * When using this class, put an implementation of {@link SpecificSQLTransformer} that can translate all
 * filters not handled by this class into an SQL statement condition expression.
 */
public class FilterToSQLTransformer {
	
	/**
	 * The database-specific transformer for the filters not handled by this class.
	 */
	protected final SpecificSQLTransformer specTrans;
	
	/**
	 * @param specTrans
	 *            The database-specific transformer for the filters not handled by this class.
	 */
	public FilterToSQLTransformer(SpecificSQLTransformer specTrans) {
		// Every transformation that is not handled here, including all ComparisonFilters, goes to
		// this transformer.
		this.specTrans = specTrans;
	}
	
	/**
	 * If <code>filter</code> is a {@link TrueFilter} or a {@link FalseFilter}, <code>ConstantStatement</code>s are
	 * created; for ComparisonFilters the statement is created with
	 * <code>specTrans</code>. For <code>MultipleFilterFilter</code> and <code>UnaryFilter</code> this method
	 * calls <code>handleFilter(initialTables, MultipleFilterFilter)</code> or <code>handleFilter(initialTables,
	 * UnaryFilter</code>, repectively.
	 * Filters that do not match any of the options are tried to be transformed with specTrans or else an
	 * FilterNotSupportedException is thrown.
	 * 
	 * @param initialTables
	 *            The names of the initial tables that won't need an alias.
	 * @param filter
	 * @return The SQLStatement that represents <code>filter</code> or the
	 *         ConstantStatement "TRUE"/"FALSE" for TrueFilter/FalseFilter.
	 * @throws FilterNotSupportedException
	 *             thrown by specTrans.SpecificSQLTransformer or thrown if filter is no allowed filter.
	 */
	protected SQLStatement transformFilter(Collection<String> initialTables, Filter filter) throws FilterNotSupportedException {
		SQLStatement ret;
		
		// The order of the checks matters: a filter that is both a ComparisonFilter and a
		// composite is given to specTrans, and composite types are checked before the constants.
		if (filter instanceof ComparisonFilter) {
			ComparisonFilter cf = (ComparisonFilter) filter;
			ret = specTrans.getSQLStatement(initialTables, cf);
		} else if (filter instanceof MultipleFilterFilter) {
			ret = handleFilter(initialTables, (MultipleFilterFilter) filter);
		} else if (filter instanceof UnaryFilter) {
			ret = handleFilter(initialTables, (UnaryFilter) filter);
		} else if (filter instanceof TrueFilter) {
			// The constants are values, not SQL text; ConstantStatement binds them to its placeholder.
			ret = new ConstantStatement("TRUE");
		} else if (filter instanceof FalseFilter) {
			ret = new ConstantStatement("FALSE");
		} else {
			try {
				ret = specTrans.getSQLStatement(initialTables, filter);
			} catch (FilterNotSupportedException fnse) {
				String msg = String.format("Unsupported filter type: %s.", filter.getClass());
				throw new FilterNotSupportedException(msg);
			}
		}
		return ret;
	}
	
	/**
	 * Transforms a NotFilter explicitly by transforming its operand with
	 * <code>transformFilter(Collection<String>, Filter)</code>.
	 * If <code>filter</code> is no NotFilter, <code>specTrans</code> is called to transform <code>filter</code>;
	 * if that fails, a <code>FilterNotSupportedException</code> is thrown.
	 * 
	 * @param initialTables
	 *            The names of the initial tables that won't need an alias.
	 * @param filter
	 * @see #handleFilter(Collection, MultipleFilterFilter)
	 * @return The SQLStatement that represents <code>filter</code> and the statement's operand.
	 * @throws FilterNotSupportedException
	 *             thrown by specTrans.SpecificSQLTransformer or if specTrans could not transform
	 *             the filter.
	 */
	protected SQLStatement handleFilter(Collection<String> initialTables, UnaryFilter filter) throws FilterNotSupportedException {
		SQLStatement ret;
		Filter operand = filter.getOperand();
		
		if (filter instanceof NotFilter) {
			// The operand is transformed recursively, so nested filters of any depth are
			// supported.
			ret = new NotStatement(transformFilter(initialTables, operand));
		} else {
			try {
				ret = specTrans.getSQLStatement(initialTables, filter);
			} catch (FilterNotSupportedException fnse) {
				String msg = String.format("Unsupported filter type: %s.", filter.getClass());
				throw new FilterNotSupportedException(msg);
			}
		}
		return ret;
	}
	
	/**
	 * Transforms the operands of the MultipleFilterFilter and transforms the Filters AndFilter, OrFilter and ExceptFilter
	 * explicitly. For other Filters, <code>specTrans</code> is called to transform <code>filter</code>;
	 * if that fails, a FilterNotSupportedException is thrown.
	 * 
	 * @param initialTables The names of the initial tables that won't need an alias.
	 * @param filter
	 * @return The transformed MultipleStatement connected with the operands of the <code>MultipleFilterFilter</code>.
	 * @throws FilterNotSupportedException thrown if the specTrans could not transform the MultipleFilterFilter.
	 */
	protected SQLStatement handleFilter(Collection<String> initialTables, MultipleFilterFilter filter) throws FilterNotSupportedException {
		SQLStatement ret;
		Filter[] operands = filter.getOperands();
		SQLStatement[] statements = new SQLStatement[operands.length];
		
		// Operands are transformed before the filter type is checked, so an unsupported operand
		// fails even if specTrans could handle the whole filter.
		for (int i = 0; i < operands.length; i++) {
			statements[i] = transformFilter(initialTables, operands[i]);
		}
		
		if (filter instanceof AndFilter) {
			ret = new AndStatement(statements);
		} else if (filter instanceof OrFilter) {
			ret = new OrStatement(statements);
		} else if (filter instanceof ExceptFilter) {
			// AndNotStatement throws unless there are exactly two operands.
			ret = new AndNotStatement(statements);
		} else {
			try {
				ret = specTrans.getSQLStatement(initialTables, filter);
			} catch (FilterNotSupportedException fnse) {
				String msg = String.format("Unsupported filter type: %s.", filter.getClass());
				throw new FilterNotSupportedException(msg);
			}
		}
		return ret;
	}
	
	/**
	 * Instantiates a <code>FilterToSQLTransformer</code> with <code>specTrans</code> and calls
	 * <code>transformFilter(Collection<String>, Filter)</code> with the other parameters.
	 * 
	 * @param initialTables
	 *            The names of the initial tables that won't need an alias (for example: <code>"SELECT
	 *            process_instance.id FROM process_instance, process_instance_data WHERE ..."</code> as opposed to
	 *            <code>"SELECT process_instance.id FROM process_instance pi, process_instance_data pid WHERE ..."</code>
	 *            ).
	 * @see #transformFilter(Collection, Filter)
	 * @param filter
	 * @return the transformed statement.
	 * @throws FilterNotSupportedException
	 *             If no transformation is possible.
	 */
	public static SQLStatement toSqlStatement(Collection<String> initialTables, Filter filter, SpecificSQLTransformer specTrans) throws FilterNotSupportedException {
		// A new transformer is built on every call; nothing is kept between calls.
		return new FilterToSQLTransformer(specTrans).transformFilter(initialTables, filter);
	}
	
}
