/*
 * Exposes a managed result set as a remote iterator of ECDReference objects, one per row. The
 * superclass receives the managed result set and alive duration, and SQLECDStorage, fixed at
 * construction, converts each row. XML format and I/O failures during conversion are rethrown as
 * DataSourceException, while SQL errors keep their own type.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ECDRefResSetIterator extends ResultSetRemoteIterator<ECDReference> {

  // ----------------------------------------------------------------------------
  // Instance Variables
  // ----------------------------------------------------------------------------

  protected final SQLECDStorage storage;

  // ----------------------------------------------------------------------------
  // Public Instance Methods
  // ----------------------------------------------------------------------------

  public ECDRefResSetIterator(ManagedResultSet mrs, long aliveDuration, SQLECDStorage storage) throws DataSourceException {
    // Only this superclass call can raise the DataSourceException the constructor declares.
    super(mrs, aliveDuration);
    this.storage = storage;
  }

  // ----------------------------------------------------------------------------
  // Protected Instance Methods
  // ----------------------------------------------------------------------------

  @Override
  protected ECDReference getObject(ResultSet rs) throws SQLException, DataSourceException {
    try {
      // readECDReference works on the row that rs is currently positioned on.
      return storage.readECDReference(rs);
    } catch (XMLFormatException | IOException e) {
      // The override's throws clause lists only SQLException and DataSourceException, so the two
      // other checked exceptions are wrapped, with the original given to the constructor.
      throw new DataSourceException(e);
    }
  }
}
