package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.UDFExecution;
import de.bellero.adept2.model.datamanagement.ServerUDTInputStream;
import de.bellero.adept2.model.datamanagement.UDFException;
import de.bellero.adept2.model.datamanagement.UDFNotRegisteredException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.net.URI;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Implementation of {@link UDFExecution} tailored for DB-based ADEPT servers.
 */
public class DbUDFExecution implements UDFExecution
{

	/** The logger. */
	protected final Logger logger;

	/**
	 * Also used for session bracketing, not just as the data source provider.
	 */
	protected DbDataManager dataManager;

	/**
	 * Creates the UDF execution for the given data manager.
	 *
	 * @param dataManager
	 *            The {@link DbDataManager} providing the data source.
	 */
	public DbUDFExecution( DbDataManager dataManager )
	{
		this.logger = dataManager.getClassSpecificJulLogger( this.getClass() );
		this.dataManager = dataManager;
	}

	/**
	 * Convenience method.
	 *
	 * @return The data source used by the data manager.
	 */
	protected JDBCDataSource getDataSource()
	{
		return dataManager.getDataSource();
	}

	/**
	 * Each typed execute method only validates that the function is registered with the matching
	 * return type and then returns a fixed default value; the fetched body is not evaluated.
	 */
	@Override
	public boolean executeBooleanFunction( SessionToken session, UDTValue proxy, String functionName ) throws UDFNotRegisteredException, UDFException
	{
		dataManager.sessionActive( session );

		try
		{
			// Throws UDFNotRegisteredException or UDFException before the default value is
			// returned, so the return is reached only for a matching function.
			this.getFunctionBody( proxy.getUserDefinedType(), functionName, ProcessConstants.AdeptDataType.BOOLEAN );

			return false;
		}
		finally
		{
			dataManager.sessionFinished( session );
		}
	}

	@Override
	public double executeFloatFunction( SessionToken session, UDTValue proxy, String functionName ) throws UDFNotRegisteredException, UDFException
	{
		dataManager.sessionActive( session );

		try
		{
			this.getFunctionBody( proxy.getUserDefinedType(), functionName, ProcessConstants.AdeptDataType.FLOAT );

			return 0;
		}
		finally
		{
			dataManager.sessionFinished( session );
		}
	}

	@Override
	public long executeIntegerFunction( SessionToken session, UDTValue proxy, String functionName ) throws UDFNotRegisteredException, UDFException
	{
		dataManager.sessionActive( session );

		try
		{
			this.getFunctionBody( proxy.getUserDefinedType(), functionName, ProcessConstants.AdeptDataType.INTEGER );

			return 0;
		}
		finally
		{
			dataManager.sessionFinished( session );
		}
	}

	@Override
	public String executeStringFunction( SessionToken session, UDTValue proxy, String functionName ) throws UDFNotRegisteredException, UDFException
	{
		dataManager.sessionActive( session );

		try
		{
			this.getFunctionBody( proxy.getUserDefinedType(), functionName, ProcessConstants.AdeptDataType.STRING );

			return null;
		}
		finally
		{
			dataManager.sessionFinished( session );
		}
	}

	@Override
	public UDTValue executeUDTFunction( SessionToken session, UDTValue proxy, String functionName ) throws UDFNotRegisteredException, UDFException
	{
		dataManager.sessionActive( session );

		try
		{
			this.getFunctionBody( proxy.getUserDefinedType(), functionName, ProcessConstants.AdeptDataType.USERDEFINED );

			return null;
		}
		finally
		{
			dataManager.sessionFinished( session );
		}
	}

	@Override
	public ServerUDTInputStream executeUDTFunctionIncrementally( SessionToken session, UDTValue proxy, String functionName ) throws UDFNotRegisteredException, UDFException
	{
		// Session bracketing happens inside executeUDTFunction; this wrapper adds none of its own.
		UDTValue value = executeUDTFunction( session, proxy, functionName );

		return new ServerUDTInputStream( value );
	}

	@Override
	public URI executeURIFunction( SessionToken session, UDTValue proxy, String functionName ) throws UDFNotRegisteredException, UDFException
	{
		dataManager.sessionActive( session );

		try
		{
			this.getFunctionBody( proxy.getUserDefinedType(), functionName, ProcessConstants.AdeptDataType.URI );

			return null;
		}
		finally
		{
			dataManager.sessionFinished( session );
		}
	}

