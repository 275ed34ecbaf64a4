/*
 * Static helpers shared across the default organisational model manager. They map data types and
 * comparison operators to JDBC and SQL forms, build single SQL conditions, derive table and column
 * names, and hash passwords. formatAsSqlCondition combines the operator and type mappings with the
 * connection's value formatting; the other helpers stand alone. An unhandled enum constant ends in
 * an AssertionError, so a newly added constant fails loudly instead of producing SQL.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.SecurityTools;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Types;
import java.util.logging.Logger;

/**
 * Helper methods used by more than one class of the
 * DefaultOrgModelManager implementation.
 */
class OmmDefImplTools {
	
	protected static final Logger logger = LoggerTools.getLogger(OmmDefImplTools.class);
	
	/**
	 * Gives the JDBC type code used for value formatting. INTEGER maps to BIGINT and FLOAT to
	 * DOUBLE, the widest numeric JDBC types.
	 */
	static int dataTypeToJdbcTypeCode(DataType dataType) {
		
		if (dataType == null) {
			throw new NullArgumentException("The parameter 'dataType' must not be null!");
		}
		
		switch (dataType) {
		case NULL:
			return Types.NULL;
			
		case INTEGER:
			return Types.BIGINT;
			
		case FLOAT:
			return Types.DOUBLE;
			
		case STRING:
			return Types.VARCHAR;
			
		case TIMESTAMP:
			return Types.TIMESTAMP;
			
		}
		
		String msg = "Unknown data type '" + dataType + "' encountered! Add missing types here!";
		throw new AssertionError(msg);
	}
	
	/**
	 * Uses the same mapping as above but asks the connection for its database-specific type name.
	 * sizeHint is used only for STRING, and NULL is rejected because it has no column type.
	 */
	static String dataTypeToSqlType(DataType dataType, int sizeHint, ExtendedConnection con) {
		
		if (dataType == null) {
			throw new NullArgumentException("The parameter 'dataType' must not be null!");
		}
		
		switch (dataType) {
		case NULL:
			throw new IllegalArgumentException("The DataType NULL can't be mapped to an SQL type!");
			
		case INTEGER:
			return con.getCorrespondingDBType(Types.BIGINT);
			
		case FLOAT:
			return con.getCorrespondingDBType(Types.DOUBLE);
			
		case STRING:
			return con.getCorrespondingDBType(Types.VARCHAR, sizeHint);
			
		case TIMESTAMP:
			return con.getCorrespondingDBType(Types.TIMESTAMP);
			
		}
		
		String msg = "Unknown data type '" + dataType + "' encountered! Add missing types here!";
		throw new AssertionError(msg);
	}
	
	/**
	 * There is no null check, so a null operator makes the switch throw NullPointerException. The
	 * ignore-case operators share their symbol with the case-sensitive ones; the case folding is
	 * added by formatAsSqlCondition.
	 */
	static String cmpOperatorToSqlSymbol(CmpOperator op) {
		
		switch (op) {
		
		case EQUAL:
		case EQUAL_IGNORECASE:
			return "=";
			
		case NOT_EQUAL:
		case NOT_EQUAL_IGNORECASE:
			return "<>";
			
		case GREATER_THAN:
			return ">";
			
		case GREATER_THAN_OR_EQUAL:
			return ">=";
			
		case LESS_THAN:
			return "<";
			
		case LESS_THAN_OR_EQUAL:
			return "<=";
			
		case LIKE:
		case LIKE_IGNORECASE:
			return "LIKE";
			
		case NOT_LIKE:
		case NOT_LIKE_IGNORECASE:
			return "NOT LIKE";
			
		}
		
		String msg = "Unknown comparison operator '" + op
				+ "' encountered! Add missing operators here!";
		throw new AssertionError(msg);
	}
	
