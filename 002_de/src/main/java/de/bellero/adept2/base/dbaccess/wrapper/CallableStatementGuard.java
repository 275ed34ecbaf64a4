/*
 * Forwards the CallableStatement-specific operations to a statement that subclasses supply through
 * unwrapStatement. These operations are OUT-parameter registration, getters by index or by name,
 * and setters by parameter name. Each forwarded call is reached through getStatement and wrapped
 * in a try block that catches only SQLException. In its place the code throws whatever the owning
 * connection guard's generaliseSQLException returns, so the driver's exception never leaves a call
 * directly. The class declares no fields and keeps no state of its own, and the two getObject
 * overloads taking a Class throw UnsupportedOperationException instead of forwarding.
 */
package de.bellero.adept2.base.dbaccess.wrapper;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Defines a simple guard wrapping a {@link CallableStatement}, which delegates all calls to the
 * wrapped statement.
 * <p/>
 * Additionally, it generalises SQLExceptions
 */
public abstract class CallableStatementGuard extends PreparedStatementGuard implements CallableStatement {

   /** Creates a new CallableStatement guard */
   protected CallableStatementGuard(ExtendedConnectionGuard conn, boolean unwrapAllowed) {
      // Both arguments pass unchanged to the PreparedStatementGuard constructor; nothing else is
      // set up here because this class declares no fields.
      super(conn, unwrapAllowed);
   }

   /**
    * Narrows the inherited return type to CallableStatement so every delegating method below can
    * call callable-only methods such as registerOutParameter without a cast. It asks
    * unwrapStatement afresh on each call rather than caching, so each call goes to whatever
    * statement the subclass returns at that moment.
    */
   @Override
   protected CallableStatement getStatement() {
      // Neither this method nor unwrapStatement declares SQLException, so obtaining the statement
      // cannot raise it; in the methods below only the driver call inside each try can.
      return unwrapStatement();
   }

   /**
    * Subclasses must return a CallableStatement, and this covariant return is what lets
    * getStatement narrow its type. A null result would make each delegating method fail with a
    * NullPointerException, which the SQLException catch blocks do not intercept.
    */
   @Override
   protected abstract CallableStatement unwrapStatement();

