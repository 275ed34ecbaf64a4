/*
 * Exposes a managed result set as a remote iterator of CSReference values, one per row. The base
 * class is given the managed result set and alive duration, and the SQLCSStorage supplied at
 * construction maps each row to a reference. Checked XML and I/O errors from that mapping are
 * converted to DataSourceException.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CSRefResSetIterator extends ResultSetRemoteIterator<CSReference> {

  // ----------------------------------------------------------------------------
  // Instance Variables
  // ----------------------------------------------------------------------------

  protected final SQLCSStorage storage;

  // ----------------------------------------------------------------------------
  // Public Instance Methods
  // ----------------------------------------------------------------------------

  public CSRefResSetIterator(ManagedResultSet mrs, long aliveDuration, SQLCSStorage storage) throws DataSourceException {
    // DataSourceException in the constructor's signature can only come from this superclass call.
    super(mrs, aliveDuration);
    this.storage = storage;
  }

  // ----------------------------------------------------------------------------
  // Protected Instance Methods
  // ----------------------------------------------------------------------------

  @Override
  protected CSReference getObject(ResultSet rs) throws SQLException, DataSourceException {
    try {
      // The read uses the current row of rs, and SQLException propagates unchanged to the caller.
      return storage.readCSReference(rs);
    } catch (XMLFormatException | IOException e) {
      // Wrapping is required because the override's throws clause lists only SQLException and
      // DataSourceException, and the cause is passed to the new exception's constructor.
      throw new DataSourceException(e);
    }
  }
}
