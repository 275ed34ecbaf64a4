/*
 * Presents a managed result set as a remote iterator of OperationReference values, one per row.
 * The superclass takes the managed result set and alive duration, and SQLOpStorage, supplied at
 * construction, turns each row into a reference. XML format and I/O problems while reading are
 * converted to DataSourceException, while SQL errors pass through as they are.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OpRefResSetIterator extends ResultSetRemoteIterator<OperationReference> {

  // ----------------------------------------------------------------------------
  // Instance Variables
  // ----------------------------------------------------------------------------

  protected final SQLOpStorage storage;

  // ----------------------------------------------------------------------------
  // Public Instance Methods
  // ----------------------------------------------------------------------------

  public OpRefResSetIterator(ManagedResultSet mrs, long aliveDuration, SQLOpStorage storage) throws DataSourceException {
    // This superclass call is the only statement here that can throw the declared
    // DataSourceException.
    super(mrs, aliveDuration);
    this.storage = storage;
  }

  // ----------------------------------------------------------------------------
  // Protected Instance Methods
  // ----------------------------------------------------------------------------

  @Override
  protected OperationReference getObject(ResultSet rs) throws SQLException, DataSourceException {
    try {
      // readOperationReference consumes the row rs is currently positioned on.
      return storage.readOperationReference(rs);
    } catch (XMLFormatException | IOException e) {
      // XML and I/O exceptions are wrapped because the override's throws clause lists only
      // SQLException and DataSourceException. The caught exception goes to the new one's
      // constructor.
      throw new DataSourceException(e);
    }
  }
}
