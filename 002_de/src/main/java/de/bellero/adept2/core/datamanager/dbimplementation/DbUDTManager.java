package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.UDTManager;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Logger;

/**
 * Implementation of {@link UDTManager} for DB-based ADEPT servers. The user defined types are the
 * rows of the table <code>dataTypes</code> with <code>isUserDefined &lt;&gt; 0</code> (the primitive
 * types are rows with <code>isUserDefined = 0</code>), their functions the rows of
 * <code>userDefinedFunctions</code>, which {@link DbUDFExecution} reads.
 */
public class DbUDTManager implements UDTManager
{
	/** Whether a data type is registered and whether it is user defined. */
	private static final String SelectDataType = "SELECT isUserDefined FROM dataTypes WHERE dataType = ?";

	/** Removes all functions of a type. */
	private static final String DeleteUDFsOfType = "DELETE FROM userDefinedFunctions WHERE userDefinedtype = ?";

	/** The logger. */
	protected final Logger logger;

	/** The data manager providing the data source and the session bracketing. */
	protected final DbDataManager dataManager;

	/**
	 * Creates the UDT management for the given data manager.
	 *
	 * @param dataManager
	 *            the {@link DbDataManager} providing the data source
	 */
	public DbUDTManager(DbDataManager dataManager)
	{
		this.logger = dataManager.getClassSpecificJulLogger(this.getClass());
		this.dataManager = dataManager;
	}

