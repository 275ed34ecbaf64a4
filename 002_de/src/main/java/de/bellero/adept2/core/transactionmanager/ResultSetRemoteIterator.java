package de.bellero.adept2.core.transactionmanager;

import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link RemoteIterator} over the rows of a result set of an iterator transaction (see
 * {@link TxManager#startIteratorTransaction(Object)}). Subclasses turn a row into an element by
 * {@link #getObject(ResultSet)}.
 * <p>
 * The rows are read when requested and kept, so the iterator can also go back. The iterator
 * registers at the result set, which keeps the connection open; the iterator is dropped when the
 * caller drops it or when it has not been used for its alive time. Dropping (or reading the last
 * row) closes the result set and its statement, drops the recursion tables the query used and
 * releases the connection.
 * 
 * @param <T>
 *            The type of the elements.
 */
public abstract class ResultSetRemoteIterator<T> implements RemoteIterator<List<T>> {

	/** The logger. */
	protected final Logger logger;

	/** The result set, <code>null</code> once its resources have been released. */
	private ManagedResultSet resultSet;

	/** The recursion tables the query of the result set uses, may be <code>null</code>. */
	private final String[] recTables;

	/** The time in milliseconds the iterator is kept after its last use. */
	private long aliveTime;

	/** The time of the last use. */
	private long lastAccess;

	/** The elements read so far, <code>null</code> once dropped. */
	private List<T> elements;

	/** The index of the next element to return. */
	private int current;

	/**
	 * @param resultSet
	 *            The result set of an iterator transaction.
	 * @param aliveTime
	 *            The time in milliseconds the iterator is kept after its last use.
	 * @throws DataSourceException
	 *             If the iterator cannot be registered.
	 */
	protected ResultSetRemoteIterator(ManagedResultSet resultSet, long aliveTime) throws DataSourceException {
		this(resultSet, aliveTime, null);
	}

	/**
	 * @param resultSet
	 *            The result set of an iterator transaction.
	 * @param aliveTime
	 *            The time in milliseconds the iterator is kept after its last use.
	 * @param recTables
	 *            The recursion tables the query of the result set uses; they are dropped with the
	 *            iterator. May be <code>null</code>.
	 * @throws DataSourceException
	 *             If the iterator cannot be registered.
	 */
	protected ResultSetRemoteIterator(ManagedResultSet resultSet, long aliveTime, String[] recTables)
			throws DataSourceException {
		ArgChecks.notNull(resultSet, "resultSet");
		this.logger = LoggerTools.getLogger(this);
		this.resultSet = resultSet;
		// Copied, so later changes to the caller's array do not change which tables are dropped.
		this.recTables = (recTables == null) ? null : recTables.clone();
		this.aliveTime = aliveTime;
		// The alive time counts from construction until the first use.
		this.lastAccess = System.currentTimeMillis();
		this.elements = new ArrayList<>();
		this.current = 0;
		try {
			// Registered last, so every field is set once the result set holds the iterator; only
			// runtime exceptions are wrapped.
			resultSet.registerRemoteIterator(this, aliveTime);
		} catch (RuntimeException ex) {
			throw new DataSourceException("The remote iterator cannot be registered at its result set.", ex);
		}
	}

	/**
	 * Turns the current row of the result set into an element.
	 * 
	 * @param resultSet
	 *            The result set positioned at the row.
	 * @return The element.
	 * @throws SQLException
	 *             If the row cannot be read.
	 * @throws DataSourceException
	 *             If the element cannot be built.
	 */
	protected abstract T getObject(ResultSet resultSet) throws SQLException, DataSourceException;

	@Override
	public synchronized List<T> getNext(int count) throws DataSourceException {
		ArgChecks.positive(count, "count");
		checkNotDropped();
		touch();

		// the elements up to current + count are needed
		long needed = (long) this.current + count;
		readUpTo(needed > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) needed);

		List<T> ret = null;
		// Returns null, not an empty list, when no element is left.
		if (this.current < this.elements.size()) {
			// The minimum with an int size always fits into int.
			int end = (int) Math.min(needed, this.elements.size());
			ret = new ArrayList<>(this.elements.subList(this.current, end));
			this.current = end;
		}
		return ret;
	}

	@Override
	public synchronized List<T> getNext(int count, int start) throws DataSourceException {
		ArgChecks.positive(count, "count");
		ArgChecks.notNegative(start, "start");
		checkNotDropped();

		// Rows up to start are read first, so start is checked against the elements that exist;
		// start equal to the size is allowed, and then getNext returns null if no row follows.
		readUpTo(start);
		if (start > this.elements.size()) {
			String msg = "Cannot retrieve next %1$d elements starting from %2$d since %2$d does not refer to an existing element.";
			throw new IllegalArgumentException(String.format(msg, count, start));
		}
		this.current = start;
		return getNext(count);
	}

	@Override
	public synchronized List<T> getPrevious(int count) throws DataSourceException {
		ArgChecks.positive(count, "count");
		checkNotDropped();
		touch();

		List<T> ret = null;
		// Going back only uses kept elements and never reads rows: current 3 and count 5 give
		// start 0 and three elements.
		if (this.current > 0) {
			int start = Math.max(0, this.current - count);
			ret = new ArrayList<>(this.elements.subList(start, this.current));
			this.current = start;
		}
		return ret;
	}

	@Override
	public synchronized List<T> getAll() throws DataSourceException {
		checkNotDropped();
		touch();

		// Reading every row also releases the database resources when the end is reached.
		readUpTo(Integer.MAX_VALUE);
		this.current = 0;
		return new ArrayList<>(this.elements);
	}

	/**
	 * The rows are read when requested, so they may show changes made after the query.
	 */
	@Override
	public boolean isSnapshot() {
		return false;
	}

	/**
	 * The rows read are kept, so the iterator can go back.
	 */
	@Override
	public boolean isForwardOnly() {
		return false;
	}

	@Override
	public synchronized long getRemainingAliveTime() {
		// Once released (after a drop or after the last row), the iterator reports itself as
		// expired, even though kept elements can still be read.
		if (this.resultSet == null) {
			return Long.MIN_VALUE;
		}
		return this.lastAccess + this.aliveTime - System.currentTimeMillis();
	}

	@Override
	public synchronized long keepAlive(long aliveTime) throws DataSourceException {
		if (this.resultSet == null) {
			return -1;
		}
		// A negative alive time drops the iterator at once.
		if (aliveTime < 0) {
			drop();
			return 0;
		}
		this.aliveTime = aliveTime;
		this.lastAccess = System.currentTimeMillis();
		return aliveTime;
	}

	@Override
	public synchronized void drop() throws DataSourceException {
		// The elements are cleared even if releasing fails, so every later call fails in
		// checkNotDropped.
		try {
			release();
		} finally {
			this.elements = null;
			this.current = 0;
		}
	}

	/**
	 * Reads rows until the given number of elements is available or the rows are exhausted; at the
	 * end the database resources are released.
	 */
	private void readUpTo(int count) throws DataSourceException {
		// After release, only the kept elements are served.
		if (this.resultSet == null) {
			return;
		}
		try {
			while (this.elements.size() < count) {
				if (!this.resultSet.next()) {
					// Released at the end of the rows, so the connection is freed without waiting
					// for a drop.
					release();
					break;
				}
				this.elements.add(getObject(this.resultSet));
			}
		} catch (SQLException ex) {
			throw new DataSourceException("Reading the next elements of the remote iterator failed.", ex);
		}
	}

	/**
	 * Closes the result set and its statement, drops the recursion tables and notifies the result
	 * set that the iterator is dropped, which releases the connection.
	 */
	private void release() throws DataSourceException {
		ManagedResultSet rs = this.resultSet;
		if (rs == null) {
			return;
		}
		// Cleared before closing, so a second release (a drop after the last row, or a retry after
		// a failure) does nothing.
		this.resultSet = null;

		Statement stmt = null;
		ManagedExtendedConnection con = null;
		try {
			// Fetched before closing, since a closed result set may throw on getStatement.
			stmt = rs.getStatement();
			con = (stmt == null) ? null : ((ManagedStatement) stmt).getConnection();
		} catch (SQLException | RuntimeException ex) {
			this.logger.log(Level.FINE, "The statement of the remote iterator cannot be determined.", ex);
		}

		// The outer finally notifies the result set even if closing or dropping tables throws, so
		// the connection is always released.
		try {
			try {
				rs.close();
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ex) {
				this.logger.log(Level.WARNING, "Closing the result set of a remote iterator failed. Ignoring it.", ex);
			}

			// Each table is dropped on its own, so one failure does not keep the others.
			if (this.recTables != null && con != null) {
				for (String recTable : this.recTables) {
					try {
						con.dropRecursionTable(recTable);
					} catch (SQLException | RuntimeException ex) {
						String msg = "Dropping the recursion table '%s' of a remote iterator failed. Ignoring it.";
						this.logger.log(Level.WARNING, String.format(msg, recTable), ex);
					}
				}
			}
		} finally {
			rs.remoteIteratorDropped(this);
		}
	}

	private void touch() {
		this.lastAccess = System.currentTimeMillis();
	}

	private void checkNotDropped() {
		// A null list marks a dropped iterator; a merely released one still works.
		if (this.elements == null) {
			throw new IllegalStateException("Iterator has already been dropped. No iteration is possible any more.");
		}
	}
}
