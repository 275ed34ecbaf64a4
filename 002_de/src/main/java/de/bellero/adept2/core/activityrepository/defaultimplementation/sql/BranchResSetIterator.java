/*
 * Turns the rows of a managed result set into Branch objects for a remote iterator. Reading goes
 * through SQLRevisionStorage, and every row is read with the single SessionToken fixed at
 * construction, so all branches from one iterator share that session. Unlike its sibling
 * iterators, it does no exception wrapping: getObject declares only SQLException, matching what
 * readBranch is allowed to throw here.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.util.DataSourceException;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BranchResSetIterator extends ResultSetRemoteIterator<Branch> {

  // ----------------------------------------------------------------------------
  // Instance Variables
  // ----------------------------------------------------------------------------

  protected final SessionToken session;

  /**
   * Provides readBranch. It is final, like session, so the reader and its session stay paired for
   * the iterator's whole life.
   */
  protected final SQLRevisionStorage storage;

  // ----------------------------------------------------------------------------
  // Public Instance Methods
  // ----------------------------------------------------------------------------

  public BranchResSetIterator(ManagedResultSet mrs, long aliveDuration, SessionToken session, SQLRevisionStorage storage)
      throws DataSourceException {
    super(mrs, aliveDuration);
    this.session = session;
    this.storage = storage;
  }

  // ----------------------------------------------------------------------------
  // Protected Instance Methods
  // ----------------------------------------------------------------------------

  @Override
  protected Branch getObject(ResultSet rs) throws SQLException {
    // The session comes first and the row second, and the same token is passed for every row.
    return storage.readBranch(session, rs);
  }
}