	static String formatAsSqlCondition(ExtendedConnection con, String attribute,
			CmpOperator cmpOperator, Object value) {
		
		// The operator must accept the value's data type before anything is formatted. This
		// rejects, for example, a comparison the operator cannot perform on that type.
		if (!cmpOperator.canCompare(DataType.getDataTypeForObject(value)))
			throw new IllegalArgumentException("The CmpOperator and value object don't work together!");
		
		String ret;
		
		// Null can only be tested with IS NULL or IS NOT NULL. For example, "email" with EQUAL and
		// null gives "email IS NULL". Any other operator that accepted null is treated as an
		// inconsistent state.
		if (value == null) {
			if (CmpOperator.EQUAL == cmpOperator)
				ret = "%s IS NULL";
			else if (CmpOperator.NOT_EQUAL == cmpOperator)
				ret = "%s IS NOT NULL";
			else {
				String msg = "Encountered an unexpected comparison operator that is apparently able to deal with null!";
				throw new IllegalStateException(msg);
			}
			
			ret = String.format(ret, attribute);
		}
		else {
			
			String cmpOperatorSymbol = OmmDefImplTools.cmpOperatorToSqlSymbol(cmpOperator);
			int typeCode = OmmDefImplTools.dataTypeToJdbcTypeCode(DataType.getDataTypeForObject(value));
			
			// If this is a case insensitive comparison, make everything uppercase.
			if (CmpOperator.EQUAL_IGNORECASE == cmpOperator
					|| CmpOperator.NOT_EQUAL_IGNORECASE == cmpOperator
					|| CmpOperator.LIKE_IGNORECASE == cmpOperator
					|| CmpOperator.NOT_LIKE_IGNORECASE == cmpOperator) {
				// The value is uppercased through the connection, and the column is wrapped in
				// UPPER() below, so both sides are compared in one case.
				value = con.toUpperCase(value.toString());
			}
			
			String preparedValue = con.formatValue(value, typeCode);
			
			if (CmpOperator.EQUAL_IGNORECASE == cmpOperator
					|| CmpOperator.NOT_EQUAL_IGNORECASE == cmpOperator
					|| CmpOperator.LIKE_IGNORECASE == cmpOperator
					|| CmpOperator.NOT_LIKE_IGNORECASE == cmpOperator) {
				ret = "UPPER(%s) %s %s";
			}
			else {
				ret = "%s %s %s";
			}
			
			// Example: attribute "name", LIKE_IGNORECASE and value "ab%" give "UPPER(name) LIKE "
			// followed by the connection's formatted form of "AB%".
			ret = String.format(ret, attribute, cmpOperatorSymbol, preparedValue);
		}
		
		return ret;
	}
	
	static String getColumnNameInNMRelation(EntityType entType) {
		String etString = SQLTableNames.getTableNameFor(entType);
		// Drops the first three characters of the table name, lowercases the next one and appends
		// "Id". A table name such as "OMMAgent" would give "agentId". The table name must have at
		// least four characters, or charAt throws.
		return Character.toLowerCase(etString.charAt(3)) + etString.substring(4) + "Id";
	}
	
	static String getRecTableName(RelationType relType, boolean leftToRight) {
		
		String relTypeString = relType.toString();
		
		// limit length because many DBMS impose length limitations
		// on table identifiers.
		if (relTypeString.length() > 20)
			relTypeString = relTypeString.substring(0, 20);
		
		// Example: relation type "Supervisor" read left to right gives "OMMRT_Supervisor_ltr", and
		// right to left gives "OMMRT_Supervisor_rtl".
		if (leftToRight)
			return "OMMRT_" + relTypeString + "_ltr";
		else
			return "OMMRT_" + relTypeString + "_rtl";
	}
	
	/**
	 * Digests the password's UTF-16 bytes followed by a salt fixed per algorithm and returns the
	 * digest as lowercase hex. SHA-1 gives 40 characters and SHA-512 gives 128. If the digest or
	 * the encoding is unavailable, the error is logged and the password is returned unchanged.
	 */
	static String hashPassword(String password, DefaultOrgModelManager.HashAlg algorithm) {
		ArgChecks.notNull(password, "password");
		ArgChecks.notNull(algorithm, "algorithm");
		
		// default
		String ret = password;
		
		try {
			
			// salt (placeholder values)
			byte[] salt;
			MessageDigest md;
			
			// find encoding algorithm and a proper salt
			switch (algorithm) {
			case ALG_SHA1:
				salt = new byte[] {0, 0, 0, 0};
				md = SecurityTools.getSHA1MessageDigest();
				break;
			case ALG_SHA512:
				salt = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				md = SecurityTools.getSHA512MessageDigest();
				break;
			// The IllegalArgumentException for other algorithms is not caught by the handlers
			// below, so it reaches the caller.
			default:
				String msg = "Hashing algorithm '%s' (%s) not supported.";
				msg = String.format(msg, algorithm.getAlgName(), algorithm.name());
				throw new IllegalArgumentException(msg);
			}
			
			// hash it
			md.update(password.getBytes("UTF-16"));
			// Java's "UTF-16" encoding writes a byte-order mark first, so each hash also covers
			// those two bytes. Changing the charset or the byte order changes every resulting
			// hash.
			md.update(salt);
			byte[] pwhash = md.digest();
			
			// use hex representation
			StringBuilder pwhashhex = new StringBuilder();
			for (byte bite : pwhash) {
				// Masking with 0xff turns the signed byte into 0 to 255, so -1 becomes "ff". A
				// single digit such as "a" for 10 gets a leading "0", so each byte yields exactly
				// two characters.
				String hex = Integer.toHexString(bite & 0xff);
				if (hex.length() == 1)
					pwhashhex.append("0");
				pwhashhex.append(hex);
			}
			ret = pwhashhex.toString();
			
		} catch (NoSuchAlgorithmException e) {
			String msg = "The MessageDigest algorithm '%s' is not supported! Returning unhashed password.";
			logger.severe(String.format(msg, algorithm.getAlgName()));
		} catch (UnsupportedEncodingException e) {
			String msg = "The encoding UTF-16 is not supported! Returning unhashed password.";
			logger.severe(msg);
		}
		
		return ret;
	}
}
