/*
 * Wraps database metadata so that fetching the underlying metadata object first checks the managed
 * connection's current level. A reservation or a finished level is refused with
 * TransactionFinishedException. The result-set queries and getConnection below only narrow their
 * return type to the managed guard classes and delegate unchanged to the superclass.
 */
package de.bellero.adept2.core.transactionmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.wrapper.simple.DefaultDatabaseMetaDataGuard;
import de.bellero.adept2.core.transactionmanager.ManagedDatabaseMetaData;
import de.bellero.adept2.core.transactionmanager.TransactionFinishedException;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class ManagedDatabaseMetaDataGuard extends DefaultDatabaseMetaDataGuard implements ManagedDatabaseMetaData {

	ManagedDatabaseMetaDataGuard(DatabaseMetaData metaData, ManagedExtendedConnectionGuard conn, boolean unwrapAllowed) {
		super(metaData, conn, unwrapAllowed);
	}
	
	/**
	 * Narrowing the type makes peekLevel reachable; the constructor only accepts a
	 * ManagedExtendedConnectionGuard, which is the type this cast expects.
	 */
	@Override
	protected ManagedExtendedConnectionGuard getExtendedConnectionGuard() {
		return (ManagedExtendedConnectionGuard) super.getExtendedConnectionGuard();
	}
	
	@Override
	protected DatabaseMetaData getDatabaseMetaData() {
	    // The level is checked on each fetch rather than once at construction, so metadata
	    // obtained while a transaction was usable is refused once the current level is finished or
	    // is a reservation.
	    LevelData curr = getExtendedConnectionGuard().peekLevel();

	    // The reservation test comes first, so a finished reservation yields the reservation
	    // message. For level 2 the text ends "on level 2 but only a connection reservation."
	    if (curr.isReservation()) {
	        String msg = "There is no transaction to use on level %,d but only a connection reservation.";
	        msg = String.format(msg, curr.getLevel());
	        throw new TransactionFinishedException(msg);
	    }

	    if (curr.hasFinished()) {
	        String msg = "The transaction has already been finished on level %,d. It cannot be used any more.";
	        msg = String.format(msg, curr.getLevel());
	        throw new TransactionFinishedException(msg);
	    }

	    return super.getDatabaseMetaData();
	}

	@Override
	protected DatabaseMetaData unwrapDatabaseMetaData() {
	    /**
	     * Note that this could be used to gain a grip on the underlying connection without
	     * the transactional constraints otherwise enforced.
	     */
	    return super.unwrapDatabaseMetaData();
	}
	
	/**
	 * This method, like each one below, does no work beyond the cast. If the superclass returns
	 * any ResultSet that is not a ManagedResultSetGuard, the cast throws ClassCastException.
	 */
	@Override
	public ManagedResultSetGuard getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		return (ManagedResultSetGuard) super.getProcedures(catalog, schemaPattern, procedureNamePattern);
	}
	
    public ManagedResultSetGuard getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
            String columnNamePattern) throws SQLException {
    	return (ManagedResultSetGuard) super.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern);
    }

    public ManagedResultSetGuard getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
    	return (ManagedResultSetGuard) super.getTables(catalog, schemaPattern, tableNamePattern, types);
    }

    public ManagedResultSetGuard getSchemas() throws SQLException {
    	return (ManagedResultSetGuard) super.getSchemas();
    }

    public ManagedResultSetGuard getCatalogs() throws SQLException {
    	return (ManagedResultSetGuard) super.getCatalogs();
    }

    public ManagedResultSetGuard getTableTypes() throws SQLException {
    	return (ManagedResultSetGuard) super.getTableTypes();
    }

    /**
     * The arguments, including null catalog or pattern values, are passed through unchanged, so
     * their meaning is left to the superclass and the driver.
     */
    public ManagedResultSetGuard getColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
    	return (ManagedResultSetGuard) super.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }

    public ManagedResultSetGuard getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
            throws SQLException {
    	return (ManagedResultSetGuard) super.getColumnPrivileges(catalog, schema, table, columnNamePattern);
    }

    public ManagedResultSetGuard getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException {
    	return (ManagedResultSetGuard) super.getTablePrivileges(catalog, schemaPattern, tableNamePattern);
    }

    /**
     * The scope and nullable arguments are forwarded without validation; any range check on scope
     * happens below this class, if at all.
     */
    public ManagedResultSetGuard getBestRowIdentifier(String catalog, String schema, String table, int scope,
            boolean nullable) throws SQLException {
    	return (ManagedResultSetGuard) super.getBestRowIdentifier(catalog, schema, table, scope, nullable);
    }

    public ManagedResultSetGuard getVersionColumns(String catalog, String schema, String table) throws SQLException {
    	return (ManagedResultSetGuard) super.getVersionColumns(catalog, schema, table);
    }

    public ManagedResultSetGuard getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    	return (ManagedResultSetGuard) super.getPrimaryKeys(catalog, schema, table);
    }

    public ManagedResultSetGuard getImportedKeys(String catalog, String schema, String table) throws SQLException {
    	return (ManagedResultSetGuard) super.getImportedKeys(catalog, schema, table);
    }

    public ManagedResultSetGuard getExportedKeys(String catalog, String schema, String table) throws SQLException {
    	return (ManagedResultSetGuard) super.getExportedKeys(catalog, schema, table);
    }

    public ManagedResultSetGuard getCrossReference(String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
    	return (ManagedResultSetGuard) super.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
    }

    public ManagedResultSetGuard getTypeInfo() throws SQLException {
    	return (ManagedResultSetGuard) super.getTypeInfo();
    }

    /**
     * The unique and approximate flags are forwarded as given; the cast is the only step added
     * here.
     */
    public ManagedResultSetGuard getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
            throws SQLException {
    	return (ManagedResultSetGuard) super.getIndexInfo(catalog, schema, table, unique, approximate);
    }

    public ManagedResultSetGuard getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
            throws SQLException {
    	return (ManagedResultSetGuard) super.getUDTs(catalog, schemaPattern, typeNamePattern, types);
    }

    /**
     * Returns the connection typed as the managed guard, so callers can use it without casting.
     */
    @Override
    public ManagedExtendedConnectionGuard getConnection() throws SQLException {
    	return (ManagedExtendedConnectionGuard) super.getConnection();
    }

    public ManagedResultSetGuard getSuperTypes(String catalog, String schemaPattern, String typeNamePattern)
            throws SQLException {
    	return (ManagedResultSetGuard) super.getSuperTypes(catalog, schemaPattern, typeNamePattern);
    }

    public ManagedResultSetGuard getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException {
    	return (ManagedResultSetGuard) super.getSuperTables(catalog, schemaPattern, tableNamePattern);
    }

    public ManagedResultSetGuard getAttributes(String catalog, String schemaPattern, String typeNamePattern,
            String attributeNamePattern) throws SQLException {
    	return (ManagedResultSetGuard) super.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern);
    }

    /**
     * This two-argument getSchemas overload is narrowed the same way as the parameterless
     * getSchemas above.
     */
    public ManagedResultSetGuard getSchemas(final String catalog, final String schemaPattern) throws SQLException {
    	return (ManagedResultSetGuard) super.getSchemas(catalog, schemaPattern);
    }

    public ManagedResultSetGuard getClientInfoProperties() throws SQLException {
    	return (ManagedResultSetGuard) super.getClientInfoProperties();
    }

    public ManagedResultSetGuard getFunctions(String catalog, String schemaPattern, String functionNamePattern)
            throws SQLException {
    	return (ManagedResultSetGuard) super.getFunctions(catalog, schemaPattern, functionNamePattern);
    }

    /**
     * Returns function column metadata as a ManagedResultSetGuard and carries the same
     * ClassCastException precondition as the other overrides.
     */
    public ManagedResultSetGuard getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
            String columnNamePattern) throws SQLException {
    	return (ManagedResultSetGuard) super.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern);
    }
	
}
