package de.bellero.adept2.extensions.sqlsupport.common;

import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.MemoryResultSet;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.AdeptDataConversion;
import de.bellero.adept2.model.datamanagement.ConversionException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Some helpers for retrieving/setting input/output parameters in the database components.
 */
public final class DatabaseComponentHelpers {

	public static void setInputParam(ProcessModelParameter inParam, ActivityData activityData, PreparedStatement pstmt, int columnIndex,
			Logger logger) throws SQLException {

		// Some drivers do not support parameter metadata. In that case metaData stays null, and
		// type detection and the length check are skipped.
		ParameterMetaData metaData = null;
		try {
			metaData = pstmt.getParameterMetaData();
		}
		catch (SQLException e) {
			// parameter meta data not available -> continue without
		}

		// The configured "Type" string, if any, overrides the JDBC type reported by the driver for
		// this placeholder.
		setInputParam(inParam.getName(), inParam.getDataType(), inParam.getConfiguration().getString("Type"),
				activityData.getInputValue(inParam.getName()), pstmt, metaData, columnIndex, logger);
	}

	public static void setInputParam(ParameterRef inParam, DataContext dataContext, PreparedStatement pstmt,
			ParameterMetaData metaData, int columnIndex, Logger logger) throws SQLException {

		String paramName = inParam.getName();
		ProcessConstants.AdeptDataType paramType = inParam.getDataType();

		// determine parameter value according to the parameter type
		Object valueObject = getInputParameterValue(paramName, paramType, dataContext, logger);
		// No configured type string is available on this path, so the type comes only from
		// metaData, if given.
		setInputParam(paramName, paramType, null, valueObject, pstmt, metaData, columnIndex, logger);
	}

