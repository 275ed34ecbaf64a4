package de.bellero.adept2.core.processmanager.storage.sqlstorage.atomic;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * A class that provides some useful SQL statements for simple atomic modifications.
 *
 */
public class SQLHelp {


	/**
	 * Simple generic Methods which are used to generate INSERT, UPDATE and SELECT statements
	 */
	public static class SimpleQueryGenerator {

		/**
		 * Insert a given arbitrary number of fields generically: INSERT INTO table (field1, field2,...) VALUES (?, ?,...)
		 */
		public static String generateInsert(String table, String[] fields) {
			StringBuilder res = new StringBuilder();
			res.append("INSERT INTO ");
			res.append(table);
			res.append(" (");
			// Column names are inserted verbatim, so they must come from code, never from user
			// input.
			for (int i = 0; i < fields.length; i++) {
				if (i > 0) {
					res.append(", ");
				}
				res.append(fields[i]);
			}
			// One "?" per field, so parameters bind in the same order as the fields array.
			res.append(" ) VALUES (");
			for (int i = 0; i < fields.length; i++) {
				if (i > 0) {
					res.append(", ");
				}
				res.append("?");
			}
			res.append(")");
			return res.toString();
		}
		
		/**
		 * Update all given fields regarding to a given condition: UPDATE table SET field1=?, field2=? WHERE whereField1=? AND whereField2=?
		 */
		public static String generateUpdate(String table, String[] fields, String[] WhereFields) {
			StringBuilder res = new StringBuilder();
			res.append("UPDATE ");
			res.append(table);
			res.append(" SET ");
			for (int i = 0; i < fields.length; i++) {
				if (i > 0) {
					res.append(", ");
				}
				res.append(fields[i]);
				res.append("=?");
			}
			// An empty where array yields an UPDATE without WHERE, which changes every row of the
			// table.
			if (WhereFields.length > 0) {
				res.append(" WHERE ");
				for (int i = 0; i < WhereFields.length; i++) {
					if (i > 0) {
						res.append(" AND ");
					}
					res.append(WhereFields[i]);
					res.append("=?");
				}
			}
			return res.toString();
		}

		/**
		 * Selects one or multiple fields, optional with conditions: SELECT field1, field2 FROM table WHERE whereField1=? AND whereField2=?
		 */
		public static void generateSelect(StringBuilder res, String table, String[] fields, String[] whereFields) {
			res.append("SELECT ");
			for (int i = 0; i < fields.length; i++) {
				if (i > 0) {
					res.append(", ");
				}
				res.append(fields[i]);
			}
			res.append(" FROM ");
			res.append(table);
			// A null or empty where array yields an unconditioned SELECT; in that case this
			// overload, unlike generateUpdate and generateDelete, does not fail on null.
			if (null != whereFields && whereFields.length > 0) {
				res.append(" WHERE ");
				for (int i = 0; i < whereFields.length; i++) {
					if (i > 0) {
						res.append(" AND ");
					}
					res.append(whereFields[i]);
					res.append("=?");
				}
			}
		}

		
		/**
		 * SELECT $fields FROM table WHERE $WhereFields[0] = ? AND $WhereFields[1] = ? AND ...
		 */
		public static String generateSelect(String table, String[] fields, String[] WhereFields) {
			StringBuilder res = new StringBuilder(128);
			generateSelect(res, table, fields, WhereFields);
			return res.toString();
		}
		
		/**
		 * SELECT $fields FROM table WHERE $WhereFields[0] = ? AND $WhereFields[1] = ? AND ... AND $customWhere
		 */
		public static String generateSelectWithWhereExtension(String table, String[] fields, String[] WhereFields,
				String customWhere) {
			StringBuilder res = new StringBuilder(128);
			generateSelect(res, table, fields, WhereFields);
			// The custom condition joins with AND after generated conditions or opens the WHERE
			// clause itself; its parameters follow those of the where fields.
			if (customWhere != null) {
				if (WhereFields != null && WhereFields.length > 0) {
					res.append(" AND ");
				} else {
					res.append(" WHERE ");
				}
				res.append(customWhere);
			}
			return res.toString();
		}

		
		/**
		 * SELECT $fields FROM table WHERE $WhereFields[0] = ? AND $WhereFields[1] = ? AND ... ORDER BY $orderBy
		 */
		public static String generateOrderedSelect(String table, String[] fields, String[] WhereFields, String orderBy) {
			StringBuilder res = new StringBuilder();
			generateSelect(res,table, fields, WhereFields);
			// The order clause is appended as is, so an empty string leaves an incomplete ORDER
			// BY.
			res.append(" ORDER BY ");
			res.append(orderBy);
			return res.toString();
		}
		
