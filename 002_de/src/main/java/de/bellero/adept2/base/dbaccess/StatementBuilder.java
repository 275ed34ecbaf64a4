package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.Table;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the DDL statements for the keys, constraints, indexes and tables described by the classes
 * of the package {@link de.bellero.adept2.base.dbaccess.model}. Identifiers are written as given or,
 * if they are to be quoted, in the case the database stores identifiers in (so a quoted identifier
 * denotes the same object as the unquoted one) within the quote string of the database.
 */
public final class StatementBuilder {

	private StatementBuilder() {
		// static helpers only
	}

	/**
	 * Formats an identifier.
	 * 
	 * @param metaData
	 *            The meta data of the database.
	 * @param identifier
	 *            The identifier.
	 * @param quoteIdentifiers
	 *            Whether the identifier is quoted.
	 * @return The identifier for a statement.
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	public static String formatIdentifier(DatabaseMetaData metaData, String identifier, boolean quoteIdentifiers)
			throws SQLException {
		ArgChecks.notNull(identifier, "identifier");
		if (!quoteIdentifiers) {
			return identifier;
		}
		String quote = metaData.getIdentifierQuoteString();
		// JDBC returns a space as quote string when the database does not support quoting, hence
		// the trim and the check.
		if (quote == null || quote.trim().isEmpty()) {
			// the database does not support quoting
			return identifier;
		}
		quote = quote.trim();
		// Only quoted names get the case adjusted, so the quoted name denotes the same object as
		// the unquoted one.
		return quote + MetaDataTools.adjustIdentifierCase(metaData, identifier) + quote;
	}

	/**
	 * Formats identifiers as comma separated list.
	 * 
	 * @param metaData
	 *            The meta data of the database.
	 * @param quoteIdentifiers
	 *            Whether the identifiers are quoted.
	 * @param identifiers
	 *            The identifiers.
	 * @return The list.
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	public static String toList(DatabaseMetaData metaData, boolean quoteIdentifiers, String... identifiers)
			throws SQLException {
		StringBuilder sb = new StringBuilder();
		// No identifiers give an empty string.
		for (int i = 0; i < identifiers.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(formatIdentifier(metaData, identifiers[i], quoteIdentifiers));
		}
		return sb.toString();
	}

	/**
	 * @param rule
	 *            An update or delete rule of a foreign key
	 *            ({@link DatabaseMetaData}<code>.importedKey*</code>).
	 * @return The keyword of the rule.
	 */
	public static String getUpdateOrDeleteRuleKeyword(int rule) {
		String ret;
		switch (rule) {
		case DatabaseMetaData.importedKeyCascade:
			ret = "CASCADE";
			break;
		case DatabaseMetaData.importedKeySetNull:
			ret = "SET NULL";
			break;
		case DatabaseMetaData.importedKeySetDefault:
			ret = "SET DEFAULT";
			break;
		case DatabaseMetaData.importedKeyRestrict:
			ret = "RESTRICT";
			break;
		case DatabaseMetaData.importedKeyNoAction:
			ret = "NO ACTION";
			break;
		// RULE_NOT_SET and any other value not listed throw, so callers have to leave the clause
		// out themselves.
		default:
			throw new IllegalArgumentException(String.format("The rule %d of a foreign key is unknown.", rule));
		}
		return ret;
	}