	/**
	 * Note: Parameter indices in {@link PreparedStatement}s are 1-based.
	 */
	private static void setInputParam(String paramName, ProcessConstants.AdeptDataType paramType, String typeString, Object valueObject,
			PreparedStatement pstmt, ParameterMetaData metaData, int columnIndex, Logger logger) throws SQLException {

		Integer typeCode = null;
		if (typeString != null) {
			try {
				typeCode = stringToTypeCode(typeString);
			}
			catch (IllegalArgumentException ex) {
				String msg = "The JDBC type '%s' specified in the configuration of input parameter '%s' is not recognised.";
				msg = String.format(msg, typeString, paramName);
				throw new ApplicationEnvironmentException(msg, 0L);
			}
		}

		// An explicit "Type" from the parameter configuration takes precedence. Driver metadata is
		// only consulted when no type was configured.
		if (metaData != null && typeCode == null) {
			try {
				typeCode = metaData.getParameterType(columnIndex);
			}
			catch (SQLException e) {
				// parameter type not available -> continue without
			}
		}

		// A metadata type of Types.NULL carries no usable target type, so it is treated as unknown
		// and the untyped setObject path below is used.
		if (typeCode != null && typeCode == Types.NULL) {
			typeCode = null;
		}

		try {
			// The length check is only a warning and never blocks the insert. It runs only when
			// the driver reports a positive precision for a non-null string value.
			if (metaData != null && paramType == ProcessConstants.AdeptDataType.STRING && valueObject instanceof String) {
				int columnWidth = metaData.getPrecision(columnIndex);
				if (columnWidth > 0) {
					int stringLength = ((String) valueObject).length();
					if (stringLength > columnWidth) {
						String msg = "The string value of parameter '%s' might be too large to be stored in the database (string length: %d; reported column width: %d).";
						msg = String.format(msg, paramName,
								Integer.valueOf(stringLength),
								Integer.valueOf(columnWidth));
						logger.warning(msg);
					}
				}
			}
		}
		catch (SQLException ignored) {
			// metaData.getPrecision() may not be supported -> ignore
		}

		switch (paramType) {

			case BOOLEAN:
				// => if boolean -> bit in the db
			case INTEGER:
				// => if int - > bigint or integer or smallint in the db
			case FLOAT:
				// => if double -> double precision in the db
			case STRING:
				// => if string -> VARCHAR or CHAR or TEXT or SQLXML in the db
			{
				// With a known type code the driver converts the value to that SQL type. Otherwise
				// the driver infers the type from the Java object.
				if (typeCode == null)
					pstmt.setObject(columnIndex, valueObject);
				else
					pstmt.setObject(columnIndex, valueObject, typeCode.intValue());
				break;
			}
			case URI:
				// => if URI -> VARCHAR or CHAR or TEXT or SQLXML in the db
			{
				// URIs are always bound as their string form, whatever the column type.
				URI value = (URI) valueObject;
				String valueString = value == null ? null : value.toString();
				pstmt.setString(columnIndex, valueString);
				break;
			}
			case DATE:
				// => if Date -> date or timestamp or time in the db
			{
				Date value = (Date) valueObject;
				// Long.MIN_VALUE is only a placeholder for a null date. Every branch below checks
				// value for null before valueMillis is used.
				long valueMillis = value == null ? Long.MIN_VALUE : value.getTime();

				// Without a known target type a non-null date is bound as a Timestamp, keeping
				// both date and time of day. A null date is still bound with the TIMESTAMP type
				// code.
				if (typeCode == null) {
					if (value == null) {
						pstmt.setObject(columnIndex, null, Types.TIMESTAMP);
					} else {
						pstmt.setObject(columnIndex, new Timestamp(valueMillis));
					}
				}
				else {
					// DATE, TIME and TIMESTAMP columns are all bound with a UTC calendar, so the
					// stored wall-clock value does not depend on the JVM's default time zone. The
					// read paths use the same calendar.
					if (typeCode.intValue() == Types.DATE) {
						java.sql.Date date = value == null ? null : new java.sql.Date(valueMillis);
						pstmt.setDate(columnIndex, date, JDBCTools.createUTCCalendar());
					}
					else if (typeCode.intValue() == Types.TIME) {
						Time time = value == null ? null : new Time(valueMillis);
						pstmt.setTime(columnIndex, time, JDBCTools.createUTCCalendar());
					}
					else {
						Timestamp timestamp = value == null ? null : new Timestamp(valueMillis);
						pstmt.setTimestamp(columnIndex, timestamp, JDBCTools.createUTCCalendar());
					}
				}

				break;
			}
			case USERDEFINED:
			{
				UDTValue value = (UDTValue) valueObject;
				// User-defined values are bound as a byte array. A null value binds SQL NULL.
				byte[] valueBytes = value == null ? null : value.getValueAsArray();
				pstmt.setBytes(columnIndex, valueBytes);
				break;
			}
			default:
				throw new AssertionError(paramType + " not supported/implemented");
		}

	}

	
	/**
	 * Tries to map a given type string to one of the {@link Types SQL types}. The name has to match exactly (case-sensitive).
	 * 
	 * @param typeName The type string.
	 * @return Either one of the {@link Types SQL types} as specified in the JDBC API.
	 * @throws IllegalArgumentException If the given String isn't a valid type name.
	 * @throws NullPointerException If the String is null (implicitly by using String.equals()).
	 */
	public static int stringToTypeCode(String typeName) throws IllegalArgumentException {
		// Matches the name against the public static int constants of java.sql.Types, for example
		// "VARCHAR" yields Types.VARCHAR. Any other spelling or case throws
		// IllegalArgumentException.
		for (Field field : Types.class.getFields()) {
			if (field.getType() == int.class && Modifier.isStatic(field.getModifiers())) {
				try {
					if (!typeName.equals(field.getName())) {
						continue;
					}
					return field.getInt(null);
				}
				catch (IllegalAccessException e) {
					// is a public field, thus this exception should not occur
				}
			}
		}

		String msg = "the type name '%s' is not recognised";
		msg = String.format(msg, typeName);
		throw new IllegalArgumentException(msg);
	}