   /**
    * OUT parameters are registered before the statement executes, with a 1-based index and a
    * java.sql.Types code as sqlType, e.g. index 2 and Types.INTEGER for the second placeholder.
    */
   @Override
   public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
      try {
         getStatement().registerOutParameter(parameterIndex, sqlType);
      } catch (SQLException ex) {
         // The driver's exception is handed to the connection guard and the value it returns is
         // thrown instead, so callers see the guard's form of the failure rather than necessarily
         // the driver's own exception class.
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The scale form is meant for DECIMAL and NUMERIC OUT parameters, where scale is the number of
    * digits after the decimal point, e.g. 2 for an amount like 12.34.
    */
   @Override
   public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
      try {
         getStatement().registerOutParameter(parameterIndex, sqlType, scale);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Reports whether the OUT parameter read most recently was SQL NULL, so it only means something
    * right after a getter. For example, getInt yields 0 for NULL, and only a true result here
    * tells that apart from a real 0. Because getStatement re-fetches the statement each time, this
    * relies on the subclass returning the same statement that served the preceding getter.
    */
   @Override
   public boolean wasNull() throws SQLException {
      try {
         return getStatement().wasNull();
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Index-based getters read OUT or INOUT values after execution; index 1 is the first
    * placeholder, and an SQL NULL comes back as null for object results such as this String.
    */
   @Override
   public String getString(int parameterIndex) throws SQLException {
      try {
         return getStatement().getString(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * A primitive boolean cannot hold SQL NULL, so the driver returns false for it; use wasNull
    * when NULL must be told apart from false.
    */
   @Override
   public boolean getBoolean(int parameterIndex) throws SQLException {
      try {
         return getStatement().getBoolean(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Narrow integer getters leave range handling to the driver: if the stored value does not fit
    * into a byte, the driver decides how to react, and any SQLException it raises is generalised
    * like the rest.
    */
   @Override
   public byte getByte(int parameterIndex) throws SQLException {
      try {
         return getStatement().getByte(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Like getByte, returns 0 for SQL NULL; any conversion from the registered SQL type to short
    * happens in the driver.
    */
   @Override
   public short getShort(int parameterIndex) throws SQLException {
      try {
         return getStatement().getShort(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Returns 0 for SQL NULL, indistinguishable from a stored 0 without a following wasNull call.
    */
   @Override
   public int getInt(int parameterIndex) throws SQLException {
      try {
         return getStatement().getInt(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Same pattern as getInt, with the driver converting to a 64-bit value; this wrapper adds no
    * conversion or range check of its own.
    */
   @Override
   public long getLong(int parameterIndex) throws SQLException {
      try {
         return getStatement().getLong(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Floating-point conversion happens in the driver; any precision lost, e.g. a DECIMAL 0.1 read
    * as a float, occurs there and not in this wrapper.
    */
   @Override
   public float getFloat(int parameterIndex) throws SQLException {
      try {
         return getStatement().getFloat(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Returns 0 for SQL NULL like the other numeric primitive getters.
    */
   @Override
   public double getDouble(int parameterIndex) throws SQLException {
      try {
         return getStatement().getDouble(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Forwarded although deprecated; the scale-less overload further down returns the value with
    * the scale it carries instead of applying a given one.
    */
   @Override
   @Deprecated
   public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
      try {
         return getStatement().getBigDecimal(parameterIndex, scale);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Returns the driver's array for a binary OUT parameter, or null for SQL NULL; this wrapper
    * makes no copy of it.
    */
   @Override
   public byte[] getBytes(int parameterIndex) throws SQLException {
      try {
         return getStatement().getBytes(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Date, Time and Timestamp getters without a Calendar let the driver use the JVM's default time
    * zone; the Calendar overloads further down supply another one.
    */
   @Override
   public Date getDate(int parameterIndex) throws SQLException {
      try {
         return getStatement().getDate(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public Time getTime(int parameterIndex) throws SQLException {
      try {
         return getStatement().getTime(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Any loss of fractional seconds when the value is built is decided by the driver, not by this
    * wrapper.
    */
   @Override
   public Timestamp getTimestamp(int parameterIndex) throws SQLException {
      try {
         return getStatement().getTimestamp(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The Java type returned follows the SQL type given to registerOutParameter and the driver's
    * mapping, so callers cast according to the type they registered.
    */
   @Override
   public Object getObject(int parameterIndex) throws SQLException {
      try {
         return getStatement().getObject(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Unlike the deprecated overload, no scale is imposed here; the value keeps the digits it has
    * after the point.
    */
   @Override
   public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
      try {
         return getStatement().getBigDecimal(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The map goes to the driver unchanged and decides, for this call only, which Java class each
    * SQL user-defined type becomes.
    */
   @Override
   public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
      try {
         return getStatement().getObject(parameterIndex, map);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * REF values are returned as the driver's own objects, not wrapped by this guard.
    */
   @Override
   public Ref getRef(int parameterIndex) throws SQLException {
      try {
         return getStatement().getRef(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * LOB objects returned here are not wrapped, so an SQLException raised later through methods on
    * the Blob goes straight to the caller and bypasses generaliseSQLException.
    */
   @Override
   public Blob getBlob(int parameterIndex) throws SQLException {
      try {
         return getStatement().getBlob(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public Clob getClob(int parameterIndex) throws SQLException {
      try {
         return getStatement().getClob(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The same holds for Array: further calls on the returned object reach the driver without this
    * guard's exception handling.
    */
   @Override
   public Array getArray(int parameterIndex) throws SQLException {
      try {
         return getStatement().getArray(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The Calendar supplies the time zone the driver uses to build the value when the database
    * stores none; using the same Calendar when setting the value keeps it stable across a round
    * trip.
    */
   @Override
   public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
      try {
         return getStatement().getDate(parameterIndex, cal);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
      try {
         return getStatement().getTime(parameterIndex, cal);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
      try {
         return getStatement().getTimestamp(parameterIndex, cal);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The typeName form is used for user-defined and REF OUT parameters, where the SQL type code
    * alone does not say which type is meant.
    */
   @Override
   public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
      try {
         getStatement().registerOutParameter(parameterIndex, sqlType, typeName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Name-based overloads address a parameter by its name in the procedure instead of by position;
    * whether the driver supports names is up to the driver, and its SQLException is generalised
    * here.
    */
   @Override
   public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
      try {
         getStatement().registerOutParameter(parameterName, sqlType);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
      try {
         getStatement().registerOutParameter(parameterName, sqlType, scale);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
      try {
         getStatement().registerOutParameter(parameterName, sqlType, typeName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The driver turns the value into a URL; a value it cannot convert surfaces as an SQLException
    * and therefore takes the generalising path.
    */
   @Override
   public URL getURL(int parameterIndex) throws SQLException {
      try {
         return getStatement().getURL(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Index-based setters are not declared here; from this point the class adds the name-based
    * setters that CallableStatement defines on top of PreparedStatement.
    */
   @Override
   public void setURL(String parameterName, URL val) throws SQLException {
      try {
         getStatement().setURL(parameterName, val);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * A SQL type must be given even when binding NULL so the driver knows what to bind; the
    * overload further down also takes a type name for user-defined types.
    */
   @Override
   public void setNull(String parameterName, int sqlType) throws SQLException {
      try {
         getStatement().setNull(parameterName, sqlType);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Each name-based setter follows the same shape: look up the statement, forward the arguments
    * unchanged, and replace any SQLException with the generalised one.
    */
   @Override
   public void setBoolean(String parameterName, boolean x) throws SQLException {
      try {
         getStatement().setBoolean(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setByte(String parameterName, byte x) throws SQLException {
      try {
         getStatement().setByte(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setShort(String parameterName, short x) throws SQLException {
      try {
         getStatement().setShort(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setInt(String parameterName, int x) throws SQLException {
      try {
         getStatement().setInt(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setLong(String parameterName, long x) throws SQLException {
      try {
         getStatement().setLong(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setFloat(String parameterName, float x) throws SQLException {
      try {
         getStatement().setFloat(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setDouble(String parameterName, double x) throws SQLException {
      try {
         getStatement().setDouble(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The BigDecimal is handed over as is; any rounding to the parameter's declared scale happens
    * in the driver.
    */
   @Override
   public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
      try {
         getStatement().setBigDecimal(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setString(String parameterName, String x) throws SQLException {
      try {
         getStatement().setString(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The array reference passes to the driver unchanged; this wrapper neither copies nor checks
    * its length.
    */
   @Override
   public void setBytes(String parameterName, byte[] x) throws SQLException {
      try {
         getStatement().setBytes(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setDate(String parameterName, Date x) throws SQLException {
      try {
         getStatement().setDate(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setTime(String parameterName, Time x) throws SQLException {
      try {
         getStatement().setTime(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * As with the getters, the Calendar-less form leaves time zone handling to the driver's
    * default.
    */
   @Override
   public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
      try {
         getStatement().setTimestamp(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * In the int-length stream setters, length is the number of bytes to read; the long-length and
    * length-free overloads further down forward the same way, and the stream is consumed by the
    * driver, not by this wrapper.
    */
   @Override
   public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
      try {
         getStatement().setAsciiStream(parameterName, x, length);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
      try {
         getStatement().setBinaryStream(parameterName, x, length);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * targetSqlType and scale tell the driver how to convert x; for DECIMAL and NUMERIC targets the
    * scale is the digit count after the point, e.g. 2 for a currency amount.
    */
   @Override
   public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
      try {
         getStatement().setObject(parameterName, x, targetSqlType, scale);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
      try {
         getStatement().setObject(parameterName, x, targetSqlType);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Without a target type, the driver infers the SQL type from the Java class of x.
    */
   @Override
   public void setObject(String parameterName, Object x) throws SQLException {
      try {
         getStatement().setObject(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Here length counts characters to read from the reader rather than bytes.
    */
   @Override
   public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
      try {
         getStatement().setCharacterStream(parameterName, reader, length);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The Calendar only chooses the time zone used for conversion; the Date value itself is passed
    * on unchanged.
    */
   @Override
   public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
      try {
         getStatement().setDate(parameterName, x, cal);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
      try {
         getStatement().setTime(parameterName, x, cal);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
      try {
         getStatement().setTimestamp(parameterName, x, cal);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * typeName names the user-defined or REF type of the NULL; for other SQL types the driver may
    * ignore it.
    */
   @Override
   public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
      try {
         getStatement().setNull(parameterName, sqlType, typeName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Name-based getters mirror the index-based ones above and share their NULL rules: object
    * results are null, numeric primitives 0 and booleans false, with wasNull as the check.
    */
   @Override
   public String getString(String parameterName) throws SQLException {
      try {
         return getStatement().getString(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public boolean getBoolean(String parameterName) throws SQLException {
      try {
         return getStatement().getBoolean(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public byte getByte(String parameterName) throws SQLException {
      try {
         return getStatement().getByte(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public short getShort(String parameterName) throws SQLException {
      try {
         return getStatement().getShort(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Returns 0 for SQL NULL, just like the index-based getInt.
    */
   @Override
   public int getInt(String parameterName) throws SQLException {
      try {
         return getStatement().getInt(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public long getLong(String parameterName) throws SQLException {
      try {
         return getStatement().getLong(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public float getFloat(String parameterName) throws SQLException {
      try {
         return getStatement().getFloat(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public double getDouble(String parameterName) throws SQLException {
      try {
         return getStatement().getDouble(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * As with the index form, the returned array comes straight from the driver.
    */
   @Override
   public byte[] getBytes(String parameterName) throws SQLException {
      try {
         return getStatement().getBytes(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public Date getDate(String parameterName) throws SQLException {
      try {
         return getStatement().getDate(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public Time getTime(String parameterName) throws SQLException {
      try {
         return getStatement().getTime(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public Timestamp getTimestamp(String parameterName) throws SQLException {
      try {
         return getStatement().getTimestamp(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The driver's type mapping decides the class of the result, as in the index-based getObject.
    */
   @Override
   public Object getObject(String parameterName) throws SQLException {
      try {
         return getStatement().getObject(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public BigDecimal getBigDecimal(String parameterName) throws SQLException {
      try {
         return getStatement().getBigDecimal(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The type map applies to this single call and is forwarded without inspection.
    */
   @Override
   public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
      try {
         return getStatement().getObject(parameterName, map);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public Ref getRef(String parameterName) throws SQLException {
      try {
         return getStatement().getRef(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Returned Blob and Clob objects are the driver's own, so later failures on them are not
    * generalised.
    */
   @Override
   public Blob getBlob(String parameterName) throws SQLException {
      try {
         return getStatement().getBlob(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public Clob getClob(String parameterName) throws SQLException {
      try {
         return getStatement().getClob(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public Array getArray(String parameterName) throws SQLException {
      try {
         return getStatement().getArray(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Same time zone rule as the index-based Calendar getters.
    */
   @Override
   public Date getDate(String parameterName, Calendar cal) throws SQLException {
      try {
         return getStatement().getDate(parameterName, cal);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public Time getTime(String parameterName, Calendar cal) throws SQLException {
      try {
         return getStatement().getTime(parameterName, cal);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
      try {
         return getStatement().getTimestamp(parameterName, cal);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * A value the driver cannot turn into a URL is reported as an SQLException and generalised
    * here.
    */
   @Override
   public URL getURL(String parameterName) throws SQLException {
      try {
         return getStatement().getURL(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * RowId values, like LOBs, are returned without a guard around them.
    */
   @Override
   public RowId getRowId(int parameterIndex) throws SQLException {
      try {
         return getStatement().getRowId(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public RowId getRowId(String parameterName) throws SQLException {
      try {
         return getStatement().getRowId(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The RowId is bound as given; it is normally one obtained from the same data source, which the
    * driver, not this wrapper, enforces.
    */
   @Override
   public void setRowId(String parameterName, RowId x) throws SQLException {
      try {
         getStatement().setRowId(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The N-prefixed setters bind national character data and are forwarded exactly like their
    * plain counterparts.
    */
   @Override
   public void setNString(String parameterName, String value) throws SQLException {
      try {
         getStatement().setNString(parameterName, value);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * length here is a long character count, unlike the int-length stream setters above.
    */
   @Override
   public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
      try {
         getStatement().setNCharacterStream(parameterName, value, length);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Binds an existing NClob object, whereas the Reader overloads below let the driver build one
    * from the stream.
    */
   @Override
   public void setNClob(String parameterName, NClob value) throws SQLException {
      try {
         getStatement().setNClob(parameterName, value);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setClob(String parameterName, Reader reader, long length) throws SQLException {
      try {
         getStatement().setClob(parameterName, reader, length);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The driver reads length bytes from the stream to build the BLOB; this wrapper neither reads
    * nor closes it.
    */
   @Override
   public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
      try {
         getStatement().setBlob(parameterName, inputStream, length);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Same as setClob with a Reader, but for national character data.
    */
   @Override
   public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
      try {
         getStatement().setNClob(parameterName, reader, length);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Returned NClob objects are the driver's own, so later calls on them go around this guard.
    */
   @Override
   public NClob getNClob(int parameterIndex) throws SQLException {
      try {
         return getStatement().getNClob(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public NClob getNClob(String parameterName) throws SQLException {
      try {
         return getStatement().getNClob(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The SQLXML object is passed to the driver without any handling by this wrapper.
    */
   @Override
   public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
      try {
         getStatement().setSQLXML(parameterName, xmlObject);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * SQLXML results come straight from the driver, and an SQL NULL yields null.
    */
   @Override
   public SQLXML getSQLXML(int parameterIndex) throws SQLException {
      try {
         return getStatement().getSQLXML(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public SQLXML getSQLXML(String parameterName) throws SQLException {
      try {
         return getStatement().getSQLXML(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Reads national character data as a String; NULL yields null.
    */
   @Override
   public String getNString(int parameterIndex) throws SQLException {
      try {
         return getStatement().getNString(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public String getNString(String parameterName) throws SQLException {
      try {
         return getStatement().getNString(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * The Reader returned belongs to the driver and reads the parameter value directly, outside
    * this guard.
    */
   @Override
   public Reader getNCharacterStream(int parameterIndex) throws SQLException {
      try {
         return getStatement().getNCharacterStream(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public Reader getNCharacterStream(String parameterName) throws SQLException {
      try {
         return getStatement().getNCharacterStream(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Same as getNCharacterStream but for ordinary character data.
    */
   @Override
   public Reader getCharacterStream(int parameterIndex) throws SQLException {
      try {
         return getStatement().getCharacterStream(parameterIndex);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public Reader getCharacterStream(String parameterName) throws SQLException {
      try {
         return getStatement().getCharacterStream(parameterName);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Unlike the stream-based setBlob forms, this binds a Blob object that already exists.
    */
   @Override
   public void setBlob(String parameterName, Blob x) throws SQLException {
      try {
         getStatement().setBlob(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setClob(String parameterName, Clob x) throws SQLException {
      try {
         getStatement().setClob(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Long-length stream setters accept a 64-bit length, so values above the int range can be
    * described.
    */
   @Override
   public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
      try {
         getStatement().setAsciiStream(parameterName, x, length);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
      try {
         getStatement().setBinaryStream(parameterName, x, length);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
      try {
         getStatement().setCharacterStream(parameterName, reader, length);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Length-free stream setters leave the driver to read until the end of the stream, since no
    * length is given.
    */
   @Override
   public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
      try {
         getStatement().setAsciiStream(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
      try {
         getStatement().setBinaryStream(parameterName, x);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
      try {
         getStatement().setCharacterStream(parameterName, reader);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
      try {
         getStatement().setNCharacterStream(parameterName, value);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * As with the other length-free forms, the driver reads the reader to its end to build the
    * CLOB.
    */
   @Override
   public void setClob(String parameterName, Reader reader) throws SQLException {
      try {
         getStatement().setClob(parameterName, reader);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
      try {
         getStatement().setBlob(parameterName, inputStream);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   @Override
   public void setNClob(String parameterName, Reader reader) throws SQLException {
      try {
         getStatement().setNClob(parameterName, reader);
      } catch (SQLException ex) {
         throw this.getExtendedConnectionGuard().generaliseSQLException(ex);
      }
   }

   /**
    * Throws UnsupportedOperationException without touching the wrapped statement; the exception is
    * unchecked, so it bypasses the SQLException generalisation used everywhere else.
    */
   @Override
   public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
      throw new UnsupportedOperationException();
   }

   /**
    * Behaves like the index form: no driver call is made, and any name and type produce the same
    * unchecked exception.
    */
   @Override
   public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
      throw new UnsupportedOperationException();
   }
}
