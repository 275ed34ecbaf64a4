/*
 * Wraps a managed result set as a remote iterator of ChangeableIconDescriptor objects, one per
 * row. The superclass takes the managed result set and alive duration, and SQLIconStorage, also
 * used for plain icon descriptors, builds the changeable variant from each row. XML format and I/O
 * failures during the read are rethrown as DataSourceException.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ChngIconDescResSetIterator extends ResultSetRemoteIterator<ChangeableIconDescriptor> {

  // ----------------------------------------------------------------------------
  // Instance Variables
  // ----------------------------------------------------------------------------

  protected final SQLIconStorage storage;

  // ----------------------------------------------------------------------------
  // Public Instance Methods
  // ----------------------------------------------------------------------------

  public ChngIconDescResSetIterator(ManagedResultSet mrs, long aliveDuration, SQLIconStorage storage) throws DataSourceException {
    // This call is the only source of the constructor's DataSourceException.
    super(mrs, aliveDuration);
    this.storage = storage;
  }

  // ----------------------------------------------------------------------------
  // Protected Instance Methods
  // ----------------------------------------------------------------------------

  @Override
  protected ChangeableIconDescriptor getObject(ResultSet rs) throws SQLException, DataSourceException {
    try {
      // readChangeableIconDescriptor is the changeable counterpart of readIconDescriptor on the
      // same storage type. An SQLException from it is passed on unwrapped.
      return storage.readChangeableIconDescriptor(rs);
    } catch (XMLFormatException | IOException e) {
      // Only SQLException and DataSourceException fit the throws clause, so XML and I/O errors are
      // wrapped here, with the original given to the new exception's constructor.
      throw new DataSourceException(e);
    }
  }
}