	@Override
	public void registerUserDefinedType(SessionToken session, String udtName)
	{
		ArgChecks.notNull(udtName, "udtName");
		if (udtName.trim().isEmpty() || AdeptDataType.USERDEFINED != DbDataAccess.getType(udtName))
		{
			throw new IllegalArgumentException(String.format("'%s' is no valid name of a user defined type.", udtName));
		}
		dataManager.sessionActive(session);
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		try
		{
			con = dataManager.getDataSource().getConnection(false);
			if (null != readIsUserDefined(con, udtName))
			{
				throw new IllegalArgumentException(String.format("The data type '%s' is registered already.", udtName));
			}
			stmt = con.prepareStatement(DbDataManagerSQLHelper.InsertDataType);
			stmt.setString(1, udtName);
			stmt.executeUpdate();
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
			logger.fine(String.format("User defined type '%s' registered.", udtName));
		}
		catch (SQLException e)
		{
			throw new InternalServiceException(String.format("Could not register the user defined type '%s'.", udtName), e);
		}
		finally
		{
			JDBCTools.closeQuietly(stmt);
			JDBCTools.closeQuietly(con);
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public boolean isUserDefinedTypeRegistered(SessionToken session, String udtName)
	{
		ArgChecks.notNull(udtName, "udtName");
		dataManager.sessionActive(session);
		ExtendedConnection con = null;
		try
		{
			con = dataManager.getDataSource().getConnection(true);
			Boolean userDefined = readIsUserDefined(con, udtName);
			con = JDBCTools.close(con);
			return Boolean.TRUE.equals(userDefined);
		}
		catch (SQLException e)
		{
			throw new InternalServiceException(String.format("Could not read the data type '%s'.", udtName), e);
		}
		finally
		{
			JDBCTools.closeQuietly(con);
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public int getUsageCount(SessionToken session, String udtName)
	{
		ArgChecks.notNull(udtName, "udtName");
		dataManager.sessionActive(session);
		ExtendedConnection con = null;
		try
		{
			con = dataManager.getDataSource().getConnection(true);
			requireUserDefined(con, udtName);
			int ret = readUsageCount(con, udtName);
			con = JDBCTools.close(con);
			return ret;
		}
		catch (SQLException e)
		{
			throw new InternalServiceException(String.format("Could not read the usage of the data type '%s'.", udtName), e);
		}
		finally
		{
			JDBCTools.closeQuietly(con);
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public void unregisterUserDefinedType(SessionToken session, String udtName)
	{
		ArgChecks.notNull(udtName, "udtName");
		dataManager.sessionActive(session);
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		try
		{
			con = dataManager.getDataSource().getConnection(false);
			requireUserDefined(con, udtName);
			int used = readUsageCount(con, udtName);
			if (0 < used)
			{
				String msg = "The user defined type '%s' is used by %d data element(s) and cannot be removed.";
				throw new IllegalStateException(String.format(msg, udtName, used));
			}

			stmt = con.prepareStatement(DeleteUDFsOfType);
			stmt.setString(1, udtName);
			stmt.executeUpdate();
			stmt = JDBCTools.close(stmt);

			stmt = con.prepareStatement(DbDataManagerSQLHelper.DeleteDataType);
			stmt.setString(1, udtName);
			stmt.executeUpdate();
			stmt = JDBCTools.close(stmt);

			con = JDBCTools.close(con);
			logger.fine(String.format("User defined type '%s' removed.", udtName));
		}
		catch (SQLException e)
		{
			throw new InternalServiceException(String.format("Could not remove the user defined type '%s'.", udtName), e);
		}
		finally
		{
			JDBCTools.closeQuietly(stmt);
			JDBCTools.closeQuietly(con);
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public void registerFunction(SessionToken session, String udtName, String functionName, AdeptDataType returnType,
			String returnUdtName, String body, String implementationLanguage)
	{
		ArgChecks.notNull(udtName, "udtName");
		ArgChecks.notNull(functionName, "functionName");
		ArgChecks.notNull(body, "body");
		ArgChecks.notNull(implementationLanguage, "implementationLanguage");

		final String returnTypeName;
		if (null == returnType)
		{
			returnTypeName = null;
		}
		else if (AdeptDataType.USERDEFINED == returnType)
		{
			ArgChecks.notNull(returnUdtName, "returnUdtName");
			if (AdeptDataType.USERDEFINED != DbDataAccess.getType(returnUdtName))
			{
				throw new IllegalArgumentException(String.format("'%s' is no name of a user defined type.", returnUdtName));
			}
			returnTypeName = returnUdtName;
		}
		else
		{
			returnTypeName = DbDataAccess.getTypeRepresentation(returnType);
			if (null == returnTypeName)
			{
				throw new IllegalArgumentException(String.format("The return type '%s' is not supported.", returnType));
			}
		}

		dataManager.sessionActive(session);
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		try
		{
			con = dataManager.getDataSource().getConnection(false);
			requireUserDefined(con, udtName);
			if (existsFunction(con, udtName, functionName))
			{
				String msg = "The function '%s' of the user defined type '%s' is registered already.";
				throw new IllegalArgumentException(String.format(msg, functionName, udtName));
			}

			stmt = con.prepareStatement(DbDataManagerSQLHelper.InsertUDF);
			stmt.setString(1, udtName);
			stmt.setString(2, functionName);
			if (null == returnTypeName)
			{
				stmt.setNull(3, Types.VARCHAR);
			}
			else
			{
				stmt.setString(3, returnTypeName);
			}
			stmt.setCharacterStream(4, new StringReader(body), body.length());
			stmt.setString(5, implementationLanguage);
			stmt.executeUpdate();
			stmt = JDBCTools.close(stmt);

			con = JDBCTools.close(con);
			logger.fine(String.format("Function '%s' of the user defined type '%s' registered.", functionName, udtName));
		}
		catch (SQLException e)
		{
			String msg = "Could not register the function '%s' of the user defined type '%s'.";
			throw new InternalServiceException(String.format(msg, functionName, udtName), e);
		}
		finally
		{
			JDBCTools.closeQuietly(stmt);
			JDBCTools.closeQuietly(con);
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public boolean isFunctionRegistered(SessionToken session, String udtName, String functionName)
	{
		ArgChecks.notNull(udtName, "udtName");
		ArgChecks.notNull(functionName, "functionName");
		dataManager.sessionActive(session);
		ExtendedConnection con = null;
		try
		{
			con = dataManager.getDataSource().getConnection(true);
			boolean ret = existsFunction(con, udtName, functionName);
			con = JDBCTools.close(con);
			return ret;
		}
		catch (SQLException e)
		{
			String msg = "Could not read the function '%s' of the user defined type '%s'.";
			throw new InternalServiceException(String.format(msg, functionName, udtName), e);
		}
		finally
		{
			JDBCTools.closeQuietly(con);
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public boolean unregisterFunction(SessionToken session, String udtName, String functionName)
	{
		ArgChecks.notNull(udtName, "udtName");
		ArgChecks.notNull(functionName, "functionName");
		dataManager.sessionActive(session);
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		try
		{
			con = dataManager.getDataSource().getConnection(false);
			stmt = con.prepareStatement(DbDataManagerSQLHelper.DeleteUDF);
			stmt.setString(1, udtName);
			stmt.setString(2, functionName);
			int deleted = stmt.executeUpdate();
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
			return 0 < deleted;
		}
		catch (SQLException e)
		{
			String msg = "Could not remove the function '%s' of the user defined type '%s'.";
			throw new InternalServiceException(String.format(msg, functionName, udtName), e);
		}
		finally
		{
			JDBCTools.closeQuietly(stmt);
			JDBCTools.closeQuietly(con);
			dataManager.sessionFinished(session);
		}
	}

	/**
	 * @return <code>null</code> if no data type of the name is registered, otherwise whether it is
	 *         user defined
	 */
	private Boolean readIsUserDefined(ExtendedConnection con, String dataType) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(SelectDataType);
			stmt.setString(1, dataType);
			rs = stmt.executeQuery();
			Boolean ret = rs.next() ? Boolean.valueOf(0 != rs.getInt(1)) : null;
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			return ret;
		}
		finally
		{
			JDBCTools.closeQuietly(stmt, rs);
		}
	}

	private void requireUserDefined(ExtendedConnection con, String udtName) throws SQLException
	{
		if (!Boolean.TRUE.equals(readIsUserDefined(con, udtName)))
		{
			throw new IllegalArgumentException(String.format("The user defined type '%s' is not registered.", udtName));
		}
	}

	private int readUsageCount(ExtendedConnection con, String dataType) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(DbDataManagerSQLHelper.SelectDataTypeCount);
			stmt.setString(1, dataType);
			rs = stmt.executeQuery();
			int ret = rs.next() ? rs.getInt("cnt") : 0;
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			return ret;
		}
		finally
		{
			JDBCTools.closeQuietly(stmt, rs);
		}
	}

	private boolean existsFunction(ExtendedConnection con, String udtName, String functionName) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(DbDataManagerSQLHelper.ExistsUDF);
			stmt.setString(1, udtName);
			stmt.setString(2, functionName);
			rs = stmt.executeQuery();
			boolean ret = rs.next() && 0 < rs.getInt("cnt");
			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			return ret;
		}
		finally
		{
			JDBCTools.closeQuietly(stmt, rs);
		}
	}
}
