package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefReplacer;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A parsed polling statement (see {@link PollingSQLParser}): the SQL text with a placeholder
 * <code>${conditions}</code> for each condition, and the conditions in the order of their placeholders. Each condition
 * compares key columns with values (usually parameter references like <code>%i:orderID%</code>) and may add a further
 * condition; the statement builder repeats a condition for each polled source.
 */
class PollingSQL
{
	/** The placeholder of a condition within {@link #getSql()}. */
	static final String CONDITIONS_PLACEHOLDER = "${conditions}";

	/**
	 * A condition of the polling statement.
	 */
	static class Condition
	{
		private final Map<String, String> keyColumns;

		private final String additionalConditions;

		/**
		 * @param keyColumns
		 *            the key columns with their values, in the order written
		 * @param additionalConditions
		 *            the additional condition, {@code null} if none
		 */
		Condition(Map<String, String> keyColumns, String additionalConditions)
		{
			this.keyColumns = Collections.unmodifiableMap(new LinkedHashMap<>(keyColumns));
			this.additionalConditions = additionalConditions;
		}

		/** @return the key columns with the values they are compared with, in the order written */
		Map<String, String> getKeyColumns()
		{
			return keyColumns;
		}

		/** @return the additional condition, {@code null} if none */
		String getAdditionalConditions()
		{
			return additionalConditions;
		}
	}

	private final String sql;

	private final List<Condition> conditions;

	private final List<ParameterRef> keyColumnParamRefs;

	/**
	 * @param sql
	 *            the SQL text with a placeholder for each condition
	 * @param conditions
	 *            the conditions in the order of their placeholders
	 */
	PollingSQL(String sql, List<Condition> conditions)
	{
		this.sql = sql;
		this.conditions = Collections.unmodifiableList(new ArrayList<>(conditions));
		Set<ParameterRef> refs = new LinkedHashSet<>();
		for (Condition condition : conditions)
		{
			for (String value : condition.getKeyColumns().values())
			{
				ParameterRefReplacer replacer = ParameterRefTools.getReplacer(value, null);
				while (replacer.findNext())
					refs.add(replacer.getParameterRef());
			}
		}
		this.keyColumnParamRefs = Collections.unmodifiableList(new ArrayList<>(refs));
	}

	/** @return the SQL text with the placeholder {@value #CONDITIONS_PLACEHOLDER} for each condition */
	String getSql()
	{
		return sql;
	}

	/** @return the conditions in the order of their placeholders */
	List<Condition> getConditions()
	{
		return conditions;
	}

	/**
	 * @return the distinct parameter references in the values of the key columns, in the order of their first
	 *         occurrence; the polling statement has to select their columns first, in this order
	 */
	List<ParameterRef> getAllKeyColumnParamRefs()
	{
		return keyColumnParamRefs;
	}
}
