package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.validation.Schema;

import org.w3c.dom.Document;

/**
 * Helpers for SQL: reading strings of result sets, conditions on UUIDs split into high and low
 * columns, XML columns, and running SQL scripts.
 * <p>
 * The SQL scripts (e.g. the create scripts of the services) contain statements separated by
 * <code>;</code> and comments (<code>--</code> up to the end of the line and
 * <code>/* ... *&#47;</code>). Two markers make them independent of the database:
 * <ul>
 * <li><code>{type NAME}</code>, <code>{type NAME(SIZE)}</code> or
 * <code>{type NAME(SIZE,SCALE)}</code> is replaced by the column type of the database for the JDBC
 * type <code>NAME</code> (see {@link java.sql.Types}), e.g. <code>{type BIGINT}</code> or
 * <code>{type VARCHAR(254)}</code>;</li>
 * <li>a statement <code>{createSeq "NAME" start=START}</code> (optionally with
 * <code>increment=INCREMENT</code>) creates a sequence by
 * {@link ExtendedConnection#createSequence(String, long, long)}.</li>
 * </ul>
 */
public final class SQLTools {

	/** The logger. */
	private static final Logger logger = LoggerTools.getLogger(SQLTools.class);

	/** The marker of a column type. */
	private static final Pattern TYPE_MARKER = Pattern
			.compile("\\{type\\s+([A-Za-z_]+)\\s*(?:\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\))?\\s*\\}");

	/** The statement creating a sequence. */
	private static final Pattern CREATE_SEQ_MARKER = Pattern.compile(
			"\\{createSeq\\s+\"?([^\"\\s}]+)\"?((?:\\s+(?:start|increment)\\s*=\\s*-?\\d+)*)\\s*\\}", Pattern.CASE_INSENSITIVE);

	/** An option of the statement creating a sequence. */
	private static final Pattern CREATE_SEQ_OPTION = Pattern.compile("(start|increment)\\s*=\\s*(-?\\d+)",
			Pattern.CASE_INSENSITIVE);

	private SQLTools() {
		// static helpers only
	}

	// ---------------------------------------------------------------- strings

	/**
	 * Reads a string column. Some databases store empty strings as <code>NULL</code>, so
	 * <code>NULL</code> is read as empty string. {@link ResultSet#wasNull()} still tells whether the
	 * column was <code>NULL</code>.
	 * 
	 * @param rs
	 *            The result set.
	 * @param columnIndex
	 *            The index of the column (from 1).
	 * @return The value, an empty string for <code>NULL</code>.
	 * @throws SQLException
	 *             If the column cannot be read.
	 */
	public static String getString(ResultSet rs, int columnIndex) throws SQLException {
		return getString(rs, columnIndex, "");
	}

	/**
	 * Reads a string column.
	 * 
	 * @param rs
	 *            The result set.
	 * @param columnIndex
	 *            The index of the column (from 1).
	 * @param nullValue
	 *            The value returned for <code>NULL</code>.
	 * @return The value or <code>nullValue</code>.
	 * @throws SQLException
	 *             If the column cannot be read.
	 */
	public static String getString(ResultSet rs, int columnIndex, String nullValue) throws SQLException {
		String ret = rs.getString(columnIndex);
		// wasNull refers to the column read last, so it has to follow getString directly.
		return rs.wasNull() ? nullValue : ret;
	}

	/**
	 * Reads a string column, see {@link #getString(ResultSet, int)}.
	 * 
	 * @param rs
	 *            The result set.
	 * @param columnName
	 *            The name of the column.
	 * @return The value, an empty string for <code>NULL</code>.
	 * @throws SQLException
	 *             If the column cannot be read.
	 */
	public static String getString(ResultSet rs, String columnName) throws SQLException {
		return getString(rs, columnName, "");
	}

	/**
	 * Reads a string column.
	 * 
	 * @param rs
	 *            The result set.
	 * @param columnName
	 *            The name of the column.
	 * @param nullValue
	 *            The value returned for <code>NULL</code>.
	 * @return The value or <code>nullValue</code>.
	 * @throws SQLException
	 *             If the column cannot be read.
	 */
	public static String getString(ResultSet rs, String columnName, String nullValue) throws SQLException {
		String ret = rs.getString(columnName);
		return rs.wasNull() ? nullValue : ret;
	}

	// ---------------------------------------------------------------- conditions