	/**
	 * Tries to map the SQL type to one of the {@link ProcessConstants.AdeptDataType ADEPT type}.
	 * @param jdbcType A type specified in the JDBC API.
	 * @return An ADEPT type for the given SQL type.
	 * @throws IllegalArgumentException If the given SQL type isn't recognised.
	 */
	public static ProcessConstants.AdeptDataType typeCodeToAdeptDataType(int jdbcType) {

		ProcessConstants.AdeptDataType ret = null;

		// Maps JDBC type codes onto the coarser process data types. Any code not listed throws
		// IllegalArgumentException.
		switch (jdbcType) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case -15: // Types.NCHAR
			case -9: // Types.NVARCHAR
			case -16: // Types.LONGNVARCHAR
			{
				ret = ProcessConstants.AdeptDataType.STRING;
				break;
			}
			// Falls through to BOOLEAN, so BIT and BOOLEAN both become BOOLEAN.
			case Types.BIT:
			{
				// set One bit to binary / boolean
			}
			case Types.BOOLEAN:
				// => if boolean -> bit in the db
			{
				ret = ProcessConstants.AdeptDataType.BOOLEAN;
				break;
			}
			case Types.TINYINT:
				// => if tinyint -> smallint in the db
			case Types.SMALLINT:
				// => if smallint -> smallint in the db
			case Types.INTEGER:
				// => if integer -> integer in the db
			case Types.BIGINT:
				// => if bigint -> bigint in the db
			{
				ret = ProcessConstants.AdeptDataType.INTEGER;
				break;
			}
			// the following types are not equivalent. Nevertheless, to be concise a lot of branches were merged.
			case Types.DECIMAL:
				// => if decimal -> decimal or numeric in the db
			case Types.NUMERIC:
				// => if numeric -> decimal or numeric in the db
			case Types.REAL:
				// => if real -> real in the db
			case Types.FLOAT:
				// => if float -> double precision in the db
			case Types.DOUBLE:
				// => if double -> double precision in the db
			{
				ret = ProcessConstants.AdeptDataType.FLOAT;
				break;
			}
			case Types.DATE:
				// => if Date -> date or timestamp or time in the db
			case Types.TIME:
			case Types.TIMESTAMP:
			{
				ret = ProcessConstants.AdeptDataType.DATE;
				break;
			}
			case Types.NULL:
			case Types.OTHER:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.JAVA_OBJECT:
			case Types.DISTINCT:
			case Types.STRUCT:
			case Types.ARRAY:
			case Types.BLOB:
			case Types.CLOB:
			case Types.REF:
				// => if ref -> REF(...) in the db
			case Types.DATALINK:
			case Types.ROWID:
			case Types.NCLOB:
			case Types.SQLXML:
			case 2012: // Types.REF_CURSOR
			case 2013: // Types.TIME_WITH_TIMEZONE
			case 2014: // Types.TIMESTAMP_WITH_TIMEZONE
			{
				ret = ProcessConstants.AdeptDataType.USERDEFINED;
				break;
			}
			default:
			{
				String msg = "The SQL type name '%s' is not recognised and cannot be converted to ADEPTDataType.";
				msg = String.format(msg, Integer.valueOf(jdbcType));
				throw new IllegalArgumentException(msg);
			}
		}

