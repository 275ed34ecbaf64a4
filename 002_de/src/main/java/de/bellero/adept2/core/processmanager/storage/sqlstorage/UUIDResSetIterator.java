package de.bellero.adept2.core.processmanager.storage.sqlstorage;

import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.util.DataSourceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * A resource set iterator which iterates on UUIDs.
 */
public class UUIDResSetIterator extends ResultSetRemoteIterator<UUID> {
  
  /**
   * The only constructor.
   * @param resultSet The result set which iterates on this object.
   * @param aliveTime Maximum alive time of this iterator in milliseconds.
   * @throws DataSourceException Thrown if databases functions are not supported
   */
  public UUIDResSetIterator(ManagedResultSet resultSet, long aliveTime) throws DataSourceException {
    // Uses the base constructor without relevant tables.
    super(resultSet, aliveTime);
  }
  
  
  @Override
  protected UUID getObject(ResultSet resultSet) throws SQLException {
    // Column names are fixed, so every query feeding this iterator must select IDHigh and IDLow,
    // in the high and low order the UUID constructor expects.
    return new UUID(resultSet.getLong("IDHigh"), resultSet.getLong("IDLow"));
  }
  
}