	/**
	 * @return <code>ALTER TABLE t ADD CONSTRAINT name PRIMARY KEY (columns)</code>
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	public static String addPrimaryKey(DatabaseMetaData metaData, boolean quoteIdentifiers, PrimaryKey pk) throws SQLException {
		ArgChecks.notNull(pk, "pk");
		StringBuilder sb = new StringBuilder("ALTER TABLE ");
		sb.append(formatIdentifier(metaData, pk.getTable(), quoteIdentifiers));
		sb.append(" ADD ");
		sb.append(getPrimaryKeyDefinition(metaData, quoteIdentifiers, pk));
		return sb.toString();
	}

	/**
	 * @return <code>ALTER TABLE t DROP CONSTRAINT name</code> or, if the key has no name,
	 *         <code>ALTER TABLE t DROP PRIMARY KEY</code>
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	public static String dropPrimaryKey(DatabaseMetaData metaData, boolean quoteIdentifiers, PrimaryKey pk)
			throws SQLException {
		ArgChecks.notNull(pk, "pk");
		StringBuilder sb = new StringBuilder("ALTER TABLE ");
		sb.append(formatIdentifier(metaData, pk.getTable(), quoteIdentifiers));
		// A key without name cannot be dropped as a named constraint, so DROP PRIMARY KEY is used
		// instead.
		if (pk.getName() != null) {
			sb.append(" DROP CONSTRAINT ").append(formatIdentifier(metaData, pk.getName(), quoteIdentifiers));
		} else {
			sb.append(" DROP PRIMARY KEY");
		}
		return sb.toString();
	}

	/**
	 * @return <code>ALTER TABLE t ADD CONSTRAINT name UNIQUE (columns)</code>
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	public static String addUniqueConstraint(DatabaseMetaData metaData, boolean quoteIdentifiers, UniqueConstraint uc)
			throws SQLException {
		ArgChecks.notNull(uc, "uc");
		StringBuilder sb = new StringBuilder("ALTER TABLE ");
		sb.append(formatIdentifier(metaData, uc.getTable(), quoteIdentifiers));
		sb.append(" ADD ");
		sb.append(getUniqueConstraintDefinition(metaData, quoteIdentifiers, uc));
		return sb.toString();
	}

	/**
	 * @return <code>ALTER TABLE t DROP CONSTRAINT name</code>
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	public static String dropConstraint(DatabaseMetaData metaData, boolean quoteIdentifiers, UniqueConstraint uc)
			throws SQLException {
		ArgChecks.notNull(uc, "uc");
		// Unlike the primary key, a unique constraint has no unnamed drop form here, so the name
		// is required.
		ArgChecks.notNull(uc.getName(), "uc.name");
		StringBuilder sb = new StringBuilder("ALTER TABLE ");
		sb.append(formatIdentifier(metaData, uc.getTable(), quoteIdentifiers));
		sb.append(" DROP CONSTRAINT ").append(formatIdentifier(metaData, uc.getName(), quoteIdentifiers));
		return sb.toString();
	}

	/**
	 * Returns the statements adding foreign keys, built by the database specific
	 * {@link ExtendedConnection#getAddForeignKey(ForeignKey, boolean)}.
	 * 
	 * @param con
	 *            The connection.
	 * @param quoteIdentifiers
	 *            Whether identifiers are quoted.
	 * @param fks
	 *            The foreign keys.
	 * @return The statements.
	 * @throws SQLException
	 *             If the meta data cannot be read or a key is not supported.
	 */
	public static Iterable<String> addForeignKeys(ExtendedConnection con, boolean quoteIdentifiers, ForeignKey... fks)
			throws SQLException {
		List<String> ret = new ArrayList<>(fks.length);
		for (ForeignKey fk : fks) {
			// Foreign key syntax is left to the connection of each database; the order of fks is
			// kept.
			ret.add(con.getAddForeignKey(fk, quoteIdentifiers));
		}
		return ret;
	}