	/**
	 * Executes void function.
	 *
	 * @param session
	 *            Session of the requesting user.
	 *
	 * @param proxy
	 *            User-defined type lacks conversion from {@code String},
	 *            otherwise proxy would have been of that type.
	 *
	 * @param functionName
	 *            Name of function to be executed.
	 *
	 * @see UDFExecution#executeVoidFunction(SessionToken, UDTValue, String)
	 *
	 * @throws UDFNotRegisteredException
	 * @throws UDFException
	 */
	@Override
	public void executeVoidFunction( SessionToken session, UDTValue proxy, String functionName ) throws UDFNotRegisteredException, UDFException
	{
		dataManager.sessionActive( session );

		try
		{
			// Passing null demands that the stored function has no return type.
			this.getFunctionBody( proxy.getUserDefinedType(), functionName, null );
		}
		finally
		{
			dataManager.sessionFinished( session );
		}
	}

	/**
	 * Used by all {@code executeXXX()}-methods;
	 * {@link #executeVoidFunction(SessionToken, UDTValue, String)} passes
	 * {@code expectedReturnType == null}.
	 *
	 * @param userDefinedType
	 *            User-defined type that contains the function.
	 *
	 * @param functionName
	 *            Name of function in question.
	 *
	 * @param expectedReturnType
	 *            Expected return type of function. {@code null} means to expect
	 *            nothing.
	 *
	 * @return The function body and its implementation language.
	 *
	 * @throws UDFNotRegisteredException
	 *             if the user-defined function is not registered.
	 *
	 * @throws UDFException
	 *             If function is different than expected.
	 */
	private UDFInfo getFunctionBody( String userDefinedType, String functionName, ProcessConstants.AdeptDataType expectedReturnType ) throws UDFException, UDFNotRegisteredException
	{
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			con = this.getDataSource().getConnection( true );
			stmt = con.prepareStatement( "SELECT returnType, body, implLang FROM userDefinedFunctions" + " WHERE userDefinedtype = ? AND functionName = ?" );

			stmt.setString( 1, userDefinedType );
			stmt.setString( 2, functionName );

			rs = stmt.executeQuery();

			// Only the first matching row is read; if several rows share type and function name,
			// which one is used depends on the database.
			if ( !rs.next() ) throw new UDFNotRegisteredException();

			boolean correctReturnType = true;

			// Check return type.
			String realReturnType = rs.getString( "returnType" );
			// wasNull must be checked right after getString on the same column to distinguish a
			// void function from one with a type.
			if ( rs.wasNull() )
			{
				// No return type (-> void).
				if ( expectedReturnType != null ) // expected a return type
				{
					correctReturnType = false;
				}
			}
			else
			{
				// Also fails when a void call meets a typed function, because getType's result is
				// then compared with null.
				if ( DbDataAccess.getType( realReturnType ) != expectedReturnType )
				{
					correctReturnType = false;
				}
			}

			// For a void function the message reads with null as the type, as realReturnType is
			// null there.
			if ( !correctReturnType ) throw new UDFException( String.format( "Function's return type is %s.", realReturnType ) );

			Clob function = rs.getClob( "body" );
			String language = rs.getString( "implLang" );
			// read the CLOB contents while the connection is still open
			String body = function.getSubString( 1, (int) function.length() );

			rs = JDBCTools.close( rs );
			stmt = JDBCTools.close( stmt );
			con = JDBCTools.close( con );

			return new UDFInfo( body, language );
		}
		catch ( SQLException e )
		{
			throw new InternalServiceException( "Error while communicating with the database.", e );
		}
		finally
		{
			JDBCTools.closeQuietly( con, stmt, rs );
		}
	}

	/**
	 * Holds the function body and its implementation language as read from the
	 * userDefinedFunctions table.
	 */
	private static class UDFInfo
	{
		private String function;
		private String language;

		public UDFInfo( String function, String language )
		{
			this.function = function;
			this.language = language;
		}

		public String getFunction()
		{
			return function;
		}

		public String getLanguage()
		{
			return language;
		}
	}
}
