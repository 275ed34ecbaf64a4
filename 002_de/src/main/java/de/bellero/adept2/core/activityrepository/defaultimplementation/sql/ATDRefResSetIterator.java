/*
 * Adapts a managed JDBC result set into a remote iterator that yields one ATDReference per row.
 * The superclass gets the managed result set and alive duration, and the SQLATDStorage captured at
 * construction turns each row into an object. Errors raised while parsing a row leave getObject as
 * DataSourceException.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ATDRefResSetIterator extends ResultSetRemoteIterator<ATDReference> {

  // ----------------------------------------------------------------------------
  // Instance Variables
  // ----------------------------------------------------------------------------

  protected final SQLATDStorage storage;

  // ----------------------------------------------------------------------------
  // Public Instance Methods
  // ----------------------------------------------------------------------------

  public ATDRefResSetIterator(ManagedResultSet mrs, long aliveDuration, SQLATDStorage storage) throws DataSourceException {
    // Of the constructor's statements, only this call can throw the declared DataSourceException,
    // since the field assignment cannot.
    super(mrs, aliveDuration);
    this.storage = storage;
  }

  // ----------------------------------------------------------------------------
  // Protected Instance Methods
  // ----------------------------------------------------------------------------

  @Override
  protected ATDReference getObject(ResultSet rs) throws SQLException, DataSourceException {
    try {
      // readATDReference reads the row that rs currently points to, and an SQLException from it
      // passes through unwrapped.
      return storage.readATDReference(rs);
    } catch (XMLFormatException | IOException e) {
      // The throws clause allows only SQLException and DataSourceException, so XML format and I/O
      // failures are wrapped, with the original handed to the new exception's constructor.
      throw new DataSourceException(e);
    }
  }
}