	/**
	 * Fills the <code>%s</code> of a statement with a condition on a column: <code>column = ?</code>
	 * for a value, <code>column IS NULL</code> for <code>null</code>. Only the values not
	 * <code>null</code> are to be bound then.
	 * 
	 * @param sql
	 *            The statement with one <code>%s</code>.
	 * @param column
	 *            The column.
	 * @param value
	 *            The value, may be <code>null</code>.
	 * @return The statement.
	 */
	public static String getPreparedRespNulls(String sql, String column, Object value) {
		return getPreparedRespNulls(sql, new String[] { column }, new Object[] { value });
	}

	/**
	 * Fills the <code>%s</code> of a statement one after the other with conditions on the columns,
	 * see {@link #getPreparedRespNulls(String, String, Object)}.
	 * 
	 * @param sql
	 *            The statement with one <code>%s</code> per column.
	 * @param columns
	 *            The columns.
	 * @param values
	 *            The values, may contain <code>null</code>.
	 * @return The statement.
	 */
	public static String getPreparedRespNulls(String sql, String[] columns, Object[] values) {
		ArgChecks.notNull(sql, "sql");
		ArgChecks.notNull(columns, "columns");
		// values must be exactly as long as columns, one value per column.
		ArgChecks.length(values, columns.length, "values");

		Object[] conditions = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			// column = NULL never matches in SQL, hence IS NULL; the caller binds only the values
			// not null, in column order, so their number equals the number of ?.
			conditions[i] = (null == values[i]) ? columns[i] + " IS NULL" : columns[i] + " = ?";
		}
		return String.format(sql, conditions);
	}

	/**
	 * Prepares a statement for a part of the given UUIDs: its <code>%s</code> is filled with
	 * <code>(high = ? AND low = ?) OR ...</code> for as many UUIDs as the limits of the connection
	 * allow (number of parameters and length of the statement), and the UUIDs are bound.
	 * 
	 * @param con
	 *            The connection.
	 * @param statement
	 *            The statement with one <code>%s</code> (or <code>%1$s</code>).
	 * @param highColumnName
	 *            The column of the most significant bits.
	 * @param lowColumnName
	 *            The column of the least significant bits.
	 * @param ids
	 *            The UUIDs.
	 * @param startIndex
	 *            The index of the first UUID of this part.
	 * @param endIndex
	 *            The index after the last UUID to take.
	 * @return The statement and the index of the first UUID not taken.
	 * @throws SQLException
	 *             If the statement cannot be prepared.
	 */
	public static Pair<PreparedStatement, Integer> prepareIdInStatement(ExtendedConnection con, String statement,
			String highColumnName, String lowColumnName, UUID[] ids, int startIndex, int endIndex) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notNull(statement, "statement");
		ArgChecks.notNull(ids, "ids");
		checkRange(startIndex, endIndex, ids.length);

		String cond = String.format("(%s = ? AND %s = ?)", highColumnName, lowColumnName);
		// Each UUID takes two parameters, e.g. a limit of 2100 parameters allows 1050 UUIDs; the
		// lower bound 1 keeps at least one UUID per statement when the reported limit is below 2.
		int maxIds = Math.max(1, con.getMaxParameterCount() / 2);
		int maxLength = con.getMaxStatementLength();

		int count = 0;
		StringBuilder conditions = new StringBuilder();
		while (startIndex + count < endIndex && count < maxIds) {
			// 4 is the length of " OR "; the 2 characters of %s in statement.length() are counted
			// as well, so the estimate is slightly above the real length.
			int length = statement.length() + conditions.length() + cond.length() + 4;
			// The first UUID is always taken, even if it alone exceeds the limit, so every call
			// moves on; a limit of 0 or less means no limit.
			if (count > 0 && maxLength > 0 && length > maxLength) {
				break;
			}
			if (count > 0) {
				conditions.append(" OR ");
			}
			conditions.append(cond);
			count++;
		}

		PreparedStatement stmt = con.prepareStatement(String.format(statement, conditions.toString()));
		// On success the caller owns the returned statement and has to close it; only a failure
		// while binding closes it here.
		boolean successful = false;
		try {
			int param = 0;
			for (int i = startIndex; i < startIndex + count; i++) {
				// Parameters are bound in the order the conditions were appended, high then low of
				// each UUID, starting at 1.
				stmt.setLong(++param, ids[i].getMostSignificantBits());
				stmt.setLong(++param, ids[i].getLeastSignificantBits());
			}
			successful = true;
		} finally {
			if (!successful) {
				JDBCTools.closeQuietly(stmt);
			}
		}
		// The second value is the startIndex for the next call; calls are repeated until it
		// reaches endIndex.
		return new Pair<PreparedStatement, Integer>(stmt, Integer.valueOf(startIndex + count));
	}

	/**
	 * Fills the <code>%s</code> of a statement with <code>(high = VALUE AND low = VALUE) OR ...</code>
	 * for as many of the given UUIDs as fit into the maximum length.
	 * 
	 * @param statement
	 *            The statement with one <code>%s</code> (or <code>%1$s</code>).
	 * @param highColumnName
	 *            The column of the most significant bits.
	 * @param lowColumnName
	 *            The column of the least significant bits.
	 * @param ids
	 *            The UUIDs.
	 * @param startIndex
	 *            The index of the first UUID of this part.
	 * @param endIndex
	 *            The index after the last UUID to take.
	 * @param maxStatementLength
	 *            The maximum length of the statement, 0 or less for no limit; at least one UUID is
	 *            taken.
	 * @return The statement and the index of the first UUID not taken.
	 */
	public static Pair<String, Integer> prepareIdInStatementString(String statement, String highColumnName,
			String lowColumnName, UUID[] ids, int startIndex, int endIndex, int maxStatementLength) {
		ArgChecks.notNull(statement, "statement");
		ArgChecks.notNull(ids, "ids");
		checkRange(startIndex, endIndex, ids.length);

		int index = startIndex;
		StringBuilder conditions = new StringBuilder();
		while (index < endIndex) {
			// The bits are written as signed decimals, so a UUID with the top bit set gives a
			// negative value; each condition is built before the length check because its length
			// depends on the values.
			String cond = String.format("(%s = %d AND %s = %d)", highColumnName, ids[index].getMostSignificantBits(),
					lowColumnName, ids[index].getLeastSignificantBits());
			int length = statement.length() + conditions.length() + cond.length() + 4;
			if (index > startIndex && maxStatementLength > 0 && length > maxStatementLength) {
				break;
			}
			if (index > startIndex) {
				conditions.append(" OR ");
			}
			conditions.append(cond);
			index++;
		}
		return new Pair<String, Integer>(String.format(statement, conditions.toString()), Integer.valueOf(index));
	}

	private static void checkRange(int startIndex, int endIndex, int length) {
		// An empty range is rejected too, so every call takes at least one UUID.
		if (startIndex < 0 || endIndex > length || startIndex >= endIndex) {
			String msg = "The range from %d to %d of %d IDs is empty or invalid.";
			throw new IllegalArgumentException(String.format(msg, startIndex, endIndex, length));
		}
	}

	// ---------------------------------------------------------------- XML

	/**
	 * Reads an XML document from a column of the next row of a result set. Databases supporting the
	 * type <code>SQLXML</code> are read through it, the others as text.
	 * 
	 * @param schema
	 *            The schema the document is validated against, may be <code>null</code>.
	 * @param con
	 *            The connection of the result set.
	 * @param rs
	 *            The result set; its cursor is moved to the next row.
	 * @param columnIndex
	 *            The index of the column (from 1).
	 * @return The document, <code>null</code> if there is no next row or the column is
	 *         <code>NULL</code>.
	 * @throws SQLException
	 *             If the column cannot be read.
	 * @throws XMLFormatException
	 *             If the content is no (valid) XML document.
	 * @throws IOException
	 *             If the content cannot be read.
	 */
	public static Document loadXmlFromDb(Schema schema, ExtendedConnection con, ResultSet rs, int columnIndex)
			throws SQLException, XMLFormatException, IOException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notNull(rs, "rs");

		// The cursor moves here; calling this again reads the following row.
		if (!rs.next()) {
			return null;
		}

		String xml;
		if (con.supportsSqlXml()) {
			SQLXML sqlXml = rs.getSQLXML(columnIndex);
			if (sqlXml == null) {
				return null;
			}
			try {
				xml = sqlXml.getString();
			} finally {
				// The value is freed even when reading it fails.
				sqlXml.free();
			}
		} else {
			xml = rs.getString(columnIndex);
		}

		// Empty text counts like NULL, as some databases store an empty string as NULL.
		if (xml == null || xml.isEmpty()) {
			return null;
		}
		return XMLHelperTools.getDocumentFromString(xml, schema);
	}

	/**
	 * Sets an XML document to a column of the current row (or the insert row) of an updatable
	 * result set; the row has still to be updated or inserted by the caller.
	 * 
	 * @param doc
	 *            The document.
	 * @param con
	 *            The connection of the result set.
	 * @param rs
	 *            The updatable result set.
	 * @param columnIndex
	 *            The index of the column (from 1).
	 * @return The resources of the value, to be closed after the row has been updated or inserted.
	 * @throws SQLException
	 *             If the column cannot be set.
	 * @throws IOException
	 *             If the document cannot be serialised.
	 */
	public static Closeable updateXmlInDb(Document doc, ExtendedConnection con, ResultSet rs, int columnIndex)
			throws SQLException, IOException {
		ArgChecks.notNull(doc, "doc");
		ArgChecks.notNull(con, "con");
		ArgChecks.notNull(rs, "rs");

		String xml = XMLHelperTools.getXMLStringForDocument(doc);
		if (con.supportsSqlXml()) {
			// The value is not freed here: it has to stay valid until the caller updates or
			// inserts the row, and the returned Closeable frees it afterwards.
			SQLXML sqlXml = con.createSQLXML();
			sqlXml.setString(xml);
			rs.updateSQLXML(columnIndex, sqlXml);
			return new SQLXMLCloseable(sqlXml);
		}
		rs.updateString(columnIndex, xml);
		// A Closeable without value does nothing on close, so callers close the result in both
		// cases alike.
		return new SQLXMLCloseable(null);
	}

	/**
	 * Sets an XML document to a parameter of a prepared statement and executes it (e.g. an insert or
	 * update of the document).
	 * 
	 * @param doc
	 *            The document.
	 * @param con
	 *            The connection of the statement.
	 * @param stmt
	 *            The prepared statement; its other parameters have to be set already.
	 * @param parameterIndex
	 *            The index of the parameter (from 1).
	 * @return The resources of the value; they are already released, closing has no effect.
	 * @throws SQLException
	 *             If the parameter cannot be set or the statement fails.
	 * @throws IOException
	 *             If the document cannot be serialised.
	 */
	public static Closeable updateXmlInDb(Document doc, ExtendedConnection con, PreparedStatement stmt, int parameterIndex)
			throws SQLException, IOException {
		ArgChecks.notNull(doc, "doc");
		ArgChecks.notNull(con, "con");
		ArgChecks.notNull(stmt, "stmt");

		String xml = XMLHelperTools.getXMLStringForDocument(doc);
		SQLXMLCloseable ret;
		if (con.supportsSqlXml()) {
			SQLXML sqlXml = con.createSQLXML();
			ret = new SQLXMLCloseable(sqlXml);
			try {
				sqlXml.setString(xml);
				stmt.setSQLXML(parameterIndex, sqlXml);
				stmt.executeUpdate();
			} finally {
				// The value is freed right after the execution, even if setting or executing
				// fails, so the returned Closeable is already empty.
				ret.close();
			}
		} else {
			stmt.setString(parameterIndex, xml);
			stmt.executeUpdate();
			ret = new SQLXMLCloseable(null);
		}
		return ret;
	}

	/**
	 * Frees an {@link SQLXML} value when closed.
	 */
	private static final class SQLXMLCloseable implements Closeable {

		/** The value, <code>null</code> once freed. */
		private SQLXML sqlXml;

		SQLXMLCloseable(SQLXML sqlXml) {
			this.sqlXml = sqlXml;
		}

		@Override
		public void close() throws IOException {
			if (this.sqlXml != null) {
				try {
					this.sqlXml.free();
				} catch (SQLException ex) {
					throw new IOException("Freeing the XML value failed.", ex);
				} finally {
					// Cleared in finally, so a second close does nothing even when freeing failed.
					this.sqlXml = null;
				}
			}
		}
	}

	// ---------------------------------------------------------------- scripts

	/**
	 * Runs an SQL script, see the class description for its format.
	 * 
	 * @param con
	 *            The connection.
	 * @param script
	 *            The script (UTF-8); it is closed afterwards.
	 * @throws SQLException
	 *             If a statement fails.
	 * @throws IOException
	 *             If the script cannot be read.
	 */
	public static void runSQLScript(ExtendedConnection con, InputStream script) throws SQLException, IOException {
		runSQLScript(con, script, false);
	}

	/**
	 * Runs an SQL script, see the class description for its format.
	 * 
	 * @param con
	 *            The connection.
	 * @param script
	 *            The script (UTF-8); it is closed afterwards.
	 * @param batch
	 *            Whether the statements are executed as batch (except the creation of sequences).
	 * @throws SQLException
	 *             If a statement fails.
	 * @throws IOException
	 *             If the script cannot be read.
	 */
	public static void runSQLScript(ExtendedConnection con, InputStream script, boolean batch) throws SQLException, IOException {
		ArgChecks.notNull(con, "con");
		// A missing script, e.g. a resource not found, is reported as IOException rather than as
		// an invalid argument.
		if (script == null) {
			throw new IOException("The SQL script cannot be found.");
		}

		String sql;
		try {
			sql = StringTools.fromStream(script, StandardCharsets.UTF_8);
		} finally {
			// The stream is closed even when reading fails.
			script.close();
		}

		List<String> statements = new ArrayList<>();
		parseSQLStringToStatements(sql, statements);
		// Errors are never ignored when running a script.
		executeSQLStatements(con, statements, false, batch);
	}

	/**
	 * Splits SQL text into its statements: at each <code>;</code> outside of string literals and
	 * quoted identifiers; comments are removed and empty statements skipped. The markers are kept
	 * (they are replaced when the statements are executed).
	 * 
	 * @param sql
	 *            The SQL text.
	 * @param statements
	 *            The list the statements are appended to.
	 */
	public static void parseSQLStringToStatements(String sql, List<String> statements) {
		ArgChecks.notNull(sql, "sql");
		ArgChecks.notNull(statements, "statements");

		StringBuilder current = new StringBuilder();
		int length = sql.length();
		int i = 0;
		while (i < length) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '"') {
				// literal or quoted identifier up to the closing quote; doubled quotes are escapes
				int end = i + 1;
				while (end < length) {
					if (sql.charAt(end) == c) {
						// A doubled quote, as in 'it''s', is an escaped quote, so both characters
						// are skipped and the literal goes on.
						if (end + 1 < length && sql.charAt(end + 1) == c) {
							end += 2;
							continue;
						}
						break;
					}
					end++;
				}
				// An unterminated literal leaves end equal to the length, so clamping keeps the
				// rest of the text in the current statement; after a stray quote no later
				// semicolon splits.
				end = Math.min(end, length - 1);
				current.append(sql, i, end + 1);
				i = end + 1;
			} else if (c == '-' && i + 1 < length && sql.charAt(i + 1) == '-') {
				// comment up to the end of the line
				int end = sql.indexOf('\n', i);
				// The newline itself is not consumed; it is appended next and still separates the
				// tokens around the comment.
				i = (end < 0) ? length : end;
				current.append(' ');
			} else if (c == '/' && i + 1 < length && sql.charAt(i + 1) == '*') {
				int end = sql.indexOf("*/", i + 2);
				// An unclosed block comment removes the rest of the text.
				i = (end < 0) ? length : end + 2;
				current.append(' ');
			} else if (c == ';') {
				addStatement(current, statements);
				i++;
			} else {
				current.append(c);
				i++;
			}
		}
		// The last statement needs no closing semicolon.
		addStatement(current, statements);
	}

	private static void addStatement(StringBuilder current, List<String> statements) {
		String statement = current.toString().trim();
		// Text holding only blanks or comments, e.g. between ";;", yields no statement.
		if (!statement.isEmpty()) {
			statements.add(statement);
		}
		current.setLength(0);
	}

	/**
	 * Executes statements one after the other, stopping at the first failing one.
	 * 
	 * @param con
	 *            The connection.
	 * @param statements
	 *            The statements; markers are replaced (see the class description).
	 * @param ignoreErrors
	 *            Whether failing statements are logged and skipped instead of stopping.
	 * @throws SQLException
	 *             If a statement fails.
	 */
	public static void executeSQLStatements(ExtendedConnection con, List<String> statements, boolean ignoreErrors)
			throws SQLException {
		executeSQLStatements(con, statements, ignoreErrors, false);
	}

	/**
	 * Executes statements.
	 * 
	 * @param con
	 *            The connection.
	 * @param statements
	 *            The statements; markers are replaced (see the class description).
	 * @param ignoreErrors
	 *            Whether failing statements are logged and skipped instead of stopping (not for
	 *            batches).
	 * @param batch
	 *            Whether the statements are executed as batch; a sequence is created after the
	 *            statements before it have been executed.
	 * @throws SQLException
	 *             If a statement fails.
	 */
	public static void executeSQLStatements(ExtendedConnection con, List<String> statements, boolean ignoreErrors,
			boolean batch) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notNull(statements, "statements");

		Statement stmt = null;
		try {
			stmt = con.createStatement();
			int batched = 0;
			for (String statement : statements) {
				// matches() needs the whole statement to be the marker, so surrounding blanks are
				// trimmed first; a marker inside a longer statement is not treated as a sequence
				// and is executed as it stands.
				Matcher seq = CREATE_SEQ_MARKER.matcher(statement.trim());
				if (seq.matches()) {
					// Pending batched statements run first, so a sequence is created only after
					// everything before it in the script and the script's order is kept.
					if (batched > 0) {
						stmt.executeBatch();
						batched = 0;
					}
					// Sequences are never batched; the connection creates each one by its own
					// call.
					createSequence(con, seq, ignoreErrors);
					continue;
				}

				String sql = replaceTypeMarkers(con, statement);
				if (batch) {
					stmt.addBatch(sql);
					batched++;
				} else {
					try {
						stmt.execute(sql);
					} catch (SQLException ex) {
						if (!ignoreErrors) {
							throw ex;
						}
						// Only reached without batch; a failing batch always throws, whatever
						// ignoreErrors says.
						logger.log(Level.WARNING, String.format("The statement '%s' failed. Ignoring it.", sql), ex);
					}
				}
			}
			if (batched > 0) {
				stmt.executeBatch();
			}
			stmt = JDBCTools.close(stmt);
		} finally {
			JDBCTools.closeQuietly(stmt);
		}
	}

	/**
	 * Creates the sequence of a <code>{createSeq ...}</code> statement.
	 */
	private static void createSequence(ExtendedConnection con, Matcher seq, boolean ignoreErrors) throws SQLException {
		String name = seq.group(1);
		// Without options the sequence starts at 1 and counts up by 1.
		long start = 1;
		long increment = 1;
		Matcher option = CREATE_SEQ_OPTION.matcher(seq.group(2));
		while (option.find()) {
			// The option pattern allows only start and increment, so every other match is an
			// increment; a repeated option keeps its last value. A number beyond the range of long
			// throws NumberFormatException.
			if ("start".equalsIgnoreCase(option.group(1))) {
				start = Long.parseLong(option.group(2));
			} else {
				increment = Long.parseLong(option.group(2));
			}
		}
		try {
			con.createSequence(name, start, increment);
		} catch (SQLException ex) {
			if (!ignoreErrors) {
				throw ex;
			}
			logger.log(Level.WARNING, String.format("Creating the sequence '%s' failed. Ignoring it.", name), ex);
		}
	}

	/**
	 * Replaces the <code>{type ...}</code> markers of a statement by the column types of the
	 * database.
	 * 
	 * @param con
	 *            The connection.
	 * @param statement
	 *            The statement.
	 * @return The statement without markers.
	 * @throws SQLException
	 *             If a marker names an unknown or unsupported type.
	 */
	private static String replaceTypeMarkers(ExtendedConnection con, String statement) throws SQLException {
		Matcher type = TYPE_MARKER.matcher(statement);
		StringBuffer ret = new StringBuffer();
		while (type.find()) {
			// Locale.ENGLISH keeps the upper-casing independent of the default locale, where e.g.
			// a Turkish locale would not map i to I.
			int typeCode = MetaDataTools.stringToTypeCode(type.group(1).toUpperCase(Locale.ENGLISH));
			// Integer.MIN_VALUE is the result taken for a name that is no JDBC type.
			if (typeCode == Integer.MIN_VALUE) {
				throw new SQLException(String.format("The type of '%s' is unknown.", type.group()));
			}
			// A missing size or scale is passed as -1: {type VARCHAR(254)} gives size 254 and
			// scale -1, {type BIGINT} gives -1 and -1.
			int size = (type.group(2) == null) ? -1 : Integer.parseInt(type.group(2));
			int scale = (type.group(3) == null) ? -1 : Integer.parseInt(type.group(3));
			String dbType = con.getCorrespondingDBType(typeCode, size, scale);
			if (dbType == null) {
				throw new SQLException(String.format("The type of '%s' is not supported by %s.", type.group(),
						con.getDatabaseName()));
			}
			// quoteReplacement keeps a $ or \ in the database type from being read as a group
			// reference.
			type.appendReplacement(ret, Matcher.quoteReplacement(dbType));
		}
		type.appendTail(ret);
		return ret.toString();
	}
}
