package de.bellero.adept2.base.dbaccess.wrapper;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.util.ArgChecks;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper for a {@link ExtendedConnection} that has
 * <ul>
 * <li>the capability to cache statements, and</li>
 * <li>the possibility to forbid unwrapping, ie. the unwrap
 * operation in {@link ExtendedConnectionGuard} returns null if unwrapping
 * is not allowed.</li>
 * </ul>
 * In this class, all {@link Statement}s, {@link PreparedStatement}s,
 * {@link CallableStatement}s, {@link DatabaseMetaData} objects etc. have to be
 * wrapped with the {@link #wrapStatement(Statement)}, {@link #wrapPreparedStatement(PreparedStatement)},
 * {@link #wrapCallableStatement(CallableStatement)}, {@link #wrapDatabaseMetaData(DatabaseMetaData)}
 * and {@link #wrapResultSet(ResultSet)}.
 */
public abstract class ExtendedConnectionGuard implements ExtendedConnection {

  /**
   * Is {@link java.sql.Wrapper#unwrap(Class)} supported or not? Set in the constructor.
   */
  protected final boolean unwrapAllowed;

  /**
   * Cache for the {@link PreparedStatementGuard}s, not used (closed, released,
   * ...) ones.
   */
  protected final Map<StatementData, PreparedStatementGuard> psCache;

  /**
   * Used {@link PreparedStatementGuard}s, not released.
   */
  protected final Map<PreparedStatementGuard, StatementData> usedPreSts;

  /**
   * Cache for the {@link CallableStatementGuard}s, not used (closed,
   * released, ...) ones.
   */
  protected final Map<StatementData, CallableStatementGuard> csCache;

  /**
   * Used {@link CallableStatementGuard}s, not released.
   */
  protected final Map<CallableStatementGuard, StatementData> usedCaSts;

  /**
   * The logger to which all messages from this {@link ExtendedConnectionGuard}
   * implementing class will go to, see {@link JDBCTools#generalise(SQLException, Logger)},
   * {@link JDBCTools#generaliseSQLClientInfoException(SQLClientInfoException, Logger)}
   * and the implementation of other classes that take a Logger parameter in
   * their constructor.
   */
  protected final Logger logger;

  /**
    * Creates a {@link ExtendedConnectionGuard}s. If statement caching shall be allowed,
    * set <code>cacheStatements</code> to <code>true</code>.
    *
    * @param cacheStatements
    *        Are {@link PreparedStatement}s and {@link CallableStatement}s
    *        allowed to be cached?
    * @param unwrapAllowed
    *        Is {@link java.sql.Wrapper#unwrap(Class)} supported or not?
    * @param logger
    *        see {@link ExtendedConnectionGuard#logger}
    */
  protected ExtendedConnectionGuard(boolean cacheStatements,
      boolean unwrapAllowed, Logger logger) {
    ArgChecks.notNull(logger, "logger");
    this.unwrapAllowed = unwrapAllowed;
    this.logger = logger;
    if (cacheStatements) {
      psCache = new HashMap<>();
      csCache = new HashMap<>();
      usedPreSts = new HashMap<>();
      usedCaSts = new HashMap<>();
    } else {
      psCache = null;
      csCache = null;
      usedPreSts = null;
      usedCaSts = null;
    }
  }

  /**
   * See {@link JDBCTools#generalise(SQLException, Logger)}.
   *
   * @param ex
   *        The exception to be generalized.
   * @return The generalized exception.
   */
  public SQLException generaliseSQLException(SQLException ex) {
    return JDBCTools.generalise(ex, logger);
  }


  /**
   * See {@link JDBCTools#generaliseSQLClientInfoException(SQLClientInfoException, Logger)}.
   *
   * @param ex
   *        The exception to be generalized.
   * @return The generalized exception.
   */
  public SQLClientInfoException
      generaliseSQLClientInfoException(SQLClientInfoException ex) {
    return JDBCTools.generaliseSQLClientInfoException(ex, logger);
  }

  /**
   * Return the {@link ExtendedConnection} to which the guard class will
   * delegate the functionality.
   *
   * @return The connection to delegate to.
   */
  protected ExtendedConnection getConnection() {
    return unwrapConnection();
  }

  /**
   * Close a {@link StatementGuard}. Will be cached if possible and not
   * already cached. Can be overridden.
   *
   * @param stmt
   *        The statement to be closed.
   */
  public void closeStatement(StatementGuard stmt) throws SQLException {
    // Caching applies only when the maps were created (cacheStatements true); all four maps are
    // either all set or all null, so checking psCache alone is enough to use usedPreSts too.
    if (stmt instanceof PreparedStatementGuard && psCache != null) {
      PreparedStatementGuard pStmt = (PreparedStatementGuard) stmt;
      synchronized (psCache) {
        // Removing from usedPreSts first marks the guard as no longer in use; a guard that was
        // never registered (for example one created with holdability or generated keys) gives null
        // here and is then closed directly without being cached.
        StatementData inf = usedPreSts.remove(pStmt);
        if (inf != null) {
          // The cache holds at most one idle guard per StatementData key, so a second guard for
          // the same SQL and result set type and concurrency competes with the one already stored.
          PreparedStatementGuard cacheContent = psCache.get(inf);
          if (cacheContent != null) {
            if (cacheContent.equals(pStmt)) {
              // do nothing, the statement is already in the cache
            } else {
              // If the stored guard is still handed out, this guard replaces it as the idle one
              // for the key; the displaced guard stays in usedPreSts and, when it is released, it
              // meets the same check with this guard as cacheContent.
              if (usedPreSts.containsKey(cacheContent)) {
                // put instead of cacheContent
                psCache.put(inf, pStmt);
              } else {
                // close unused statement
                pStmt.closeGuard();
              }
            }
          } else {
            // put in cache: newly "closed" statement
            psCache.put(inf, pStmt);
          }
        } else if (!psCache.containsValue(pStmt)) {
          // not registered and not an idle cached guard: close it
          pStmt.closeGuard();
        }
      }
    } else if (stmt instanceof CallableStatementGuard && csCache != null) {
      CallableStatementGuard cStmt = (CallableStatementGuard) stmt;
      synchronized (csCache) {
        // Same release protocol as for prepared statements, but guarded by csCache's own lock, so
        // prepared and callable bookkeeping never block each other.
        StatementData inf = usedCaSts.remove(cStmt);
        if (inf != null) {
          CallableStatementGuard cacheContent = csCache.get(inf);
          // There is no branch for a missing cache entry: a callable guard whose key has no cached
          // guard is only dropped from usedCaSts and stays open without being cached.
          if (cacheContent != null) {
            if (cacheContent.equals(cStmt)) {
              // put the statement into the cache again
              csCache.put(inf, cStmt);
            } else {
              if (usedCaSts.containsKey(cacheContent)) {
                // put instead of cacheContent
                csCache.put(inf, cStmt);
              } else {
                // close unused statement
                cStmt.closeGuard();
              }
            }
          }
        } else if (!csCache.containsValue(cStmt)) {
          // not registered and not an idle cached guard: close it
          cStmt.closeGuard();
        }
      }
    } else {
      // Plain statements, and any statement when caching is off, are closed directly and never
      // reused.
      stmt.closeGuard();
    }
  }

  /**
   * Closes all statements in {@link #psCache} and {@link #csCache} and
   * clears these as well as {@link #usedCaSts} and {@link #usedPreSts}.
   */
  protected void closeStatements()  {
    if (psCache != null) {
      synchronized (psCache) {
        // Only guards in psCache are closed; guards still handed out but displaced from psCache
        // are only forgotten when usedPreSts is cleared below.
        for (PreparedStatementGuard guard : psCache.values()) {
          // Each close failure is logged and skipped so one broken statement does not leave the
          // remaining cached statements open.
          try {
            guard.closeGuard();
          } catch (SQLException sqle) {
            String msg = "An SQLException occurred when closing cached "
                + "prepared statements. Logging and ignoring it.";
            logger.log(Level.WARNING, msg, sqle);
          } catch (RuntimeException re) {
            String msg = "An unexpected runtime exception occurred when "
                + "closing prepared statements. Logging and ignoring it.";
            logger.log(Level.WARNING, msg, re);
          }
        }
        // Both maps are cleared under the same lock so no caller can find a closed guard in the
        // cache afterwards.
        psCache.clear();
        usedPreSts.clear();
      }
    }
    if (csCache != null) {
      synchronized (csCache) {
        for (CallableStatementGuard guard : csCache.values()) {
          try {
            guard.closeGuard();
          } catch (SQLException sqle) {
            String msg = "An SQLException occurred when closing cached "
                + "callable statements. Logging and ignoring it.";
            logger.log(Level.WARNING, msg, sqle);
          } catch (RuntimeException re) {
            String msg = "An unexpected runtime exception occurred when "
                + "closing callable statements. Logging and ignoring it.";
            logger.log(Level.WARNING, msg, re);
          }
        }
        csCache.clear();
        usedCaSts.clear();
      }
    }
  }


  /**
   * Returns the wrapped {@link ExtendedConnection} which is used by
   * {@link #getConnection()}.
   *
   * @return The wrapped connection.
   */
  protected abstract ExtendedConnection unwrapConnection();

  /**
   * Returns a {@link StatementGuard} for a given {@link Statement}.
   *
   * @param stmt
   *        The {@link Statement} to be wrapped.
   * @return A wrapped {@link StatementGuard}.
   */
  protected abstract StatementGuard wrapStatement(Statement stmt);

  /**
   * Returns a {@link PreparedStatementGuard} for a given {@link PreparedStatement}.
   *
   * @param stmt
   *        The {@link PreparedStatement} to be wrapped.
   * @return A wrapped {@link PreparedStatementGuard}.
   */
  protected abstract PreparedStatementGuard wrapPreparedStatement(PreparedStatement stmt);

  /**
   * Returns a {@link CallableStatementGuard} for a given {@link CallableStatement}.
   *
   * @param stmt
   *        The {@link CallableStatement} to be wrapped.
   * @return A wrapped {@link CallableStatementGuard}.
   */
  protected abstract CallableStatementGuard wrapCallableStatement(CallableStatement stmt);

  /**
   * Returns a {@link DatabaseMetaDataGuard} for a given
   * {@link DatabaseMetaData}.
   *
   * @param metaData
   *        The {@link DatabaseMetaData} to be wrapped.
   * @return A wrapped {@link DatabaseMetaDataGuard}.
   */
  protected abstract DatabaseMetaDataGuard wrapDatabaseMetaData(DatabaseMetaData metaData);

  /**
   * Returns a {@link ResultSetGuard} for a given
   * {@link ResultSet}.
   *
   * @param rs
   *        The ResultSet to be wrapped.
   * @return The wrapped ResultSetGuard.
   */
  protected abstract ResultSetGuard wrapResultSet(ResultSet rs);


  /**
   * Returns the {@link Statement} wrapped by the given {@link StatementGuard}.
   *
   * @param stmtGuard
   *        The wrapped {@link StatementGuard}.
   * @return The unwrapped {@link Statement}.
   */
  protected final Statement unwrapStatement(StatementGuard stmtGuard) {
    return stmtGuard.unwrapStatement();
  }

  /**
   * Returns the {@link PreparedStatement} wrapped by the given
   * {@link PreparedStatementGuard}.
   *
   * @param stmtGuard
   *        The wrapped {@link PreparedStatementGuard}.
   * @return The unwrapped {@link PreparedStatement}.
   */
  protected final PreparedStatement unwrapPreparedStatement(
      PreparedStatementGuard stmtGuard) {
    return stmtGuard.unwrapStatement();
  }

  /**
   * Returns the {@link CallableStatement} wrapped by the given
   * {@link CallableStatementGuard}.
   *
   * @param stmtGuard
   *        The wrapped {@link CallableStatementGuard}.
   * @return The unwrapped {@link CallableStatement}.
   */
  protected final CallableStatement unwrapCallableStatement(
      CallableStatementGuard stmtGuard) {
    return stmtGuard.unwrapStatement();
  }

  /**
   * Returns the {@link DatabaseMetaData} wrapped by the given
   * {@link DatabaseMetaDataGuard}.
   *
   * @param metaDataGuard
   *        The wrapped {@link DatabaseMetaDataGuard}.
   * @return The unwrapped {@link DatabaseMetaData}.
   */
  protected final DatabaseMetaData unwrapDatabaseMetaData(
      DatabaseMetaDataGuard metaDataGuard) {
    return metaDataGuard.unwrapDatabaseMetaData();
  }

  /**
   * Returns the {@link ResultSet} wrapped by the given {@link ResultSetGuard}.
   *
   * @param rsGuard
   *        The wrapped {@link ResultSetGuard}.
   * @return The unwrapped {@link ResultSet}.
   */
  protected final ResultSet unwrapResultSet(ResultSetGuard rsGuard) {
    return rsGuard.unwrapResultSet();
  }

  ////////////////////////////////////////////////////
  // The following methods redirect to the connection
  ////////////////////////////////////////////////////

  @Override
  public StatementGuard createStatement() throws SQLException {
    try {
      return wrapStatement(getConnection().createStatement());
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public PreparedStatementGuard prepareStatement(String sql)
      throws SQLException {
    try {
      PreparedStatementGuard ret = null;
      // The cache key is built from the SQL only here; calls with different result set type or
      // concurrency use a different StatementData and so never share a guard with this one.
      StatementData data = new StatementData(sql);
      if (psCache != null) {
        synchronized (psCache) {
          // Lookup and marking as used happen under one lock, so two threads cannot both take the
          // same idle guard.
          ret = psCache.get(data);
          if (ret != null) {
            if (usedPreSts.containsKey(ret)) {
              // statement is used by someone else -> generate a new one
              ret = null;
            } else {
              // statement is cached (usedPreSts.containsKey(ret) == false) -> mark
              // as used
              usedPreSts.put(ret, data);
            }
          }
        }
      }
      if (ret == null) {
        // The driver call runs outside the lock so a slow prepare does not block other threads
        // using the cache.
        PreparedStatement stmt = getConnection().prepareStatement(sql);
        if (null != psCache) {
          // disable pooling by the driver
          stmt.setPoolable(false);
        }
        ret = wrapPreparedStatement(stmt);
        if (psCache != null) {
          synchronized (psCache) {
            // The new guard becomes the cached entry for the key even if another guard is already
            // stored there, and is registered as used until closeStatement releases it.
            psCache.put(data, ret);
            usedPreSts.put(ret, data);
          }
        }
      }
      return ret;
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public CallableStatementGuard prepareCall(String sql) throws SQLException {
    try {
      CallableStatementGuard ret = null;
      // Mirrors prepareStatement(String) for callable statements, using csCache and usedCaSts.
      StatementData data = new StatementData(sql);
      if (csCache != null) {
        synchronized (csCache) {
          ret = csCache.get(data);
          if (ret != null) {
            if (usedCaSts.containsKey(ret)) {
              // statement is used by someone else -> generate a new one
              ret = null;
            } else {
              // statement is cached (usedCaSts.containsKey(ret) == false) -> mark
              // as used
              usedCaSts.put(ret, data);
            }
          }
        }
      }
      if (ret == null) {
        CallableStatement stmt = getConnection().prepareCall(sql);
        if (null != csCache) {
          // disable pooling by the driver
          stmt.setPoolable(false);
        }
        ret = wrapCallableStatement(stmt);
        if (csCache != null) {
          synchronized (csCache) {
            csCache.put(data, ret);
            usedCaSts.put(ret, data);
          }
        }
      }
      return ret;
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public String nativeSQL(String sql) throws SQLException {
    try {
      return getConnection().nativeSQL(sql);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void setAutoCommit(boolean autoCommit) throws SQLException {
    try {
      getConnection().setAutoCommit(autoCommit);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public boolean getAutoCommit() throws SQLException {
    try {
      return getConnection().getAutoCommit();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void commit() throws SQLException {
    try {
      getConnection().commit();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void rollback() throws SQLException {
    try {
      getConnection().rollback();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void close() throws SQLException {
    try {
      // Cached statements are closed before the connection, since closing the connection first
      // would leave the guards pointing at closed statements; if closeStatements meets errors it
      // only logs them, so the connection is still closed.
      closeStatements();
      getConnection().close();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public boolean isClosed() throws SQLException {
    try {
      return getConnection().isClosed();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method


  /**
   * Returns the wrapped {@link DatabaseMetaData} of {@link #getConnection()}.
   */
  @Override
  public DatabaseMetaDataGuard getMetaData() throws SQLException {
    try {
      return wrapDatabaseMetaData(getConnection().getMetaData());
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void setReadOnly(boolean readOnly) throws SQLException {
    try {
      getConnection().setReadOnly(readOnly);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public boolean isReadOnly() throws SQLException {
    try {
      return getConnection().isReadOnly();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void setCatalog(String catalog) throws SQLException {
    try {
      getConnection().setCatalog(catalog);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public String getCatalog() throws SQLException {
    try {
      return getConnection().getCatalog();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void setTransactionIsolation(int level) throws SQLException {
    try {
      getConnection().setTransactionIsolation(level);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public int getTransactionIsolation() throws SQLException {
    try {
      return getConnection().getTransactionIsolation();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public SQLWarning getWarnings() throws SQLException {
    try {
      return getConnection().getWarnings();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void clearWarnings() throws SQLException {
    try {
      getConnection().clearWarnings();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency)
      throws SQLException {
    try {
      return wrapStatement(getConnection().createStatement(resultSetType,
          resultSetConcurrency));
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType,
      int resultSetConcurrency) throws SQLException {
    try {
      PreparedStatementGuard ret = null;
      // The key includes result set type and concurrency, so a statement prepared with other
      // values is never returned for this call.
      StatementData data = new StatementData(sql, resultSetType,
          resultSetConcurrency);
      if (psCache != null) {
        synchronized (psCache) {
          ret = psCache.get(data);
          if (ret != null) {
            if (usedPreSts.containsKey(ret)) {
              // statement is used by someone else -> generate a new one
              ret = null;
            } else {
              // statement is cached (usedPreSts.containsKey(ret) == false) -> mark
              // as used
              usedPreSts.put(ret, data);
            }
          }
        }
      }
      if (ret == null) {
        PreparedStatement stmt = getConnection().prepareStatement(sql,
            resultSetType, resultSetConcurrency);
        if (null != psCache) {
          // disable pooling by the driver
          stmt.setPoolable(false);
        }
        ret = wrapPreparedStatement(stmt);
        if (psCache != null) {
          synchronized (psCache) {
            psCache.put(data, ret);
            usedPreSts.put(ret, data);
          }
        }
      }
      return ret;
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public CallableStatement prepareCall(String sql, int resultSetType,
      int resultSetConcurrency) throws SQLException {
    try {
      CallableStatementGuard ret = null;
      StatementData data = new StatementData(sql, resultSetType,
          resultSetConcurrency);
      if (csCache != null) {
        synchronized (csCache) {
          ret = csCache.get(data);
          if (ret != null) {
            if (usedCaSts.containsKey(ret)) {
              // statement is used by someone else -> generate a new one
              ret = null;
            } else {
              // statement is cached (usedCaSts.containsKey(ret) == false) -> mark
              // as used
              usedCaSts.put(ret, data);
            }
          }
        }
      }
      if (ret == null) {
        CallableStatement stmt = getConnection().prepareCall(sql,
            resultSetType, resultSetConcurrency);
        if (null != csCache) {
          // disable pooling by the driver
          stmt.setPoolable(false);
        }
        ret = wrapCallableStatement(stmt);
        if (csCache != null) {
          synchronized (csCache) {
            csCache.put(data, ret);
            usedCaSts.put(ret, data);
          }
        }
      }
      return ret;
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException {
    try {
      return getConnection().getTypeMap();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
    try {
      getConnection().setTypeMap(map);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void setHoldability(int holdability) throws SQLException {
    // Unlike the other delegating methods, an SQLException from setHoldability reaches the caller
    // without going through generaliseSQLException.
    getConnection().setHoldability(holdability);
  } // method



  @Override
  public int getHoldability() throws SQLException {
    try {
      return getConnection().getHoldability();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public Savepoint setSavepoint() throws SQLException {
    try {
      return getConnection().setSavepoint();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public Savepoint setSavepoint(String name) throws SQLException {
    try {
      return getConnection().setSavepoint(name);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void rollback(Savepoint savepoint) throws SQLException {
    try {
      getConnection().rollback(savepoint);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    try {
      getConnection().releaseSavepoint(savepoint);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public StatementGuard createStatement(int resultSetType, int resultSetConcurrency,
                                          int resultSetHoldability) throws SQLException {
    try {
      Statement stmt = getConnection().createStatement(resultSetType,
          resultSetConcurrency, resultSetHoldability);
      return wrapStatement(stmt);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public PreparedStatementGuard prepareStatement(String sql, int resultSetType,
                                      int resultSetConcurrency,
                                      int resultSetHoldability) throws SQLException
  {
    try {
      PreparedStatementGuard ret = null;
      // Holdability is not part of the key, so a cached guard with the same SQL, type and
      // concurrency may be found and must be checked against the requested holdability.
      StatementData data = new StatementData(sql, resultSetType,
          resultSetConcurrency);
      if (psCache != null) {
        synchronized (psCache) {
          ret = psCache.get(data);
          if (ret != null) {
            // A guard with a different holdability is skipped rather than changed, since reusing
            // it would give result sets with the wrong holdability.
            if (   usedPreSts.containsKey(ret)
                || ret.getResultSetHoldability() != resultSetHoldability) {
              // statement is used by someone else or has a wrong result set
              // holdability -> generate a new one and do not cache it!
              ret = null;
            } else {
              // statement is cached (usedPreSts.containsKey(ret) == false)
              // AND has the right result set holdability
              // -> mark as used
              usedPreSts.put(ret, data);
            }
          }
        }
      }
      if (ret == null) {
        PreparedStatement stmt = getConnection()
            .prepareStatement(sql, resultSetType, resultSetConcurrency,
                              resultSetHoldability);
        if (null != psCache) {
          // disable pooling by the driver
          stmt.setPoolable(false);
        }
        // The new guard is neither put into psCache nor registered in usedPreSts, so
        // closeStatement finds no entry for it and closes it without caching it.
        ret = wrapPreparedStatement(stmt);
        // the new statement is not put into the cache
      }
      return ret;
    } catch(SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public CallableStatementGuard prepareCall(String sql, int resultSetType,
                                 int resultSetConcurrency,
                                 int resultSetHoldability)
      throws SQLException
  {
    try {
      CallableStatementGuard ret = null;
      // Mirrors the holdability-aware prepareStatement for callable statements; a reused guard
      // must match the requested holdability.
      StatementData data = new StatementData(sql, resultSetType,
          resultSetConcurrency);
      if (csCache != null) {
        synchronized (csCache) {
          ret = csCache.get(data);
          if (ret != null) {
            if (   usedCaSts.containsKey(ret)
                || ret.getResultSetHoldability() != resultSetHoldability) {
              // statement is used by someone else or has a wrong result set
              // holdability -> generate a new one and do not cache it!
              ret = null;
            } else {
              // statement is cached (usedCaSts.containsKey(ret) == false)
              // AND has the right result set holdability
              // -> mark as used
              usedCaSts.put(ret, data);
            }
          }
        }
      }
      if (ret == null) {
        CallableStatement stmt = getConnection()
            .prepareCall(sql, resultSetType, resultSetConcurrency,
                         resultSetHoldability);
        if (null != csCache) {
          // disable pooling by the driver
          stmt.setPoolable(false);
        }
        // A newly created guard is not registered in usedCaSts, so it is never added to the cache
        // on close.
        ret = wrapCallableStatement(stmt);
        // the new statement is not put into the cache
      }
      return ret;
    } catch(SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public PreparedStatementGuard prepareStatement(String sql, int autoGeneratedKeys)
      throws SQLException {
    try {
      // Statements prepared for generated keys are never looked up in or added to the cache; only
      // driver pooling is turned off when caching is active.
      PreparedStatement stmt = getConnection().prepareStatement(sql, autoGeneratedKeys);
      if (null != psCache) {
        // disable pooling by the driver
        stmt.setPoolable(false);
      }
      return wrapPreparedStatement(stmt);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public PreparedStatementGuard prepareStatement(String sql, int[] columnIndexes)
      throws SQLException {
    try {
      PreparedStatement stmt = getConnection().prepareStatement(sql, columnIndexes);
      if (null != psCache) {
        // disable pooling by the driver
        stmt.setPoolable(false);
      }
      return wrapPreparedStatement(stmt);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public PreparedStatementGuard prepareStatement(String sql, String[] columnNames)
      throws SQLException {
    try {
      PreparedStatement stmt = getConnection().prepareStatement(sql, columnNames);
      if (null != psCache) {
        // disable pooling by the driver
        stmt.setPoolable(false);
      }
      return wrapPreparedStatement(stmt);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public Clob createClob() throws SQLException {
    try {
      return getConnection().createClob();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public Blob createBlob() throws SQLException {
    try {
      return getConnection().createBlob();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public NClob createNClob() throws SQLException {
    try {
      return getConnection().createNClob();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public SQLXML createSQLXML() throws SQLException {
    try {
      return getConnection().createSQLXML();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public boolean isValid(int timeout) throws SQLException {
    try {
      return getConnection().isValid(timeout);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method

  @Override
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    try {
      // an SQLClientInfoException from the backend is generalised
      getConnection().setClientInfo(name, value);
    } catch (SQLClientInfoException ex) {
      throw generaliseSQLClientInfoException(ex);
    }
  } // method


  @Override
  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    try {
      // an SQLClientInfoException from the backend is generalised
      getConnection().setClientInfo(properties);
    } catch (SQLClientInfoException ex) {
      throw generaliseSQLClientInfoException(ex);
    }
  } // method

  @Override
  public String getClientInfo(String name) throws SQLException {
    try {
      return getConnection().getClientInfo(name);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method

  @Override
  public Properties getClientInfo() throws SQLException {
    try {
      return getConnection().getClientInfo();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method

  @Override
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    try {
      return getConnection().createArrayOf(typeName, elements);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method

  @Override
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    try {
      return getConnection().createStruct(typeName, attributes);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method

  @Override
  public void setSchema(String schema) throws SQLException {
    // Setting the schema is refused rather than delegated, so the wrapped connection's schema
    // cannot be changed through this guard.
    throw new UnsupportedOperationException();
  } // method

  @Override
  public String getSchema() throws SQLException {
    try {
      return getConnection().getSchema();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method

  @Override
  public void abort(Executor executor) throws SQLException {
    // abort and the network timeout methods are refused regardless of what the wrapped connection
    // supports.
    throw new UnsupportedOperationException();
  } // method

  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    throw new UnsupportedOperationException();
  } // method

  @Override
  public int getNetworkTimeout() throws SQLException {
    throw new UnsupportedOperationException();
  } // method

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    try {
      T ret = null;
      // When unwrapping is not allowed the result is null rather than an exception, as the class
      // description states.
      if (unwrapAllowed) {
      ExtendedConnection conn = getConnection();
        // The wrapped connection itself is returned if it already has the requested type;
        // otherwise the request goes on to its own unwrap.
        if (iface.isAssignableFrom(conn.getClass())) {
          ret = iface.cast(conn);
        } else {
          ret = conn.unwrap(iface);
        }
      }
      return ret;
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    try {
      boolean ret = false;
      // Reports false when unwrapping is not allowed, consistent with unwrap returning null in
      // that case.
      if (unwrapAllowed) {
      ExtendedConnection conn = getConnection();
        // True if the wrapped connection has the type itself or can unwrap to it further.
        ret = iface.isAssignableFrom(conn.getClass()) ||
              conn.isWrapperFor(iface);
      }
      return ret;
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  }



  // //////////////////////////////////////////////////////////////////////////
  //
  // From here on, all methods from the ExtendedConnection needed are redirected to the connection
  // directly.
  //
  // //////////////////////////////////////////////////////////////////////////

  @Override
  public DatabaseName getDatabaseName() {
    // The dialect methods below throw no SQLException, so they pass results straight through
    // without generalising exceptions.
    return getConnection().getDatabaseName();
  }



  @Override
  public String getEXCEPTKeyword() {
    return getConnection().getEXCEPTKeyword();
  }



  @Override
  public String toUpperCase(String s) {
    return getConnection().toUpperCase(s);
  }



  @Override
  public boolean supportsIntersect() {
    return getConnection().supportsIntersect();
  }



  @Override
  public boolean supportsSqlXml() {
    return getConnection().supportsSqlXml();
  }



  @Override
  public String getStringComparison(String tableName, String columnName,
                                    String tableAlias, int type, int length,
                                    boolean equal) {
    return getConnection().getStringComparison(tableName, columnName, tableAlias,
                                               type, length, equal);
  }



  @Override
  public String getTimeDifference(String column, long seconds) {
    return getConnection().getTimeDifference(column, seconds);
  }



  @Override
  public String getDropForeignKeyConstraintKeyword() {
    return getConnection().getDropForeignKeyConstraintKeyword();
  }



  @Override
  public String getAddForeignKey(ForeignKey fk, boolean quoteIdentifiers)
      throws SQLException {
    return getConnection().getAddForeignKey(fk, quoteIdentifiers);
  }



  @Override
  public String getCorrespondingDBType(int jdbcTypeCode)
  {
    return getConnection().getCorrespondingDBType(jdbcTypeCode);
  }



  @Override
  public String getCorrespondingDBType(int jdbcTypeCode, int size)
  {
    return getConnection().getCorrespondingDBType(jdbcTypeCode, size);
  }



  @Override
  public String getCorrespondingDBType(int jdbcTypeCode, int size, int scale)
  {
    return getConnection().getCorrespondingDBType(jdbcTypeCode, size, scale);
  }



  @Override
  public String formatValue(Object value, int typeCode)
  {
    return getConnection().formatValue(value, typeCode);
  }



  @Override
  public boolean tableExists(String tableName) throws SQLException
  {
    try {
      return getConnection().tableExists(tableName);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void renameTable(String oldName, String newName) throws SQLException
  {
    try {
      getConnection().renameTable(oldName, newName);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public Collection<String> getAllTableNames() throws SQLException
  {
    try {
      return getConnection().getAllTableNames();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public boolean columnExists(String columnName, String tableName)
      throws SQLException {
    try {
      return getConnection().columnExists(columnName, tableName);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void addColumn(String tableName, String columnName, String correspondingDbType)
      throws SQLException {
    try {
      getConnection().addColumn(tableName, columnName, correspondingDbType);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void updateColumnType(String tableName, String columnName, String correspondingDbType)
      throws SQLException {
    try {
      getConnection().updateColumnType(tableName, columnName, correspondingDbType);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void updateColumnsNullable(String tableName, boolean nullable, String... columns)
      throws SQLException {
    try {
      getConnection().updateColumnsNullable(tableName, nullable, columns);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void renameColumn(String tableName, String oldColumnName, String newColumnName)
      throws SQLException {
    try {
      getConnection().renameColumn(tableName, oldColumnName, newColumnName);
    } catch (SQLException ex) {
      // Calls JDBCTools.generalise directly with the same logger, which is what
      // generaliseSQLException does, so the outcome matches the other methods.
      throw JDBCTools.generalise(ex, logger);
    }
  } // method



  @Override
  public void dropColumn(String tableName, String columnName)
      throws SQLException {
    try {
      getConnection().dropColumn(tableName, columnName);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public String[] getColumnNames(String tableName) throws SQLException {
    try {
      return getConnection().getColumnNames(tableName);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public int getColumnType(String columnName, String tableName)
      throws SQLException {
    try {
      return getConnection().getColumnType(columnName, tableName);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public int getMaxStatementLength()
  {
    return getConnection().getMaxStatementLength();
  }



  @Override
  public int getMaxParameterCount()
  {
    return getConnection().getMaxParameterCount();
  }



  @Override
  public int getMaxInOperatorParameterCount()
  {
    return getConnection().getMaxInOperatorParameterCount();
  }


  @Override
  public boolean isTableMissing(SQLException ex)
  {
    return getConnection().isTableMissing(ex);
  }

  @Override
  public boolean isUniqueViolation(SQLException ex)
  {
    return getConnection().isUniqueViolation(ex);
  }


  @Override
  public boolean isForeignKeyViolation(SQLException ex)
  {
    return getConnection().isForeignKeyViolation(ex);
  }
  
  
  @Override
  public boolean isLockTimeout(SQLException ex)
  {
    return getConnection().isLockTimeout(ex);
  }
  
  
  @Override
  public boolean isSyntaxError(SQLException ex)
  {
    return getConnection().isSyntaxError(ex);
  }



  @Override
  public Timestamp getCurrentTime() throws SQLException
  {
    try {
      return getConnection().getCurrentTime();
    } catch (SQLException ex) {
      throw JDBCTools.generalise(ex, logger);
    }
  }



  @Override
  public void createSequence(String sequenceName, long start, long increment)
      throws SQLException {
    try {
      getConnection().createSequence(sequenceName, start, increment);
    } catch (SQLException e) {
      throw generaliseSQLException(e);
    }
  }



  @Override
  public void dropSequence(String sequenceName) throws SQLException {
    try {
      getConnection().dropSequence(sequenceName);
    } catch (SQLException e) {
      throw generaliseSQLException(e);
    }
  }



  @Override
  public boolean sequenceExists(String sequenceName) throws SQLException {
    try {
      return getConnection().sequenceExists(sequenceName);
    } catch (SQLException e) {
      throw generaliseSQLException(e);
    }
  }



  @Override
  public long nextID(String sequenceName) throws SQLException {
    try {
      return getConnection().nextID(sequenceName);
    } catch (SQLException e) {
      throw generaliseSQLException(e);
    }
  }



  @Override
  public void lockTable(String tableName, long timeout)
      throws SQLException, TimeoutException {
    try {
      getConnection().lockTable(tableName, timeout);
    } catch (SQLException e) {
      throw generaliseSQLException(e);
    }
  }



  @Override
  public String useLockTimeout(String query, long timeout) throws SQLException {
  try {
    return getConnection().useLockTimeout(query, timeout);
  } catch (SQLException e) {
    throw generaliseSQLException(e);
  }
  }



  @Override
  public long setLockTimeout(long timeout) throws SQLException {
    try {
      return getConnection().setLockTimeout(timeout);
    } catch (SQLException e) {
      throw generaliseSQLException(e);
    }
  }



  @Override
  public void setDefaultLockTimeout() throws SQLException {
    try {
      getConnection().setDefaultLockTimeout();
    } catch (SQLException e) {
      throw generaliseSQLException(e);
    }
  }



  /**
   * See {@link ExtendedConnection#getSchemaVersion(String)}.
   */
  @Override
  public int getSchemaVersion(String serviceName) throws SQLException
  {
    try {
      return getConnection().getSchemaVersion(serviceName);
    } catch (SQLException e) {
      throw generaliseSQLException(e);
    }
  }



  /**
   * See {@link ExtendedConnection#setSchemaVersion(String, int)}.
   */
  @Override
  public void setSchemaVersion(String serviceName, int version) throws SQLException
  {
    try {
      getConnection().setSchemaVersion(serviceName, version);
    } catch (SQLException e) {
      throw generaliseSQLException(e);
    }
  }



  /**
   * See {@link ExtendedConnection#dropSchemaVersion(String)}.
   */
  @Override
  public void dropSchemaVersion(String serviceName) throws SQLException
  {
    try {
      getConnection().dropSchemaVersion(serviceName);
    } catch (SQLException e) {
      throw generaliseSQLException(e);
    }
  }

  
  @Override
  public String createRecursionTable(String[] selectAttributes, String tableName,
      String startCondition, ParentToChildConnection[] parentToChildConnections,
      int maxDepth) throws SQLException
  {
    try {
      return getConnection().createRecursionTable(selectAttributes, tableName,
          startCondition, parentToChildConnections, maxDepth);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public String createRecursionTable(String[] selectAttributes, String[] rootAttributes,
      String tableName, String startCondition,
      ParentToChildConnection[] parentToChildConnections) throws SQLException
  {
    try {
      return getConnection().createRecursionTable(selectAttributes, rootAttributes,
          tableName, startCondition, parentToChildConnections);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  }



  @Override
  public void dropAllRecursionTables() throws SQLException {
    try {
      getConnection().dropAllRecursionTables();
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void dropRecursionTable(String tableName) throws SQLException {
    try {
      getConnection().dropRecursionTable(tableName);
    } catch (SQLException ex) {
      throw generaliseSQLException(ex);
    }
  } // method



  @Override
  public void registerIterator() {
    getConnection().registerIterator();
  }



  @Override
  public void deregisterIterator() {
    getConnection().deregisterIterator();
  }
}