	/**
	 * @return <code>ALTER TABLE t DROP CONSTRAINT name</code>
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	public static String dropForeignKey(DatabaseMetaData metaData, boolean quoteIdentifiers, ForeignKey fk)
			throws SQLException {
		ArgChecks.notNull(fk, "fk");
		// The name is required, as a foreign key has no unnamed drop form here.
		ArgChecks.notNull(fk.getName(), "fk.name");
		StringBuilder sb = new StringBuilder("ALTER TABLE ");
		sb.append(formatIdentifier(metaData, fk.getTable(), quoteIdentifiers));
		sb.append(" DROP CONSTRAINT ").append(formatIdentifier(metaData, fk.getName(), quoteIdentifiers));
		return sb.toString();
	}

	/**
	 * @return <code>CREATE [UNIQUE] INDEX name ON t (column [ASC|DESC], ...)</code>
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	public static String createIndex(DatabaseMetaData metaData, boolean quoteIdentifiers, Index index) throws SQLException {
		ArgChecks.notNull(index, "index");
		StringBuilder sb = new StringBuilder("CREATE ");
		if (index.isUnique()) {
			sb.append("UNIQUE ");
		}
		sb.append("INDEX ").append(formatIdentifier(metaData, index.getName(), quoteIdentifiers));
		sb.append(" ON ").append(formatIdentifier(metaData, index.getTable(), quoteIdentifiers)).append(" (");
		boolean first = true;
		for (Pair<String, Boolean> column : index.getColumnsWithOrder()) {
			if (!first) {
				sb.append(", ");
			}
			first = false;
			sb.append(formatIdentifier(metaData, column.getFirst(), quoteIdentifiers));
			// A null order leaves the direction to the database default; true gives ASC, false
			// DESC.
			if (column.getSecond() != null) {
				sb.append(column.getSecond().booleanValue() ? " ASC" : " DESC");
			}
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * @param dbName
	 *            The database; SQL Server, Azure and Cach&eacute; name the table of the index.
	 * @return <code>DROP INDEX name</code> or <code>DROP INDEX name ON t</code>
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	public static String dropIndex(DatabaseName dbName, DatabaseMetaData metaData, boolean quoteIdentifiers, Index index)
			throws SQLException {
		ArgChecks.notNull(index, "index");
		StringBuilder sb = new StringBuilder("DROP INDEX ");
		sb.append(formatIdentifier(metaData, index.getName(), quoteIdentifiers));
		// These three databases need the table in DROP INDEX; the others take the name alone.
		if (DatabaseName.SQL_SERVER == dbName || DatabaseName.AZURE == dbName || DatabaseName.CACHE == dbName) {
			sb.append(" ON ").append(formatIdentifier(metaData, index.getTable(), quoteIdentifiers));
		}
		return sb.toString();
	}

	/**
	 * Returns the statement creating a table with its columns (typed by the database of the
	 * connection), primary key, unique constraints and foreign keys.
	 * 
	 * @param con
	 *            The connection.
	 * @param metaData
	 *            The meta data of the database.
	 * @param table
	 *            The table.
	 * @return <code>CREATE TABLE ...</code>
	 * @throws SQLException
	 *             If the meta data cannot be read or a column type is not supported.
	 */
	public static String createTable(ExtendedConnection con, DatabaseMetaData metaData, Table table) throws SQLException {
		ArgChecks.notNull(con, "con");
		ArgChecks.notNull(table, "table");

		List<String> parts = new ArrayList<>();
		for (Table.Column column : table.getColumns()) {
			// A null type means the database has no column type for this type code, size and
			// scale, e.g. VARCHAR with size 254.
			String type = con.getCorrespondingDBType(column.getType(), column.getSize(), column.getScale());
			if (type == null) {
				String msg = "The type %s of the column '%s' of '%s' is not supported by %s.";
				throw new SQLException(String.format(msg, MetaDataTools.typeCodeToString(column.getType()), column.getName(),
						table.getName(), con.getDatabaseName()));
			}
			// Table and column names are written as given, and the constraint parts below are
			// built without quoting, whatever other statements use.
			parts.add(column.getName() + " " + type + (column.isNotNull() ? " NOT NULL" : ""));
		}
		// Columns come first, then primary key, unique constraints and foreign keys, all separated
		// by ", ".
		if (table.getPrimaryKey() != null) {
			parts.add(getPrimaryKeyDefinition(metaData, false, table.getPrimaryKey()));
		}
		for (UniqueConstraint uc : table.getUniqueConstraints()) {
			parts.add(getUniqueConstraintDefinition(metaData, false, uc));
		}
		for (ForeignKey fk : table.getForeignKeys()) {
			parts.add(getForeignKeyDefinition(metaData, false, fk));
		}

		StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table.getName()).append(" (");
		sb.append(String.join(", ", parts)).append(')');
		return sb.toString();
	}

	/**
	 * @return <code>[CONSTRAINT name] PRIMARY KEY (columns)</code>
	 */
	static String getPrimaryKeyDefinition(DatabaseMetaData metaData, boolean quoteIdentifiers, PrimaryKey pk)
			throws SQLException {
		StringBuilder sb = new StringBuilder();
		// Without name no CONSTRAINT clause is written, and the database names the constraint
		// itself.
		if (pk.getName() != null) {
			sb.append("CONSTRAINT ").append(formatIdentifier(metaData, pk.getName(), quoteIdentifiers)).append(' ');
		}
		sb.append("PRIMARY KEY (").append(toList(metaData, quoteIdentifiers, pk.getColumns())).append(')');
		return sb.toString();
	}

	/**
	 * @return <code>[CONSTRAINT name] UNIQUE (columns)</code>
	 */
	static String getUniqueConstraintDefinition(DatabaseMetaData metaData, boolean quoteIdentifiers, UniqueConstraint uc)
			throws SQLException {
		StringBuilder sb = new StringBuilder();
		if (uc.getName() != null) {
			sb.append("CONSTRAINT ").append(formatIdentifier(metaData, uc.getName(), quoteIdentifiers)).append(' ');
		}
		sb.append("UNIQUE (").append(toList(metaData, quoteIdentifiers, uc.getColumns())).append(')');
		return sb.toString();
	}

	/**
	 * @return <code>[CONSTRAINT name] FOREIGN KEY (columns) REFERENCES t (columns) [ON UPDATE rule] [ON DELETE rule]</code>
	 */
	static String getForeignKeyDefinition(DatabaseMetaData metaData, boolean quoteIdentifiers, ForeignKey fk)
			throws SQLException {
		StringBuilder sb = new StringBuilder();
		if (fk.getName() != null) {
			sb.append("CONSTRAINT ").append(formatIdentifier(metaData, fk.getName(), quoteIdentifiers)).append(' ');
		}
		sb.append("FOREIGN KEY (").append(toList(metaData, quoteIdentifiers, fk.getColumns())).append(") REFERENCES ");
		sb.append(formatIdentifier(metaData, fk.getPkTable(), quoteIdentifiers));
		sb.append(" (").append(toList(metaData, quoteIdentifiers, fk.getPkColumns())).append(')');
		// RULE_NOT_SET leaves the clause out, so the database default applies;
		// getUpdateOrDeleteRuleKeyword throws for any value it does not know.
		if (fk.getUpdateRule() != ForeignKey.RULE_NOT_SET) {
			sb.append(" ON UPDATE ").append(getUpdateOrDeleteRuleKeyword(fk.getUpdateRule()));
		}
		if (fk.getDeleteRule() != ForeignKey.RULE_NOT_SET) {
			sb.append(" ON DELETE ").append(getUpdateOrDeleteRuleKeyword(fk.getDeleteRule()));
		}
		return sb.toString();
	}
}
