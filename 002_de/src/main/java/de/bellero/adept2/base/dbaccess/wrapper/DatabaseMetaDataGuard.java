/*
 * Wraps a driver's DatabaseMetaData so that callers deal with the connection guard's objects
 * rather than the driver's. Apart from getConnection, each method fetches the delegate through
 * getDatabaseMetaData, passes its arguments on unchanged and returns the driver's answer. Where
 * the driver throws an SQLException, the exception that the guard's generaliseSQLException returns
 * is thrown in its place. Methods yielding result sets pass the driver's result set through the
 * guard's wrapResultSet, and getConnection answers with the guard itself. A subclass supplies the
 * driver object through unwrapDatabaseMetaData, and the constructor flag decides whether unwrap
 * and isWrapperFor reveal it.
 */
package de.bellero.adept2.base.dbaccess.wrapper;

import java.sql.DatabaseMetaData;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Delegates all calls to the wrapped database meta data and generalises the thrown SQL exceptions
 * via the connection guard. Result sets are handed out wrapped by the connection guard, and
 * {@link #getConnection()} returns the connection guard instead of the driver connection.
 */
public abstract class DatabaseMetaDataGuard implements DatabaseMetaData {

	/**
	 * The guard of the connection the meta data belongs to.
	 */
	private final ExtendedConnectionGuard conn;

	/**
	 * Decides whether unwrap and isWrapperFor expose the delegate at all.
	 */
	protected final boolean unwrapAllowed;

	/**
	 * Neither argument is checked for null. With a null guard, getConnection would return null,
	 * and the first call that wraps a result set or generalises an exception would fail with a
	 * NullPointerException.
	 */
	protected DatabaseMetaDataGuard(ExtendedConnectionGuard conn, boolean unwrapAllowed) {
		this.conn = conn;
		// The flag is final, so whether the delegate can be unwrapped is fixed for the life of
		// this object. Both unwrap and isWrapperFor read it on every call.
		this.unwrapAllowed = unwrapAllowed;
	}

	protected ExtendedConnectionGuard getExtendedConnectionGuard() {
		// The field is private, so this accessor is how subclasses reach the guard. Every catch
		// block, every result set wrapping and getConnection go through it.
		return this.conn;
	}

	/**
	 * Every delegating method reaches the wrapped meta data through this method. A subclass can
	 * override it to add checks before each call.
	 */
	protected DatabaseMetaData getDatabaseMetaData() {
		// Nothing is cached here. Whatever unwrapDatabaseMetaData returns at the moment of each
		// call is used. An override that throws an unchecked exception stops the call before the
		// driver is reached, and because only SQLException is caught below, that exception reaches
		// the caller unchanged.
		return unwrapDatabaseMetaData();
	}

	/**
	 * Supplies the wrapped driver meta data.
	 */
	protected abstract DatabaseMetaData unwrapDatabaseMetaData();

	/**
	 * Returns the connection guard rather than the driver connection.
	 */
	@Override
	public ExtendedConnectionGuard getConnection() throws SQLException {
		// The covariant return type is allowed only because ExtendedConnectionGuard is itself a
		// Connection. No driver call is made, so this answers even when getDatabaseMetaData would
		// fail.
		return getExtendedConnectionGuard();
	}

	/**
	 * The plain forwarding shape starts here: fetch the delegate, call the same method on it and
	 * return its value as it stands. Only SQLException is caught. It goes to the guard's
	 * generaliseSQLException, and what that returns is thrown to the caller. Unchecked exceptions
	 * pass through untouched.
	 */
	@Override
	public boolean allProceduresAreCallable() throws SQLException {
		try {
			return getDatabaseMetaData().allProceduresAreCallable();
		} catch (SQLException ex) {
			// The guard's result is thrown with a throw statement, so the compiler needs no return
			// after the catch. The driver exception is only the argument here; the caller sees
			// whatever the guard builds from it.
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean allTablesAreSelectable() throws SQLException {
		try {
			return getDatabaseMetaData().allTablesAreSelectable();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The URL string is returned exactly as the driver reports it. By the JDBC contract that may
	 * be null when the driver cannot generate one, and this class passes the null on.
	 */
	@Override
	public String getURL() throws SQLException {
		try {
			return getDatabaseMetaData().getURL();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The user name is whatever the database reports for the underlying connection. The guard is
	 * not consulted for it.
	 */
	@Override
	public String getUserName() throws SQLException {
		try {
			return getDatabaseMetaData().getUserName();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * No state of the guard is read here, so a read-only answer is the driver's alone.
	 */
	@Override
	public boolean isReadOnly() throws SQLException {
		try {
			return getDatabaseMetaData().isReadOnly();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The four null-ordering questions, this one and the next three, are forwarded one by one.
	 * None is derived from another, so a caller wanting the sort position of null combines them
	 * itself.
	 */
	@Override
	public boolean nullsAreSortedHigh() throws SQLException {
		try {
			return getDatabaseMetaData().nullsAreSortedHigh();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean nullsAreSortedLow() throws SQLException {
		try {
			return getDatabaseMetaData().nullsAreSortedLow();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException {
		try {
			return getDatabaseMetaData().nullsAreSortedAtStart();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException {
		try {
			return getDatabaseMetaData().nullsAreSortedAtEnd();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Product name and version come unchanged from the driver and are fetched again on every call,
	 * because neither this class nor the default getDatabaseMetaData keeps them.
	 */
	@Override
	public String getDatabaseProductName() throws SQLException {
		try {
			return getDatabaseMetaData().getDatabaseProductName();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException {
		try {
			return getDatabaseMetaData().getDatabaseProductVersion();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The driver name and version strings describe the wrapped driver, not this wrapper.
	 */
	@Override
	public String getDriverName() throws SQLException {
		try {
			return getDatabaseMetaData().getDriverName();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public String getDriverVersion() throws SQLException {
		try {
			return getDatabaseMetaData().getDriverVersion();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * This method has no try block because the interface declares getDriverMajorVersion without
	 * SQLException. Nothing can reach the guard's generaliseSQLException here, and an unchecked
	 * exception from the delegate goes straight to the caller.
	 */
	@Override
	public int getDriverMajorVersion() {
		return getDatabaseMetaData().getDriverMajorVersion();
	}

	/**
	 * This has the same shape as the major version. For a driver at version 4.2 the caller would
	 * see 4 from the major call and 2 here.
	 */
	@Override
	public int getDriverMinorVersion() {
		return getDatabaseMetaData().getDriverMinorVersion();
	}

	/**
	 * This and usesLocalFilePerTable report how the database stores tables on disk. Both are plain
	 * forwarded booleans.
	 */
	@Override
	public boolean usesLocalFiles() throws SQLException {
		try {
			return getDatabaseMetaData().usesLocalFiles();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException {
		try {
			return getDatabaseMetaData().usesLocalFilePerTable();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The case questions for unquoted identifiers, this one and the next three, and for quoted
	 * identifiers, the four after them, are each forwarded separately. This class applies no case
	 * conversion to the names passed to the lookup methods further down.
	 */
	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		try {
			return getDatabaseMetaData().supportsMixedCaseIdentifiers();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		try {
			return getDatabaseMetaData().storesUpperCaseIdentifiers();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		try {
			return getDatabaseMetaData().storesLowerCaseIdentifiers();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException {
		try {
			return getDatabaseMetaData().storesMixedCaseIdentifiers();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		try {
			return getDatabaseMetaData().supportsMixedCaseQuotedIdentifiers();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		try {
			return getDatabaseMetaData().storesUpperCaseQuotedIdentifiers();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		try {
			return getDatabaseMetaData().storesLowerCaseQuotedIdentifiers();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		try {
			return getDatabaseMetaData().storesMixedCaseQuotedIdentifiers();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The quote string is passed on as the driver gives it. By the JDBC contract a single space
	 * means identifier quoting is not supported, and that value is not turned into anything else
	 * here.
	 */
	@Override
	public String getIdentifierQuoteString() throws SQLException {
		try {
			return getDatabaseMetaData().getIdentifierQuoteString();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The keywords come as one comma-separated string from the driver and are returned whole,
	 * without splitting.
	 */
	@Override
	public String getSQLKeywords() throws SQLException {
		try {
			return getDatabaseMetaData().getSQLKeywords();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Each of the four function lists, this one through getTimeDateFunctions, is a single
	 * comma-separated string. The string is returned as is, not split, trimmed or cached.
	 */
	@Override
	public String getNumericFunctions() throws SQLException {
		try {
			return getDatabaseMetaData().getNumericFunctions();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public String getStringFunctions() throws SQLException {
		try {
			return getDatabaseMetaData().getStringFunctions();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public String getSystemFunctions() throws SQLException {
		try {
			return getDatabaseMetaData().getSystemFunctions();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public String getTimeDateFunctions() throws SQLException {
		try {
			return getDatabaseMetaData().getTimeDateFunctions();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The escape string is what a caller must put before '_' or '%' to match them literally in the
	 * pattern arguments of methods such as getTables. The pattern methods of this class do not
	 * apply it themselves.
	 */
	@Override
	public String getSearchStringEscape() throws SQLException {
		try {
			return getDatabaseMetaData().getSearchStringEscape();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The extra characters allowed in unquoted names beyond letters, digits and underscore are
	 * reported as one string from the driver.
	 */
	@Override
	public String getExtraNameCharacters() throws SQLException {
		try {
			return getDatabaseMetaData().getExtraNameCharacters();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The ALTER TABLE capabilities, adding here and dropping next, are forwarded separately.
	 */
	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		try {
			return getDatabaseMetaData().supportsAlterTableWithAddColumn();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		try {
			return getDatabaseMetaData().supportsAlterTableWithDropColumn();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException {
		try {
			return getDatabaseMetaData().supportsColumnAliasing();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Tells whether concatenating NULL with a non-null value yields NULL. The database decides;
	 * nothing is evaluated here.
	 */
	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException {
		try {
			return getDatabaseMetaData().nullPlusNonNullIsNull();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The two supportsConvert overloads are separate driver calls. This one asks about CONVERT in
	 * general, without naming types.
	 */
	@Override
	public boolean supportsConvert() throws SQLException {
		try {
			return getDatabaseMetaData().supportsConvert();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * fromType and toType are java.sql.Types codes. They reach the driver unchecked, so an unknown
	 * code is judged by the driver alone, and any SQLException it raises is generalised like the
	 * rest.
	 */
	@Override
	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		try {
			return getDatabaseMetaData().supportsConvert(fromType, toType);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The two correlation-name questions are forwarded independently. A true answer in the second
	 * one does not make the first true here.
	 */
	@Override
	public boolean supportsTableCorrelationNames() throws SQLException {
		try {
			return getDatabaseMetaData().supportsTableCorrelationNames();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		try {
			return getDatabaseMetaData().supportsDifferentTableCorrelationNames();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The ORDER BY and GROUP BY capabilities, from here through supportsGroupByBeyondSelect, are
	 * five independent driver answers.
	 */
	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException {
		try {
			return getDatabaseMetaData().supportsExpressionsInOrderBy();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException {
		try {
			return getDatabaseMetaData().supportsOrderByUnrelated();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsGroupBy() throws SQLException {
		try {
			return getDatabaseMetaData().supportsGroupBy();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException {
		try {
			return getDatabaseMetaData().supportsGroupByUnrelated();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException {
		try {
			return getDatabaseMetaData().supportsGroupByBeyondSelect();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Tells whether LIKE accepts an ESCAPE clause. This differs from getSearchStringEscape, which
	 * concerns the pattern arguments of the metadata methods.
	 */
	@Override
	public boolean supportsLikeEscapeClause() throws SQLException {
		try {
			return getDatabaseMetaData().supportsLikeEscapeClause();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Both the multiple result set and the multiple transaction questions return the driver's
	 * view. Neither is checked against what the guard allows.
	 */
	@Override
	public boolean supportsMultipleResultSets() throws SQLException {
		try {
			return getDatabaseMetaData().supportsMultipleResultSets();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException {
		try {
			return getDatabaseMetaData().supportsMultipleTransactions();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException {
		try {
			return getDatabaseMetaData().supportsNonNullableColumns();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The three ODBC grammar levels here and the three ANSI-92 levels below are six separate
	 * driver answers. Nothing here enforces that a higher level implies a lower one.
	 */
	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException {
		try {
			return getDatabaseMetaData().supportsMinimumSQLGrammar();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException {
		try {
			return getDatabaseMetaData().supportsCoreSQLGrammar();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException {
		try {
			return getDatabaseMetaData().supportsExtendedSQLGrammar();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		try {
			return getDatabaseMetaData().supportsANSI92EntryLevelSQL();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		try {
			return getDatabaseMetaData().supportsANSI92IntermediateSQL();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException {
		try {
			return getDatabaseMetaData().supportsANSI92FullSQL();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Forwarded like the grammar questions, with no checking of its own.
	 */
	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		try {
			return getDatabaseMetaData().supportsIntegrityEnhancementFacility();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The three outer join questions, general, full and limited, are separate calls. The answers
	 * are not reconciled with each other here.
	 */
	@Override
	public boolean supportsOuterJoins() throws SQLException {
		try {
			return getDatabaseMetaData().supportsOuterJoins();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException {
		try {
			return getDatabaseMetaData().supportsFullOuterJoins();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException {
		try {
			return getDatabaseMetaData().supportsLimitedOuterJoins();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The vendor's words for schema, procedure and catalog are plain strings from the driver. None
	 * of them changes how this class behaves.
	 */
	@Override
	public String getSchemaTerm() throws SQLException {
		try {
			return getDatabaseMetaData().getSchemaTerm();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public String getProcedureTerm() throws SQLException {
		try {
			return getDatabaseMetaData().getProcedureTerm();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public String getCatalogTerm() throws SQLException {
		try {
			return getDatabaseMetaData().getCatalogTerm();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Together with getCatalogSeparator, this tells where a catalog name goes in a qualified table
	 * name and what separates it.
	 */
	@Override
	public boolean isCatalogAtStart() throws SQLException {
		try {
			return getDatabaseMetaData().isCatalogAtStart();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public String getCatalogSeparator() throws SQLException {
		try {
			return getDatabaseMetaData().getCatalogSeparator();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The five schema placement questions, through privilege definitions, are followed by the same
	 * five for catalogs. Each of the ten is a separate forwarded call.
	 */
	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException {
		try {
			return getDatabaseMetaData().supportsSchemasInDataManipulation();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		try {
			return getDatabaseMetaData().supportsSchemasInProcedureCalls();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		try {
			return getDatabaseMetaData().supportsSchemasInTableDefinitions();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		try {
			return getDatabaseMetaData().supportsSchemasInIndexDefinitions();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		try {
			return getDatabaseMetaData().supportsSchemasInPrivilegeDefinitions();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * These are the catalog counterparts of the schema placement questions above, forwarded the
	 * same way.
	 */
	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		try {
			return getDatabaseMetaData().supportsCatalogsInDataManipulation();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		try {
			return getDatabaseMetaData().supportsCatalogsInProcedureCalls();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		try {
			return getDatabaseMetaData().supportsCatalogsInTableDefinitions();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		try {
			return getDatabaseMetaData().supportsCatalogsInIndexDefinitions();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		try {
			return getDatabaseMetaData().supportsCatalogsInPrivilegeDefinitions();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Positioned delete and update and SELECT FOR UPDATE are reported by the driver. The guard
	 * does not itself build or block such statements.
	 */
	@Override
	public boolean supportsPositionedDelete() throws SQLException {
		try {
			return getDatabaseMetaData().supportsPositionedDelete();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException {
		try {
			return getDatabaseMetaData().supportsPositionedUpdate();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException {
		try {
			return getDatabaseMetaData().supportsSelectForUpdate();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Tells whether stored procedure calls using the escape syntax are supported. The wrapper adds
	 * no support of its own.
	 */
	@Override
	public boolean supportsStoredProcedures() throws SQLException {
		try {
			return getDatabaseMetaData().supportsStoredProcedures();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The four subquery contexts, comparisons, EXISTS, IN and quantified comparisons, and the
	 * correlated subquery question that follows are forwarded one by one.
	 */
	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException {
		try {
			return getDatabaseMetaData().supportsSubqueriesInComparisons();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException {
		try {
			return getDatabaseMetaData().supportsSubqueriesInExists();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException {
		try {
			return getDatabaseMetaData().supportsSubqueriesInIns();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		try {
			return getDatabaseMetaData().supportsSubqueriesInQuantifieds();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException {
		try {
			return getDatabaseMetaData().supportsCorrelatedSubqueries();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * UNION and UNION ALL are asked separately, so a driver may report one without the other.
	 */
	@Override
	public boolean supportsUnion() throws SQLException {
		try {
			return getDatabaseMetaData().supportsUnion();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsUnionAll() throws SQLException {
		try {
			return getDatabaseMetaData().supportsUnionAll();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * These four answers, through statements across rollback, describe what stays open after a
	 * commit or rollback. This class only reports them and does not close or keep statements or
	 * result sets on that basis.
	 */
	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		try {
			return getDatabaseMetaData().supportsOpenCursorsAcrossCommit();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		try {
			return getDatabaseMetaData().supportsOpenCursorsAcrossRollback();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		try {
			return getDatabaseMetaData().supportsOpenStatementsAcrossCommit();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		try {
			return getDatabaseMetaData().supportsOpenStatementsAcrossRollback();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The getMax methods from here through getMaxUserNameLength return the driver's limits as
	 * ints. By the JDBC contract 0 means no limit or an unknown one, so a caller checking a
	 * 40-character name against a reported 0 must treat it as allowed. No limit is adjusted or
	 * cached here.
	 */
	@Override
	public int getMaxBinaryLiteralLength() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxBinaryLiteralLength();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxCharLiteralLength();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxColumnNameLength();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxColumnsInGroupBy();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxColumnsInIndex();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxColumnsInOrderBy();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxColumnsInSelect();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxColumnsInTable();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * This is the number of connections the database allows at once, 0 if there is no limit or it
	 * is unknown. It says nothing about how many guards exist.
	 */
	@Override
	public int getMaxConnections() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxConnections();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxCursorNameLength();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxIndexLength() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxIndexLength();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxSchemaNameLength();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxProcedureNameLength();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxCatalogNameLength();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxRowSize() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxRowSize();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * This pairs with getMaxRowSize above and tells whether that limit counts LONGVARCHAR and
	 * LONGVARBINARY data. The two answers come from separate driver calls.
	 */
	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		try {
			return getDatabaseMetaData().doesMaxRowSizeIncludeBlobs();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxStatementLength() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxStatementLength();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxStatements() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxStatements();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxTableNameLength() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxTableNameLength();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxTablesInSelect();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getMaxUserNameLength() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxUserNameLength();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The answer is one of the Connection.TRANSACTION_ constants and is the database's default,
	 * not the level currently set on the guard connection.
	 */
	@Override
	public int getDefaultTransactionIsolation() throws SQLException {
		try {
			return getDatabaseMetaData().getDefaultTransactionIsolation();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsTransactions() throws SQLException {
		try {
			return getDatabaseMetaData().supportsTransactions();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * level is expected to be a Connection.TRANSACTION_ constant. It reaches the driver without
	 * any range check.
	 */
	@Override
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		try {
			return getDatabaseMetaData().supportsTransactionIsolationLevel(level);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The four answers about data definition inside transactions, through
	 * dataDefinitionIgnoredInTransactions, come from the driver. When
	 * dataDefinitionCausesTransactionCommit is true, a CREATE or ALTER statement ends the open
	 * transaction.
	 */
	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		try {
			return getDatabaseMetaData().supportsDataDefinitionAndDataManipulationTransactions();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		try {
			return getDatabaseMetaData().supportsDataManipulationTransactionsOnly();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		try {
			return getDatabaseMetaData().dataDefinitionCausesTransactionCommit();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		try {
			return getDatabaseMetaData().dataDefinitionIgnoredInTransactions();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Each method below that returns a result set declares ResultSetGuard, which the language
	 * permits only because that type is a ResultSet. The driver's result set is produced first and
	 * then handed to the guard's wrapResultSet. Both calls share one try, so an SQLException from
	 * either is generalised, and nothing is wrapped when the driver call fails.
	 */
	@Override
	public ResultSetGuard getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		try {
			// The arguments reach the driver unchanged. That includes null catalog or schema
			// values, which the JDBC contract treats as no narrowing, and patterns in which '%'
			// and '_' are wildcards.
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getProcedures(catalog, schemaPattern, procedureNamePattern));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public ResultSetGuard getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * types may be null to ask for every table type. The array reference is passed on as is, and
	 * the accepted names are those listed by getTableTypes.
	 */
	@Override
	public ResultSetGuard getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getTables(catalog, schemaPattern, tableNamePattern, types));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * This is the no-argument overload; the overload with catalog and schema pattern is forwarded
	 * further down and wrapped the same way.
	 */
	@Override
	public ResultSetGuard getSchemas() throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getSchemas());
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public ResultSetGuard getCatalogs() throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getCatalogs());
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The rows list the table type names the driver knows, which are the values getTables accepts
	 * in its types array.
	 */
	@Override
	public ResultSetGuard getTableTypes() throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getTableTypes());
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * All four name arguments after catalog are patterns. The resulting rows are wrapped before
	 * they reach the caller.
	 */
	@Override
	public ResultSetGuard getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Unlike getColumns, schema and table here are exact names and only the column name is a
	 * pattern.
	 */
	@Override
	public ResultSetGuard getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getColumnPrivileges(catalog, schema, table, columnNamePattern));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public ResultSetGuard getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getTablePrivileges(catalog, schemaPattern, tableNamePattern));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * scope is one of DatabaseMetaData.bestRowTemporary, bestRowTransaction or bestRowSession.
	 * nullable says whether nullable columns may be included. Both are passed on unchecked.
	 */
	@Override
	public ResultSetGuard getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getBestRowIdentifier(catalog, schema, table, scope, nullable));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public ResultSetGuard getVersionColumns(String catalog, String schema, String table) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getVersionColumns(catalog, schema, table));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Table and schema are exact names here, not patterns. The key rows come from the driver and
	 * are wrapped.
	 */
	@Override
	public ResultSetGuard getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getPrimaryKeys(catalog, schema, table));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Imported keys are the foreign keys of the given table, exported keys those in other tables
	 * that point at it. getCrossReference below narrows this to one parent and one foreign table.
	 */
	@Override
	public ResultSetGuard getImportedKeys(String catalog, String schema, String table) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getImportedKeys(catalog, schema, table));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public ResultSetGuard getExportedKeys(String catalog, String schema, String table) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getExportedKeys(catalog, schema, table));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public ResultSetGuard getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Returns one row per data type the database supports. The result set is wrapped like all the
	 * others.
	 */
	@Override
	public ResultSetGuard getTypeInfo() throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getTypeInfo());
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * unique set to true limits the rows to unique indexes, and approximate set to true lets the
	 * driver answer from possibly stale statistics. Both flags pass through unchanged.
	 */
	@Override
	public ResultSetGuard getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getIndexInfo(catalog, schema, table, unique, approximate));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * type is a ResultSet.TYPE_ constant, and in supportsResultSetConcurrency it is paired with a
	 * ResultSet.CONCUR_ constant.
	 */
	@Override
	public boolean supportsResultSetType(int type) throws SQLException {
		try {
			return getDatabaseMetaData().supportsResultSetType(type);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		try {
			return getDatabaseMetaData().supportsResultSetConcurrency(type, concurrency);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The nine visibility and detection questions, through insertsAreDetected, each take a result
	 * set type such as ResultSet.TYPE_SCROLL_SENSITIVE. Each answers for that type only.
	 */
	@Override
	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		try {
			return getDatabaseMetaData().ownUpdatesAreVisible(type);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean ownDeletesAreVisible(int type) throws SQLException {
		try {
			return getDatabaseMetaData().ownDeletesAreVisible(type);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean ownInsertsAreVisible(int type) throws SQLException {
		try {
			return getDatabaseMetaData().ownInsertsAreVisible(type);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		try {
			return getDatabaseMetaData().othersUpdatesAreVisible(type);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean othersDeletesAreVisible(int type) throws SQLException {
		try {
			return getDatabaseMetaData().othersDeletesAreVisible(type);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean othersInsertsAreVisible(int type) throws SQLException {
		try {
			return getDatabaseMetaData().othersInsertsAreVisible(type);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean updatesAreDetected(int type) throws SQLException {
		try {
			return getDatabaseMetaData().updatesAreDetected(type);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean deletesAreDetected(int type) throws SQLException {
		try {
			return getDatabaseMetaData().deletesAreDetected(type);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean insertsAreDetected(int type) throws SQLException {
		try {
			return getDatabaseMetaData().insertsAreDetected(type);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Batch support is the driver's. The guard adds no batching of its own.
	 */
	@Override
	public boolean supportsBatchUpdates() throws SQLException {
		try {
			return getDatabaseMetaData().supportsBatchUpdates();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * types holds java.sql.Types codes such as STRUCT or DISTINCT, or null for all user-defined
	 * types. The array reference goes to the driver as is.
	 */
	@Override
	public ResultSetGuard getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getUDTs(catalog, schemaPattern, typeNamePattern, types));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The savepoint, named parameter, multiple open result and generated key questions that follow
	 * are plain forwarded booleans.
	 */
	@Override
	public boolean supportsSavepoints() throws SQLException {
		try {
			return getDatabaseMetaData().supportsSavepoints();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException {
		try {
			return getDatabaseMetaData().supportsNamedParameters();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsMultipleOpenResults() throws SQLException {
		try {
			return getDatabaseMetaData().supportsMultipleOpenResults();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException {
		try {
			return getDatabaseMetaData().supportsGetGeneratedKeys();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The super type, super table and attribute lookups below are wrapped like the other metadata
	 * result sets.
	 */
	@Override
	public ResultSetGuard getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getSuperTypes(catalog, schemaPattern, typeNamePattern));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public ResultSetGuard getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getSuperTables(catalog, schemaPattern, tableNamePattern));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public ResultSetGuard getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * holdability is ResultSet.HOLD_CURSORS_OVER_COMMIT or ResultSet.CLOSE_CURSORS_AT_COMMIT.
	 * getResultSetHoldability below returns the driver's default among these.
	 */
	@Override
	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		try {
			return getDatabaseMetaData().supportsResultSetHoldability(holdability);
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		try {
			return getDatabaseMetaData().getResultSetHoldability();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The database major and minor versions are separate int calls. For a database at 12.5 the
	 * caller gets 12 here and 5 from the minor call.
	 */
	@Override
	public int getDatabaseMajorVersion() throws SQLException {
		try {
			return getDatabaseMetaData().getDatabaseMajorVersion();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException {
		try {
			return getDatabaseMetaData().getDatabaseMinorVersion();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * These are the JDBC version numbers the driver reports, returned unchanged by this wrapper.
	 */
	@Override
	public int getJDBCMajorVersion() throws SQLException {
		try {
			return getDatabaseMetaData().getJDBCMajorVersion();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException {
		try {
			return getDatabaseMetaData().getJDBCMinorVersion();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The answer is sqlStateXOpen or sqlStateSQL and describes the driver's SQLSTATE codes. How
	 * those codes look after the guard's generaliseSQLException is decided there, not here.
	 */
	@Override
	public int getSQLStateType() throws SQLException {
		try {
			return getDatabaseMetaData().getSQLStateType();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean locatorsUpdateCopy() throws SQLException {
		try {
			return getDatabaseMetaData().locatorsUpdateCopy();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException {
		try {
			return getDatabaseMetaData().supportsStatementPooling();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * RowIdLifetime is an enum value, not a driver object, so it is returned directly without any
	 * guard wrapping.
	 */
	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		try {
			return getDatabaseMetaData().getRowIdLifetime();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * This is the overload with catalog and schema pattern. The plain getSchemas above is a
	 * separate driver call.
	 */
	@Override
	public ResultSetGuard getSchemas(String catalog, String schemaPattern) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getSchemas(catalog, schemaPattern));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		try {
			return getDatabaseMetaData().supportsStoredFunctionsUsingCallSyntax();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Tells whether an SQLException during an auto-commit leads the driver to close all open
	 * result sets. This class only reports the answer.
	 */
	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		try {
			return getDatabaseMetaData().autoCommitFailureClosesAllResultSets();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The rows list the client info properties the driver supports. The result set is wrapped like
	 * the other metadata results.
	 */
	@Override
	public ResultSetGuard getClientInfoProperties() throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getClientInfoProperties());
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The function lookups here and in getFunctionColumns take patterns for schema, function and
	 * column names.
	 */
	@Override
	public ResultSetGuard getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getFunctions(catalog, schemaPattern, functionNamePattern));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public ResultSetGuard getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Pseudo or hidden columns are listed by the driver, and its rows are wrapped before they are
	 * returned.
	 */
	@Override
	public ResultSetGuard getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		try {
			return getExtendedConnectionGuard().wrapResultSet(getDatabaseMetaData().getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		try {
			return getDatabaseMetaData().generatedKeyAlwaysReturned();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Unlike the int limits above, this one is a long. 0 still means no limit or an unknown one.
	 */
	@Override
	public long getMaxLogicalLobSize() throws SQLException {
		try {
			return getDatabaseMetaData().getMaxLogicalLobSize();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	@Override
	public boolean supportsRefCursors() throws SQLException {
		try {
			return getDatabaseMetaData().supportsRefCursors();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * The sharding question is forwarded like the other capability queries.
	 */
	@Override
	public boolean supportsSharding() throws SQLException {
		try {
			return getDatabaseMetaData().supportsSharding();
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Returns the delegate (or what it unwraps to) only if unwrapping is allowed; otherwise null.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// With unwrapping allowed, unwrap(DatabaseMetaData.class) finds the driver class
		// assignable and returns the delegate itself. For an interface the delegate does not
		// implement, the delegate's own unwrap decides. With unwrapping disallowed, both calls
		// return null even though this object is itself a DatabaseMetaData.
		try {
			T ret = null;
			// When unwrapping is disallowed, neither iface nor the delegate is touched, so even a
			// null iface yields null. When it is allowed, a null iface fails with a
			// NullPointerException from isAssignableFrom, which is not caught here.
			if (unwrapAllowed) {
				// The delegate is fetched once and used for both the test and the result, so an
				// override of getDatabaseMetaData runs once per unwrap call.
				DatabaseMetaData metaData = getDatabaseMetaData();
				if (iface.isAssignableFrom(metaData.getClass())) {
					// The isAssignableFrom test above guarantees this cast succeeds. It tests the
					// delegate's runtime class, so a driver-specific class or interface the
					// delegate implements also matches.
					ret = iface.cast(metaData);
				} else {
					// Under the JDBC contract the driver's unwrap throws an SQLException when it
					// cannot produce iface. That exception is generalised below like any other.
					ret = metaData.unwrap(iface);
				}
			}
			return ret;
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}

	/**
	 * Mirrors unwrap: it is false whenever unwrapping is not allowed.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		try {
			boolean ret = false;
			// The same flag gates both methods, so with unwrapping disallowed even
			// isWrapperFor(DatabaseMetaData.class) is false.
			if (unwrapAllowed) {
				DatabaseMetaData metaData = getDatabaseMetaData();
				// The same two tests as in unwrap, in the same order. The driver's isWrapperFor is
				// asked only when the delegate's own class does not match iface.
				ret = iface.isAssignableFrom(metaData.getClass()) || metaData.isWrapperFor(iface);
			}
			return ret;
		} catch (SQLException ex) {
			throw getExtendedConnectionGuard().generaliseSQLException(ex);
		}
	}
}
