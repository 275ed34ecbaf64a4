package de.bellero.adept2.core.processmanager.storage.sqlstorage;

import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.core.transactionmanager.ResultSetRemoteIterator;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.SerialisablePair;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * A resource set iterator which iterates on pairs of UUIDs.
 */
public class UUIDPairResSetIterator extends ResultSetRemoteIterator<SerialisablePair<UUID, UUID>> {
  
  /**
   * Column names used to read each row: each UUID is stored as two long columns, most significant
   * bits in the high column and least significant bits in the low column.
   */
  protected final String firstHigh, firstLow, secondHigh, secondLow;
  
  
  /**
   * The standard constructor.
   * 
   * @param resultSet The resultSet which iterates on this object.
   * @param aliveTime Maximum alive time of this iterator in milliseconds.
   * @param nameOfTableFirstHigh The name of the database column which holds the high part of the first UUID.
   * @param nameOfTableFirstLow The name of the database column which holds the low part of the first UUID.
   * @param nameOfTableSecondHigh The name of the database column which holds the high part of the second UUID.
   * @param nameOfTableSecondLow The name of the database column which holds the low part of the second UUID.
   * @throws DataSourceException Thrown if databases functions are not supported
   */
  public UUIDPairResSetIterator(ManagedResultSet resultSet, long aliveTime,
      String nameOfTableFirstHigh, String nameOfTableFirstLow, String nameOfTableSecondHigh, String nameOfTableSecondLow)
      throws DataSourceException {
    // Delegates with no relevant tables, so the base iterator gets null for them.
    this(resultSet, aliveTime, null, nameOfTableFirstHigh, nameOfTableFirstLow, nameOfTableSecondHigh, nameOfTableSecondLow);
  }
  
  
  /**
   * The standard constructor.
   * 
   * @param resultSet The result set which iterates on this object.
   * @param aliveTime Maximum alive time of this iterator in milliseconds.
   * @param recTables The tables which are relevant for this iterator. May be null.
   * @param nameOfTableFirstHigh The name of the database column which holds the high part of the first UUID.
   * @param nameOfTableFirstLow The name of the database column which holds the low part of the first UUID.
   * @param nameOfTableSecondHigh The name of the database column which holds the high part of the second UUID.
   * @param nameOfTableSecondLow The name of the database column which holds the low part of the second UUID.
   * @throws DataSourceException Thrown if databases functions are not supported
   */
  public UUIDPairResSetIterator(ManagedResultSet resultSet, long aliveTime, String[] recTables,
      String nameOfTableFirstHigh, String nameOfTableFirstLow, String nameOfTableSecondHigh, String nameOfTableSecondLow)
      throws DataSourceException {
    // The base class owns the result set and its alive time, so this constructor only records the
    // column names.
    super(resultSet, aliveTime, recTables);
    
    this.firstHigh = nameOfTableFirstHigh;
    this.firstLow = nameOfTableFirstLow;
    this.secondHigh = nameOfTableSecondHigh;
    this.secondLow = nameOfTableSecondLow;
  }
  
  
  @Override
  protected SerialisablePair<UUID, UUID> getObject(ResultSet resultSet) throws SQLException {
    // The high/low order matches the UUID(long, long) constructor, so swapping the column names
    // silently yields different identifiers instead of an error.
    UUID first = new UUID(resultSet.getLong(this.firstHigh), resultSet.getLong(this.firstLow));
    // A SQL NULL in any of the four columns is read by getLong as 0, so it produces a UUID with
    // zero bits rather than a failure.
    UUID second = new UUID(resultSet.getLong(this.secondHigh), resultSet.getLong(this.secondLow));
    // The first element is built from the "first" columns and the second from the "second"
    // columns, so callers rely on the order the column names were passed in.
    return new SerialisablePair<UUID, UUID>(first, second);
  }
  
}
