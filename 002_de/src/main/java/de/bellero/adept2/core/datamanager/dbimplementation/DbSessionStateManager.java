/*
 * Stores and reads serialized session-state bytes in the database. Each state is tied to a
 * savepoint row, which is identified by an instance UUID split across two long columns, a node id
 * and an iteration. Each public method marks the session active, opens a connection and delegates
 * to a protected overload that takes the connection and runs the SQL. It then closes the
 * connection and marks the session finished in an outer finally block. SQL failures are rethrown
 * as InternalServiceException. Storing first calls createSavepoint to get the savepoint id, then
 * writes the state against it.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.SessionStateManager;
import de.bellero.adept2.model.common.communication.ServerInputStream;
import de.bellero.adept2.model.common.communication.ServerStream;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DbSessionStateManager extends DbDataAccess implements SessionStateManager
{

	/**
	 * Default constructor.
	 * 
	 * @param dataManager
	 *            The {@link DbDataManager}.
	 */
	public DbSessionStateManager( DbDataManager dataManager )
	{
		super( dataManager );
	}

	@Override
	public String getLastSavepoint( SessionToken session, UUID instanceLogId, int nodeId, int iteration )
	{
		
		ArgChecks.notNull( instanceLogId, "instanceLogId" );
		
		// Called before the outer try, so the sessionFinished call in the outer finally only runs
		// after activation has succeeded.
		super.sessionActive( session );
		
		ExtendedConnection con = null;
				
		try
		{
			try
			{
				con = getDataSource().getConnection( true );

				String ret = getLastSavepoint( con, instanceLogId, nodeId, iteration );

				// Closing inside the try means a failure during close is handled like any other
				// SQL failure; the finally block then works on whatever reference this assignment
				// leaves.
				con = JDBCTools.close( con );
				return ret;
			}
			catch ( SQLException e )
			{
				String msg = "Database access failed when getting the name of the last savepoint.";
				throw new InternalServiceException( msg, e );
			}
			finally
			{
				JDBCTools.closeQuietly( con );
			}
		}
		finally
		{
			super.sessionFinished( session );
		}
	}

	/**
	 * Returns the name of the most recently created named savepoint for this instance, node and
	 * iteration, or null if there is none; rows with a null savepointName are skipped by the
	 * query.
	 */
	protected String getLastSavepoint( ExtendedConnection con, UUID instanceLogId, int nodeId, int iteration ) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String ret = null;

		try
		{
			// savepoint strings in a descending order -> get the name
			// of the most recent savepoint
			stmt = con.prepareStatement( "SELECT savepointName FROM DM_Savepoint sp WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ?"
					+ " AND savepointName IS NOT NULL" + " ORDER BY createTime DESC" );

			// The UUID is matched through two columns: its most significant 64 bits go to
			// instanceID_hi and its least significant 64 bits go to instanceID_lo.
			stmt.setLong( 1, instanceLogId.getMostSignificantBits() );
			stmt.setLong( 2, instanceLogId.getLeastSignificantBits() );
			stmt.setInt( 3, nodeId );
			stmt.setInt( 4, iteration );
			// Only the first row of the descending result is read, so a small fetch size is
			// enough.
			stmt.setFetchSize( 2 );

			rs = stmt.executeQuery();
			if ( rs.next() )
			{
				ret = rs.getString( 1 );
			}

			rs = JDBCTools.close( rs );
			stmt = JDBCTools.close( stmt );

			return ret;
		}
		finally
		{
			JDBCTools.closeQuietly( stmt, rs );
		}
	}

	@Override
	public List<String> getSavepoints( SessionToken session, UUID instanceLogId, int nodeId, int iteration )
	{
		
		ArgChecks.notNull( instanceLogId, "instanceLogId" );
		
		super.sessionActive( session );

		ExtendedConnection con = null;
				
		try
		{
			try
			{
				con = getDataSource().getConnection( true );

				List<String> ret = getSavepoints( con, instanceLogId, nodeId, iteration );

				con = JDBCTools.close( con );
				return ret;
			}
			catch ( SQLException e )
			{
				String msg = "Database access failed when getting stored savepoints.";
				throw new InternalServiceException( msg, e );
			}
			finally
			{
				JDBCTools.closeQuietly( con );
			}
		}
		finally
		{
			super.sessionFinished( session );
		}
	}

	/**
	 * Lists the names of all named savepoints in creation order, oldest first, and returns an
	 * empty list when none match.
	 */
	protected List<String> getSavepoints( ExtendedConnection con, UUID instanceLogId, int nodeId, int iteration ) throws SQLException
	{
		// Repeated here because this overload can be called directly with a caller-supplied
		// connection, bypassing the public method's checks.
		ArgChecks.notNull( instanceLogId, "instanceLogId" );

		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<String> ret = new ArrayList<>();

		try
		{
			stmt = con.prepareStatement( "SELECT savepointName FROM DM_Savepoint sp WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ?" + " AND savepointName IS NOT NULL" + " ORDER BY createTime ASC" );

			stmt.setLong( 1, instanceLogId.getMostSignificantBits() );
			stmt.setLong( 2, instanceLogId.getLeastSignificantBits() );
			stmt.setInt( 3, nodeId );
			stmt.setInt( 4, iteration );

			stmt.setFetchSize( 50 );

			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				ret.add( rs.getString( 1 ) );
			}

			rs = JDBCTools.close( rs );
			stmt = JDBCTools.close( stmt );

			return ret;
		}
		finally
		{
			JDBCTools.closeQuietly( stmt, rs );
		}
	}

	@Override
	public void storeSessionState( SessionToken session, String savepoint, UUID instanceLogId, int nodeId, int iteration, byte[] sessionState )
	{
		// A null savepoint stands for the unnamed savepoint; a non-null name must not be empty.
		ArgChecks.nullOrNotEmpty( savepoint, "savepoint" );
		ArgChecks.notNull( instanceLogId, "instanceLogId" );

		super.sessionActive( session );
		ExtendedConnection con = null;
		try
		{
			try
			{
				con = getDataSource().getConnection( false );

				// The pair holds the savepoint row id and a flag saying whether a state row may
				// already exist for it; both are passed on unchanged.
				Pair<Long, Boolean> sp = createSavepoint( session, con, savepoint, instanceLogId, nodeId, iteration );
				storeSessionState( con, sp.getFirst().longValue(), sp.getSecond().booleanValue(), sessionState );

				con = JDBCTools.close( con );
			}
			catch ( SQLException e )
			{
				String msg = "Database access failed when storing the session state.";
				throw new InternalServiceException( msg, e );
			}
			finally
			{
				JDBCTools.closeQuietly( con );
			}
		}
		finally
		{
			super.sessionFinished( session );
		}
	}

	/**
	 * If checkExistence is false, a new row is inserted directly. If it is true, an existing row
	 * is updated, or deleted when sessionState is null, and a missing row is inserted. For
	 * example, a second store of null for the same savepoint removes the earlier bytes.
	 */
	protected void storeSessionState( ExtendedConnection con, long sp, boolean checkExistence, byte[] sessionState ) throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			if ( checkExistence )
			{
				stmt = con.prepareStatement( "SELECT sessionState FROM  DM_SessionState WHERE savepoint_ID = ?" );

				stmt.setLong( 1, sp );
				rs = stmt.executeQuery();
				if ( rs.next() )
				{
					// UPDATE existing entry
					rs = JDBCTools.close( rs );

					// A null state deletes the row, so a later retrieve for this savepoint yields
					// an empty array.
					if ( sessionState != null )
					{
						stmt = JDBCTools.close( stmt );
						stmt = con.prepareStatement( "UPDATE DM_SessionState SET sessionState = ? WHERE savepoint_ID = ?" );
						stmt.setBytes( 1, sessionState );
						stmt.setLong( 2, sp );
						stmt.execute();

					}
					else
					{ // delete state in case of null
						stmt = JDBCTools.close( stmt );
						stmt = con.prepareStatement( "DELETE FROM DM_SessionState WHERE savepoint_ID = ?" );
						stmt.setLong( 1, sp );
						stmt.execute();
					}
				}
				else
				{
					// INSERT new entry
					stmt = JDBCTools.close( stmt );
					stmt = con.prepareStatement( "INSERT INTO DM_SessionState (sessionState, savepoint_ID) VALUES(?, ?)" );
					stmt.setBytes( 1, sessionState );
					stmt.setLong( 2, sp );
					stmt.execute();
				}
				rs = JDBCTools.close( rs );
			}
			else
			{
				// INSERT new entry
				stmt = con.prepareStatement( "INSERT INTO DM_SessionState (sessionState, savepoint_ID) VALUES(?, ?)" );
				stmt.setBytes( 1, sessionState );
				stmt.setLong( 2, sp );
				stmt.execute();
			}

			rs = JDBCTools.close( rs );
			stmt = JDBCTools.close( stmt );
		}
		finally
		{
			JDBCTools.closeQuietly( stmt, rs );
		}
	}

	@Override
	public byte[] retrieveSessionState( SessionToken session, String savepoint, UUID instanceLogId, int nodeId, int iteration )
	{
		
		ArgChecks.nullOrNotEmpty( savepoint, "savepoint" );
		ArgChecks.notNull( instanceLogId, "instanceLogId" );
		
		super.sessionActive( session );

		ExtendedConnection con = null;
				
		try
		{
			try
			{
				con = getDataSource().getConnection( true );

				byte[] ret = retrieveSessionState( con, savepoint, instanceLogId, nodeId, iteration );

				con = JDBCTools.close( con );
				return ret;
			}
			catch ( SQLException e )
			{
				String msg = "Database access failed when retrieving session state.";
				throw new InternalServiceException( msg, e );
			}
			finally
			{
				JDBCTools.closeQuietly( con );
			}
		}
		finally
		{
			super.sessionFinished( session );
		}
	}

	/**
	 * Returns the stored bytes for the named savepoint, or for the unnamed one when savepoint is
	 * null.
	 */
	protected byte[] retrieveSessionState( ExtendedConnection con, String savepoint, UUID instanceLogId, int nodeId, int iteration ) throws SQLException
	{
		ArgChecks.notNull( instanceLogId, "instanceLogId" );

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try
		{
			// Two query texts are needed because "savepointName = ?" bound to null never matches
			// in SQL; the unnamed savepoint is found with IS NULL instead.
			if ( savepoint != null )
			{
				pstmt = con.prepareStatement( "SELECT sessionState FROM DM_SessionState ss JOIN DM_Savepoint sp ON ss.savepoint_ID = sp.ID_"
						+ " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName = ?" );
			}
			else
			{
				pstmt = con.prepareStatement( "SELECT sessionState FROM DM_SessionState ss JOIN DM_Savepoint sp ON ss.savepoint_ID = sp.ID_"
						+ " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName IS NULL" );
			}

			pstmt.setLong( 1, instanceLogId.getMostSignificantBits() );
			pstmt.setLong( 2, instanceLogId.getLeastSignificantBits() );
			pstmt.setInt( 3, nodeId );
			pstmt.setInt( 4, iteration );

			// Only the named query has a fifth parameter.
			if ( savepoint != null ) pstmt.setString( 5, savepoint );

			pstmt.setFetchSize( 2 );

			rs = pstmt.executeQuery();

			byte[] ret;
			// Callers never receive null: a missing row and a NULL column both produce a
			// zero-length array, and only the first matching row is used.
			if ( rs.next() )
			{
				ret = rs.getBytes( 1 );
				if ( ret == null ) ret = new byte[0];
			}
			else
			{
				ret = new byte[0];
			}

			rs = JDBCTools.close( rs );
			pstmt = JDBCTools.close( pstmt );

			return ret;
		}
		finally
		{
			JDBCTools.closeQuietly( pstmt, rs );
		}
	}

	@Override
	public ServerStream retrieveSessionStateIncrementally( SessionToken session, String savepoint, UUID instanceLogId, int nodeId, int iteration )
	{
		// The whole state is loaded into memory first, and the stream is then built over that byte
		// array.
		byte[] ret = retrieveSessionState( session, savepoint, instanceLogId, nodeId, iteration );
		return new ServerInputStream( new ByteArrayInputStream( ret ) );
	}

}
