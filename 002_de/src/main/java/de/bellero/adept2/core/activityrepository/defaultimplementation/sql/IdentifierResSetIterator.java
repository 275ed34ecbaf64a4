/*
 * Converts each row of a managed result set into an Identifier for a remote iterator. The
 * superclass receives the managed result set and alive duration, and the SQLIdentifierStorage
 * captured at construction reads each row. Any XML format or I/O error while reading is rethrown
 * as DataSourceException, and SQLException propagates unchanged.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IdentifierResSetIterator extends ResultSetRemoteIterator<Identifier> {

  // ----------------------------------------------------------------------------
  // Instance Variables
  // ----------------------------------------------------------------------------

  protected final SQLIdentifierStorage storage;

  // ----------------------------------------------------------------------------
  // Public Instance Methods
  // ----------------------------------------------------------------------------

  public IdentifierResSetIterator(ManagedResultSet mrs, long aliveDuration, SQLIdentifierStorage storage) throws DataSourceException {
    // The constructor can only get its DataSourceException from this superclass call.
    super(mrs, aliveDuration);
    this.storage = storage;
  }

  // ----------------------------------------------------------------------------
  // Protected Instance Methods
  // ----------------------------------------------------------------------------

  @Override
  protected Identifier getObject(ResultSet rs) throws SQLException, DataSourceException {
    try {
      // readIdentifier reads the current row of rs, and an SQLException from it escapes unwrapped.
      return storage.readIdentifier(rs);
    } catch (XMLFormatException | IOException e) {
      // The throws clause permits only SQLException and DataSourceException, so XML and I/O
      // failures are wrapped, with the original passed to the new exception's constructor.
      throw new DataSourceException(e);
    }
  }
}