		/**
		 * SELECT $fields FROM table WHERE $WhereFields[0] = ? AND $WhereFields[1] = ? AND ... ORDER BY $orderBy[0],
		 * $orderBy[1], ...
		 */
		public static String generateOrderedSelect(String table, String[] fields, String[] WhereFields, String[] orderBy) {
			StringBuilder res = new StringBuilder(128);
			generateSelect(res, table, fields, WhereFields);
			if (orderBy.length > 0) {
				res.append(" ORDER BY ");
				for (String orderAttr : orderBy) {
					res.append(orderAttr);
					res.append(", ");
				}
				// Removes the trailing ", " after the last order attribute, e.g. "a, b, " becomes
				// "a, b".
				res.delete(res.length() - 2, res.length());
			}
			return res.toString();
		}
		
		/**
		 * SELECT $fields FROM table WHERE $WhereFields[0] = ? AND $WhereFields[1] = ? AND ... AND $customWhere ORDER BY $orderBy[0],
		 * $orderBy[1], ...
		 */
		public static String generateOrderedSelectWithWhereExtension(String table, String[] fields, String[] WhereFields,
				String customWhere, String[] orderBy) {
			StringBuilder res = new StringBuilder(128);
			generateSelect(res, table, fields, WhereFields);
			if (customWhere != null) {
				if (WhereFields != null && WhereFields.length > 0) {
					res.append(" AND ");
				} else {
					res.append(" WHERE ");
				}
				res.append(customWhere);
			}
			// An empty order array adds no ORDER BY; a null array fails here.
			if (orderBy.length > 0) {
				res.append(" ORDER BY ");
				for (String orderAttr : orderBy) {
					res.append(orderAttr);
					res.append(", ");
				}
				res.delete(res.length() - 2, res.length());
			}
			return res.toString();
		}

		public static String generateDelete(String table, String[] WhereFields) {
			StringBuilder res = new StringBuilder();
			res.append("DELETE FROM ");
			res.append(table);
			// An empty where array yields a DELETE without WHERE, removing every row of the table.
			if (WhereFields.length > 0) {
				res.append(" WHERE ");
				for (int i = 0; i < WhereFields.length; i++) {
					if (i > 0) {
						res.append(" AND ");
					}
					res.append(WhereFields[i]);
					res.append("=?");
				}
			}
			return res.toString();
		}
		
		
	}


	/**
	 * A collection of sql types and parameters which can be used to feed an sql query with parameters
	 *
	 */
	public static class ParameterList {
		private List<Integer> types;
		private List<Object> values;
		
		ParameterList(int[] types, Object[] values) {
			// Types and values are paired by index, so they must be the same length.
			if (types.length != values.length) {
				throw new IllegalArgumentException("Length of types and values must be equal!");
			}
			this.types = new ArrayList<>();
			this.values = new ArrayList<>();
			for (int i = 0; i < types.length; i++) {
				this.types.add(types[i]);
				this.values.add(values[i]);
			}
		}

		void insertParameters(PreparedStatement stmt) throws SQLException {
			for (int i = 0; i < types.size(); i++) {
				// Boolean values are bound with setBoolean rather than setObject with a type; the
				// value must be a Boolean, otherwise the cast fails, and a null value fails on
				// unboxing.
				if (types.get(i) == Types.BOOLEAN) {
					// JDBC parameter indexes start at 1, so list index i binds to placeholder i+1.
					stmt.setBoolean(i+1, (Boolean)values.get(i));
				} else {
					stmt.setObject(i+1, values.get(i), types.get(i));
				}
			}
		}
	}

}
