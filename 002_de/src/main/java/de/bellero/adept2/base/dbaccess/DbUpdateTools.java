package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.util.ArgChecks;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the statements bringing the keys, constraints and indexes of a table to a given state,
 * e.g. in the updates of the database structure of a service. The current state is read from the
 * meta data; the statements are only built, the caller executes them (see
 * {@link SQLTools#executeSQLStatements(ExtendedConnection, List, boolean)}).
 */
public final class DbUpdateTools {

	private DbUpdateTools() {
		// static helpers only
	}

	/**
	 * Builds the statements changing the keys and unique constraints of the table of a primary key
	 * to the given ones. Each kind given as <code>null</code> is left as it is; an empty collection
	 * removes all keys of its kind. Keys are compared by their names (without regard to case) and
	 * their columns. The statements drop the foreign keys, unique constraints and the primary key to
	 * be removed or changed first and add the new ones afterwards; foreign keys referencing a
	 * changed primary key are dropped and added again.
	 * 
	 * @param con
	 *            The connection.
	 * @param stmts
	 *            The list the statements are appended to, may be <code>null</code>.
	 * @param pk
	 *            The primary key of the table (its table is the table to change); the current one
	 *            is kept if it has the same columns.
	 * @param exportedKeys
	 *            The foreign keys referencing the table, may be <code>null</code>.
	 * @param importedKeys
	 *            The foreign keys of the table, may be <code>null</code>.
	 * @param uniqueConstraints
	 *            The unique constraints of the table by their names, may be <code>null</code>.
	 * @return The list of statements.
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	public static List<String> updateConstraints(ExtendedConnection con, List<String> stmts, PrimaryKey pk,
			Collection<ForeignKey> exportedKeys, Collection<ForeignKey> importedKeys, Map<String, String[]> uniqueConstraints)
			throws SQLException {
		// Only con and pk are checked here; the three collections may be null, and null means that
		// kind of key is left unchanged.
		ArgChecks.notNull(con, "con");
		ArgChecks.notNull(pk, "pk");

		// Statements are appended to the caller's list when one is given, and that same list is
		// returned.
		List<String> ret = (stmts == null) ? new ArrayList<String>() : stmts;

		DatabaseMetaData metaData = con.getMetaData();
		String catalog = con.getCatalog();
		// The table is looked up in the connection's current catalog and schema, so it has to live
		// there.
		String schema = con.getSchema();
		String table = pk.getTable();

		PrimaryKey currentPk = MetaDataTools.readPrimaryKey(metaData, catalog, schema, table);
		// Only the columns decide. A current key with another name but the same columns is kept,
		// and a table without a primary key always gets one added.
		boolean changePk = (currentPk == null) || !currentPk.matchesColumnSet(pk.getColumns());

		// foreign keys referencing the table
		List<ForeignKey> currentExported = Arrays.asList(MetaDataTools.readExportedKeys(metaData, catalog, schema, table));
		List<ForeignKey> dropExported = new ArrayList<>();
		List<ForeignKey> addExported = new ArrayList<>();
		// If an existing primary key is replaced, every referencing foreign key has to be dropped
		// before the key can go. They are added again afterwards from exportedKeys, or as they are
		// now when exportedKeys is null. Otherwise a null exportedKeys leaves them alone.
		if (exportedKeys != null && !(changePk && currentPk != null)) {
			diffForeignKeys(currentExported, exportedKeys, dropExported, addExported);
		} else if (changePk && currentPk != null) {
			// the referencing keys have to give way to the changed primary key
			dropExported.addAll(currentExported);
			addExported.addAll((exportedKeys != null) ? exportedKeys : currentExported);
		}

		// foreign keys of the table
		List<ForeignKey> dropImported = new ArrayList<>();
		List<ForeignKey> addImported = new ArrayList<>();
		if (importedKeys != null) {
			// The current foreign keys of the table are only read when a target is given.
			List<ForeignKey> currentImported = Arrays.asList(MetaDataTools.readForeignKeys(metaData, catalog, schema, table));
			diffForeignKeys(currentImported, importedKeys, dropImported, addImported);
		}

		// unique constraints
		List<UniqueConstraint> dropUcs = new ArrayList<>();
		List<UniqueConstraint> addUcs = new ArrayList<>();
		if (uniqueConstraints != null) {
			UniqueConstraint[] currentUcs = MetaDataTools.readUniqueConstraints(con.getDatabaseName(), metaData, catalog, schema,
					table);
			// A current constraint is dropped if its name is not in the target (ignoring case) or
			// its columns differ. A changed constraint therefore lands in both lists and is
			// dropped, then recreated.
			for (UniqueConstraint current : currentUcs) {
				String[] target = findByName(uniqueConstraints, current.getName());
				if (target == null || !current.matchesColumnSet(target)) {
					dropUcs.add(current);
				}
			}
			for (Map.Entry<String, String[]> entry : uniqueConstraints.entrySet()) {
				UniqueConstraint current = findByName(Arrays.asList(currentUcs), entry.getKey());
				if (current == null || !current.matchesColumnSet(entry.getValue())) {
					addUcs.add(new UniqueConstraint(entry.getKey(), table, entry.getValue()));
				}
			}
		}

		// drop first ...
		for (ForeignKey fk : dropExported) {
			ret.add(StatementBuilder.dropForeignKey(metaData, true, fk));
		}
		for (ForeignKey fk : dropImported) {
			ret.add(StatementBuilder.dropForeignKey(metaData, true, fk));
		}
		for (UniqueConstraint uc : dropUcs) {
			ret.add(StatementBuilder.dropConstraint(metaData, true, uc));
		}
		// When the table has no primary key yet, there is nothing to drop, only the add below.
		if (changePk && currentPk != null) {
			ret.add(StatementBuilder.dropPrimaryKey(metaData, true, currentPk));
		}

		// ... then add
		if (changePk) {
			// The primary key and unique constraints are added before any foreign key, because the
			// re-added referencing keys need the new key to exist.
			ret.add(StatementBuilder.addPrimaryKey(metaData, true, pk));
		}
		for (UniqueConstraint uc : addUcs) {
			ret.add(StatementBuilder.addUniqueConstraint(metaData, true, uc));
		}
		for (String stmt : StatementBuilder.addForeignKeys(con, true, addImported.toArray(new ForeignKey[addImported.size()]))) {
			ret.add(stmt);
		}
		// Exported keys are added last; they reference the primary key added above.
		for (String stmt : StatementBuilder.addForeignKeys(con, true, addExported.toArray(new ForeignKey[addExported.size()]))) {
			ret.add(stmt);
		}
		return ret;
	}

	/**
	 * Builds the statements changing the indexes of a table to the given ones: current indexes not
	 * given (by name and columns) are dropped, given indexes not present are created. The indexes
	 * of the primary key and the unique constraints of the table are left to them.
	 * 
	 * @param dbName
	 *            The database.
	 * @param stmts
	 *            The list the statements are appended to, may be <code>null</code>.
	 * @param metaData
	 *            The meta data of the database.
	 * @param catalog
	 *            The catalog of the table.
	 * @param schema
	 *            The schema of the table.
	 * @param tableName
	 *            The table.
	 * @param indexes
	 *            The indexes the table is to have; their table is set to the table.
	 * @param quoteIdentifiers
	 *            Whether identifiers are quoted.
	 * @return The list of statements.
	 * @throws SQLException
	 *             If the meta data cannot be read.
	 */
	public static List<String> updateIndexes(DatabaseName dbName, List<String> stmts, DatabaseMetaData metaData,
			String catalog, String schema, String tableName, Set<Index> indexes, boolean quoteIdentifiers) throws SQLException {
		ArgChecks.notNull(metaData, "metaData");
		ArgChecks.notNull(tableName, "tableName");
		ArgChecks.notNull(indexes, "indexes");

		List<String> ret = (stmts == null) ? new ArrayList<String>() : stmts;

		Set<Index> current = MetaDataTools.readIndexes(metaData, catalog, schema, tableName);
		PrimaryKey pk = MetaDataTools.readPrimaryKey(metaData, catalog, schema, tableName);
		UniqueConstraint[] ucs = MetaDataTools.readUniqueConstraints(dbName, metaData, catalog, schema, tableName);

		List<Index> target = new ArrayList<>(indexes.size());
		for (Index index : indexes) {
			// This changes the caller's Index objects: their table is overwritten with tableName.
			index.setTable(tableName);
			// Indexes backing the primary key or a unique constraint are left out of both sides.
			// They belong to updateConstraints and are never dropped or created here.
			if (!isConstraintIndex(index, pk, ucs)) {
				target.add(index);
			}
		}

		for (Index index : current) {
			// Drop a current index that has no target with the same name, uniqueness and columns.
			// A changed index is dropped here and recreated below.
			if (!isConstraintIndex(index, pk, ucs) && findIndex(target, index) == null) {
				ret.add(StatementBuilder.dropIndex(dbName, metaData, quoteIdentifiers, index));
			}
		}
		for (Index index : target) {
			if (findIndex(current, index) == null) {
				ret.add(StatementBuilder.createIndex(metaData, quoteIdentifiers, index));
			}
		}
		return ret;
	}

	/**
	 * @return Whether the index is the one of the primary key or of a unique constraint.
	 */
	private static boolean isConstraintIndex(Index index, PrimaryKey pk, UniqueConstraint[] ucs) {
		// An index counts as a constraint index if it has the constraint's name, or if it is
		// unique and covers the same columns under any name. String.valueOf avoids a
		// NullPointerException for an unnamed key. The index name itself must not be null.
		if (pk != null && (index.getName().equalsIgnoreCase(String.valueOf(pk.getName()))
				|| (index.isUnique() && pk.matchesColumnSet(index.getColumns())))) {
			return true;
		}
		for (UniqueConstraint uc : ucs) {
			if (index.getName().equalsIgnoreCase(String.valueOf(uc.getName()))
					|| (index.isUnique() && uc.matchesColumnSet(index.getColumns()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return The index of the collection with the name (without regard to case) and the columns of
	 *         the given one, <code>null</code> if there is none.
	 */
	private static Index findIndex(Collection<Index> indexes, Index index) {
		for (Index candidate : indexes) {
			// Names are compared ignoring case; the uniqueness flag and the columns must match
			// exactly.
			if (candidate.getName().equalsIgnoreCase(index.getName()) && candidate.isUnique() == index.isUnique()
					&& candidate.getColumns().equals(index.getColumns())) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Splits foreign keys into those to drop and those to add.
	 */
	private static void diffForeignKeys(Collection<ForeignKey> current, Collection<ForeignKey> target, List<ForeignKey> drop,
			List<ForeignKey> add) {
		// A key that is only renamed or has other columns is not found, so it is both dropped and
		// added.
		for (ForeignKey fk : current) {
			if (findForeignKey(target, fk) == null) {
				drop.add(fk);
			}
		}
		for (ForeignKey fk : target) {
			if (findForeignKey(current, fk) == null) {
				add.add(fk);
			}
		}
	}

	/**
	 * @return The foreign key of the collection equal to the given one in name (without regard to
	 *         case), tables and columns, <code>null</code> if there is none.
	 */
	private static ForeignKey findForeignKey(Collection<ForeignKey> fks, ForeignKey fk) {
		for (ForeignKey candidate : fks) {
			// String.valueOf lets two unnamed keys match. Table names ignore case, and columns are
			// compared position by position.
			if (String.valueOf(candidate.getName()).equalsIgnoreCase(String.valueOf(fk.getName()))
					&& candidate.getTable().equalsIgnoreCase(fk.getTable())
					&& candidate.getPkTable().equalsIgnoreCase(fk.getPkTable())
					&& equalsIgnoreCase(candidate.getColumns(), fk.getColumns())
					&& equalsIgnoreCase(candidate.getPkColumns(), fk.getPkColumns())) {
				return candidate;
			}
		}
		return null;
	}

	private static boolean equalsIgnoreCase(String[] a, String[] b) {
		// The comparison depends on order, so the same columns in another order count as
		// different. Neither array nor any element may be null.
		if (a.length != b.length) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (!a[i].equalsIgnoreCase(b[i])) {
				return false;
			}
		}
		return true;
	}

	private static String[] findByName(Map<String, String[]> map, String name) {
		// If the map has keys differing only in case, the first one met in the map's iteration
		// order wins.
		for (Map.Entry<String, String[]> entry : map.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		return null;
	}

	private static UniqueConstraint findByName(Collection<UniqueConstraint> ucs, String name) {
		for (UniqueConstraint uc : ucs) {
			// A constraint whose name is null is compared as the text "null".
			if (String.valueOf(uc.getName()).equalsIgnoreCase(name)) {
				return uc;
			}
		}
		return null;
	}
}