		return ret;
	}


	private static Serializable getInputParameterValue(String paramName, ProcessConstants.AdeptDataType paramType, DataContext dataContext,
			Logger logger) {

		Serializable value = null;

		try {

			// A null value in the data context is passed on as null without calling a typed
			// getter. All setters above bind null explicitly.
			if (!dataContext.isNull(paramName)) {
				switch (paramType) {
					case BOOLEAN:
						value = dataContext.retrieveBooleanParameterValue(paramName);
						break;
					case INTEGER:
						value = dataContext.retrieveIntegerParameterValue(paramName);
						break;
					case FLOAT:
						value = dataContext.retrieveFloatParameterValue(paramName);
						break;
					case STRING:
						value = dataContext.retrieveStringParameterValue(paramName);
						break;
					case URI:
						value = dataContext.retrieveURIParameterValue(paramName);
						break;
					case DATE:
						value = dataContext.retrieveDateParameterValue(paramName);
						break;
					case USERDEFINED:
						value = dataContext.retrieveUDTParameterValue(paramName);
						break;
					default:
						assert false : String.format("Data type '%1$s' of parameter '%2$s' not supported.", paramType, paramName);
				}
			}
			// else: value stays null

		}
		catch (NoSuchParameterException ex) {
			String msg = "There is no input parameter of name '%s' in the data context.";
			msg = String.format(msg, paramName);
			logger.log(Level.WARNING, msg, ex);
		}
		catch (InvalidDataTypeException ex) {
			String msg = "The input parameter '%s' is of type '%s' in the data context.";
			msg = String.format(msg, paramName, paramType);
			logger.log(Level.WARNING, msg, ex);
		}

		return value;
	}

	/**
	 * Reads the values from the given {@link ResultSet ResultSet} <code>rs</code> and writes them to the specified output parameters in
	 * the given {@link ActivityData ActivityData} <code>activityData</code>.
	 * 
	 * @param rs The result set that the values are read from.
	 * @param activityData The activity data to write the output values to.
	 * @param activityInstanceName Needed for proper logging.
	 */
	public static void processResultSet(ResultSet rs, ActivityData activityData, String activityInstanceName) {
		ArgChecks.notNull(rs, "rs");
		// activityData is checked first, and the result set is then processed with no memory
		// result set.
		ArgChecks.notNull(activityData, "dataContext");
		ArgChecks.notBlank(activityInstanceName, "activityInstanceName");
		processResultSet(rs, null, activityData, activityInstanceName);
	}

	/**
	 * Reads the values from the given {@link MemoryResultSet MemoryResultSet} <code>mrs</code> and writes them to the specified output
	 * parameters in the given {@link ActivityData ActivityData} <code>activityData</code>.
	 * 
	 * @param mrs The memory result set that the values are read from.
	 * @param activityData The activity data to write the output values to.
	 * @param activityInstanceName Needed for proper logging.
	 */
	public static void processMemoryResultSet(MemoryResultSet mrs, ActivityData activityData, String activityInstanceName) {
		ArgChecks.notNull(mrs, "mrs");
		ArgChecks.notNull(activityData, "activityData");
		ArgChecks.notBlank(activityInstanceName, "activityInstanceName");
		// Exactly one of rs and mrs is non-null. The shared method branches on rs == null.
		processResultSet(null, mrs, activityData, activityInstanceName);
	}

	/**
	 * Reads the results from the given {@link ResultSet}{@link MemoryResultSet} <code>rs</code>{<code>mrs</code>} and writes them to the
	 * specified output parameters of the given {@link ActivityData} <code>activityData</code>. If there are more than one sets, a merge
	 * of all lists (in sequence) is performed and only after iterating all sets all values are flushed to memory.
	 * <p/>
	 * Assumption: When updating the position of the current set/row, the columns all stay the same regardless of the set/position.
	 * 
	 * @param rs The result set that the values are read from.
	 * @param mrs The memory result set that the values are read from instead.
	 * @param activityData The activity data to write the output values to.
	 * @param activityInstanceName Needed for proper logging.
	 */
	private static void processResultSet(ResultSet rs, MemoryResultSet mrs, ActivityData activityData, String activityInstanceName) {
		// Output parameters are processed in the collection's iteration order. Each one is placed
		// by ColumnIndex if present, otherwise by ColumnName.
		Collection<ProcessModelParameter> outParams = activityData.getOutputParams();

		// stores ordinals and values of list output params
		Map<Parameter, Pair<Integer, List<Serializable>>> listOutput = new HashMap<>(outParams.size());

		// paramName and paramDataType are kept outside the loop so the catch blocks below can name
		// the parameter that was being processed when the error occurred.
		String paramName = null;
		ProcessConstants.AdeptDataType paramDataType = null;
		// sets (rows) of this resultset, only relevant for lists
		int currentRow = 0;
		// Starts at -1 so that a parameter placed by neither ColumnIndex nor ColumnName is skipped
		// by the currentColumn >= 0 check.
		int currentColumn = -1;

		try {
			for (Parameter param : outParams) {
				paramName = param.getName();
				paramDataType = param.getDataType();
				currentColumn = -1;
				ActivityConfiguration pConf = param.getConfiguration();

				/* Figure out which column corresponds to the parameter */
				if (StringTools.hasValue(pConf.getString("ColumnIndex"))) {
					int columnCount;
					if (rs != null) {
						columnCount = rs.getMetaData().getColumnCount();
					}
					else {
						columnCount = mrs.getColumnCount();
					}

					Long colInd = pConf.getInteger("ColumnIndex");

					// colInd is 0-based, so a value equal to the column count is already out of
					// range. For example, with 3 columns only indices 0 to 2 are accepted. A
					// configured but unparsable index arrives here as null and is rejected the
					// same way.
					if (colInd == null || colInd >= columnCount) {
						String msg =
								"The result set produced by the SQL statement of activity '%s' only contains %d columns, but the output parameter '%s' requires the column with the (0-based) index %d!";
						msg = String.format(msg, activityInstanceName, Integer.valueOf(columnCount), paramName, colInd);
						throw new ApplicationEnvironmentException(msg, 0L);
					}

					currentColumn = colInd.intValue();
				}
				else if (StringTools.hasValue(pConf.getString("ColumnName"))) {
					String columnName = pConf.getString("ColumnName");

					if (rs == null) {
						// memoryResultSet:
						for (int i = 0; i < mrs.getColumnCount(); i++) {
							// Column labels are matched case-insensitively, unlike
							// stringToTypeCode which is case-sensitive.
							if (columnName.equalsIgnoreCase(mrs.getColumnLabel(i))) {
								currentColumn = i;
								break;
							}

							// last column checked without a match
							if (i >= mrs.getColumnCount() - 1) {
								String msg =
										"The column '%s' is not part of the memory result set of activity '%s'. Check the corresponding SQL statement regarding column labels and/or change the parameter configuration.";
								msg = String.format(msg, columnName, activityInstanceName);
								throw new ApplicationEnvironmentException(msg, 0L);
							}
						}
					}
					else {
						// otherwise, try to map column name to column index:
						try {
							// findColumn returns a 1-based JDBC index. The helpers below expect
							// 0-based indices and add 1 again before reading.
							currentColumn = rs.findColumn(columnName) - 1; // (jdbc starts with 1)
						}
						catch (SQLException ex) {
							String msg =
									"The result set produced by the SQL statement of activity '%s' apparently does not contain a column with the name '%s' as required by the output parameter '%s'!";
							msg = String.format(msg, activityInstanceName, columnName, paramName);
							throw new ApplicationEnvironmentException(msg, 0L);
						}
					}
				}

				// add to list of list parameters, if applicable:
				boolean isListParam = false;
				// check whether the output parameter is a list
				Pair<ProcessConstants.AdeptDataType, String> innerType = null;
				if (paramDataType == ProcessConstants.AdeptDataType.USERDEFINED) {

					innerType = SystemDataConstants.getInnerType(param.getUDTName());

					if (innerType != null && currentColumn >= 0) {
						try {
							// A USERDEFINED output whose UDT name has an inner type is treated as
							// a list. Its column is remembered here and its values are collected
							// from all rows in the second pass, instead of being written directly.
							listOutput.put(param, new Pair<>(currentColumn, new ArrayList<>()));
							isListParam = true;
						}
						catch (IllegalArgumentException ignored) {
							// inner type or outer type are unknown
						}
					}
				}

				// read the value from the result set and write it to the output parameter
				if (!isListParam) {
					// A negative column means neither ColumnIndex nor ColumnName placed this
					// parameter, so no value is read for it.
					if (currentColumn >= 0) {
						if (rs != null) {
							readColumnByIndex(rs, activityData, param, currentColumn);
						}
						else {
							readAndStoreValue(mrs, activityData, param, currentColumn, currentRow);
						}
					}
				}
			}

			if (listOutput.size() > 0) {

				do { // <-> next(), movePosition()
					for (Map.Entry<Parameter, Pair<Integer, List<Serializable>>> entry : listOutput.entrySet()) {

						Parameter param = entry.getKey();
						currentColumn = entry.getValue().getFirst();
						List<Serializable> list = entry.getValue().getSecond();
						// The inner type is looked up again per row because only the column and
						// the list are stored in listOutput.
						Pair<ProcessConstants.AdeptDataType, String> innerType = SystemDataConstants.getInnerType(param.getUDTName());

						// add the current value to the list
						Serializable value;
						if (rs != null) {
							value = readValueFromColumn(rs, innerType.getFirst(), currentColumn);
						}
						else {
							// For memory result sets each element is converted to the inner
							// element type, just as JDBC elements are read by the inner element
							// type.
							value = mrs.getValues(currentRow)[currentColumn];
							try {
								value = AdeptDataConversion.convert(value, innerType.getFirst());
							}
							catch (ConversionException ex) {
								throw new InvalidDataTypeException(ex.getMessage(), param.getName(), param.getDataType());
							}
						}

						list.add(value);
					}
				} while (rs != null && rs.next() || rs == null && ++currentRow < mrs.getRowCount());
			}

			// write the lists, if any
			for (Map.Entry<Parameter, Pair<Integer, List<Serializable>>> entry : listOutput.entrySet()) {

				// get parameter spec
				Parameter param = entry.getKey();
				// get list value
				List<?> list = entry.getValue().getSecond();

				// Lists are only written after every row has been consumed, so each list parameter
				// receives all of its elements at once.
				activityData.writeOutputList(param.getName(), list);
			}

		}
		catch (InvalidDataTypeException ex) {
			String msg =
					"The data context of activity '%s' doesn't accept the data type %s of parameter '%s' or the value could not be converted to the required type.";
			// Reports the parameter that was current in the first loop. During the list pass this
			// may not be the parameter whose element failed.
			msg = String.format(msg, activityInstanceName, paramDataType, paramName);
			throw new ApplicationEnvironmentException(msg, 0L, ex);
		}
		catch (URISyntaxException ex) {
			String msg = "The string value retrieved from the SQL SELECT statement for parameter '%s' in activity '%s' is no valid URI!";
			msg = String.format(msg, paramName, activityInstanceName);
			throw new ApplicationFailedException(msg, "", 0L, ex);
		}
		catch (SQLException ex) {
			String msg =
					"An error occured while reading a value from the result set produced by the SQL SELECT statement of activity '%s' for parameter '%s'! Maybe the column isn't compatible to the expected data type %s?";
			msg = String.format(msg, activityInstanceName, paramName, paramDataType);
			throw new ApplicationFailedException(msg, "", 0L, ex);
		}

	}

	/**
	 * <code>columnIndex</code> is 0-based
	 * 
	 * @throws SQLException
	 * @throws URISyntaxException
	 */
	public static void readColumnByIndex(ResultSet rs, ActivityData activityData, Parameter param, int columnIndex)
			throws SQLException, URISyntaxException {

		// Callers pass 0-based indices. JDBC getters are 1-based, so index 0 reads column 1.
		columnIndex += 1; // jdbc starts with 1

		switch (param.getDataType()) {
			case BOOLEAN:
			{
				boolean value = rs.getBoolean(columnIndex);
				// wasNull must be checked after the getter, because primitive getters return
				// false, 0 or 0.0 for SQL NULL. A NULL column unwrites the output instead of
				// storing that default.
				if (rs.wasNull())
					activityData.unwriteOutputValue(param.getName());
				else
					activityData.writeOutputBoolean(param.getName(), value);
				break;
			}
			case INTEGER:
			{
				long value = rs.getLong(columnIndex);
				if (rs.wasNull())
					activityData.unwriteOutputValue(param.getName());
				else
					activityData.writeOutputInteger(param.getName(), value);
				break;
			}
			case FLOAT:
			{
				double value = rs.getDouble(columnIndex);
				if (rs.wasNull())
					activityData.unwriteOutputValue(param.getName());
				else
					activityData.writeOutputFloat(param.getName(), value);
				break;
			}
			case STRING:
			{
				String value = rs.getString(columnIndex);
				if (rs.wasNull())
					activityData.unwriteOutputValue(param.getName());
				else
					activityData.writeOutputString(param.getName(), value);
				break;
			}
			case URI:
			{
				String valueString = rs.getString(columnIndex);
				// The URI is only constructed for non-null strings. A malformed string raises
				// URISyntaxException, which the caller reports as an application failure.
				URI value = valueString == null ? null : new URI(valueString);
				if (rs.wasNull())
					activityData.unwriteOutputValue(param.getName());
				else
					activityData.writeOutputURI(param.getName(), value);
				break;
			}
			case DATE:
			{
				Date value;
				// The getter is chosen from the column's reported SQL type, so DATE and TIME
				// columns are not read as timestamps. All three read with a UTC calendar to match
				// how they are bound.
				int typeCode = rs.getMetaData().getColumnType(columnIndex);
				if (typeCode == Types.DATE) {
					value = rs.getDate(columnIndex, JDBCTools.createUTCCalendar());
				}
				else if (typeCode == Types.TIME) {
					value = rs.getTime(columnIndex, JDBCTools.createUTCCalendar());
				}
				else {
					value = rs.getTimestamp(columnIndex, JDBCTools.createUTCCalendar());
				}

				if (rs.wasNull())
					activityData.unwriteOutputValue(param.getName());
				else
					activityData.writeOutputDate(param.getName(), value);
				break;
			}
			case USERDEFINED:
			{
				byte[] valueBytes = rs.getBytes(columnIndex);
				// The UDT wrapper is built before the null check. It is discarded when the column
				// was NULL.
				UDTValue value = new ADEPT2UDTValue(param.getUDTName(), valueBytes);
				if (rs.wasNull())
					activityData.unwriteOutputValue(param.getName());
				else
					activityData.writeOutputUDT(param.getName(), value);
				break;
			}
			default:
				throw new AssertionError(param.getDataType() + " not supported/implemented");
		}
	}

	private static void readAndStoreValue(MemoryResultSet mrs, ActivityData activityData, Parameter param, int column, int row)
			throws InvalidDataTypeException {

		String msg =
				"The value '%s' of the memory result set is of type '%s' while the corresponding output parameter '%s' is of type '%s'. Check the corresponding SQL statement for whether the type of the column (index %d) conforms to the parameter type.";

		// row and column are 0-based. The column number in the error message is shown 1-based.
		Serializable value = mrs.getValues(row)[column];

		if (value == null)
			activityData.unwriteOutputValue(param.getName());
		else {
			try {
				// The value is converted to the parameter's type first. The instanceof checks
				// below then guard the typed writes, and a mismatch throws with the formatted
				// message.
				value = AdeptDataConversion.convert(value, param.getDataType());
			}
			catch (ConversionException ex) {
				throw new InvalidDataTypeException(ex.getMessage(), param.getName(), param.getDataType());
			}

			switch (param.getDataType()) {
				case BOOLEAN:
					if (value instanceof Boolean) {
						activityData.writeOutputBoolean(param.getName(), (Boolean) value);
						break;
					}

					msg = String.format(msg, value, value.getClass(), param.getName(), param.getDataType(), Integer.valueOf(column + 1));
					throw new InvalidDataTypeException(msg, param.getName(), param.getDataType());
				case INTEGER:
					if (value instanceof Long) {
						activityData.writeOutputInteger(param.getName(), (Long) value);
						break;
					}
					msg = String.format(msg, value, value.getClass(), param.getName(), param.getDataType(), Integer.valueOf(column + 1));
					throw new InvalidDataTypeException(msg, param.getName(), param.getDataType());
				case FLOAT:
					if (value instanceof Double) {
						activityData.writeOutputFloat(param.getName(), (Double) value);
						break;
					}
					msg = String.format(msg, value, value.getClass(), param.getName(), param.getDataType(), Integer.valueOf(column + 1));
					throw new InvalidDataTypeException(msg, param.getName(), param.getDataType());
				case STRING:
					if (value instanceof String) {
						activityData.writeOutputString(param.getName(), (String) value);
						break;
					}
					msg = String.format(msg, value, value.getClass(), param.getName(), param.getDataType(), Integer.valueOf(column + 1));
					throw new InvalidDataTypeException(msg, param.getName(), param.getDataType());
				case URI:
					if (value instanceof URI) {
						activityData.writeOutputURI(param.getName(), (URI) value);
						break;
					}
					msg = String.format(msg, value, value.getClass(), param.getName(), param.getDataType(), Integer.valueOf(column + 1));
					throw new InvalidDataTypeException(msg, param.getName(), param.getDataType());
				case DATE:
					// Only java.sql.Date is accepted here, so other java.util.Date subclasses such
					// as Timestamp fail the check.
					if (value instanceof java.sql.Date) {
						activityData.writeOutputDate(param.getName(), (java.sql.Date) value);
						break;
					}
					msg = String.format(msg, value, value.getClass(), param.getName(), param.getDataType(), Integer.valueOf(column + 1));
					throw new InvalidDataTypeException(msg, param.getName(), param.getDataType());
				case USERDEFINED:
					if (value instanceof UDTValue) {
						// The bytes are rewrapped under the parameter's own UDT name before being
						// written.
						value = new ADEPT2UDTValue(param.getUDTName(), ((UDTValue) value).getValueAsArray());
						activityData.writeOutputUDT(param.getName(), (UDTValue) value);
						break;
					}
					msg = String.format(msg, value, value.getClass(), param.getName(), param.getDataType(), Integer.valueOf(column + 1));
					throw new InvalidDataTypeException(msg, param.getName(), param.getDataType());
				default:
					throw new AssertionError(param.getDataType() + " not supported/implemented");
			}
		}
	}

	/**
	 * <code>columnIndex</code> is 0-based
	 * 
	 * @throws SQLException
	 * @throws URISyntaxException
	 */
	private static Serializable readValueFromColumn(ResultSet rs, ProcessConstants.AdeptDataType elementDataType, int columnIndex)
			throws SQLException, URISyntaxException {

		columnIndex += 1; // jdbc starts with 1

		// reading of the array elements:
		Serializable valueObject;
		switch (elementDataType) {
			case BOOLEAN:
			{
				boolean value = rs.getBoolean(columnIndex);
				// Boolean, integer and float elements become null on SQL NULL rather than the
				// primitive default, so list elements keep NULLs.
				valueObject = rs.wasNull() ? null : Boolean.valueOf(value);
				break;
			}
			case INTEGER:
			{
				long value = rs.getLong(columnIndex);
				valueObject = rs.wasNull() ? null : Long.valueOf(value);
				break;
			}
			case FLOAT:
			{
				double value = rs.getDouble(columnIndex);
				valueObject = rs.wasNull() ? null : Double.valueOf(value);
				break;
			}
			case STRING:
			{
				String value = rs.getString(columnIndex);
				valueObject = value;// null is possible
				break;
			}
			case URI:
			{
				String valueString = rs.getString(columnIndex);
				URI value = valueString == null ? null : new URI(valueString);
				valueObject = value;// null is possible
				break;
			}
			case DATE:
			{
				Date value;
				Date date;
				ResultSetMetaData meta = rs.getMetaData();
				int typeCode = meta.getColumnType(columnIndex);

				if (typeCode == Types.DATE) {
					value = rs.getDate(columnIndex, JDBCTools.createUTCCalendar());
				}
				else if (typeCode == Types.TIME) {
					value = rs.getTime(columnIndex, JDBCTools.createUTCCalendar());
				}
				else {
					value = rs.getTimestamp(columnIndex, JDBCTools.createUTCCalendar());
				}

				if (rs.wasNull())
					date = null;
				else
					date = value;

				valueObject = date;
				break;
			}
			case USERDEFINED:
			{
				// List elements of user-defined type are stored as raw bytes, not wrapped in a
				// UDTValue.
				byte[] value = rs.getBytes(columnIndex);
				valueObject = value;// null is possible
				break;
			}
			default:
				throw new AssertionError(elementDataType + " not supported/implemented");
		}
		return valueObject;
	}







	private DatabaseComponentHelpers() {/* prevents the instantiation of this class */}
}
