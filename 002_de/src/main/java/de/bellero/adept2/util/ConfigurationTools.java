package de.bellero.adept2.util;

import de.bellero.adept2.util.configuration.PropertiesFileConfiguration;
import de.bellero.adept2.util.types.Triple;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.SignStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.sql.DataSource;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.DatabaseConfiguration;
import org.apache.commons.configuration2.MapConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.lang3.BooleanUtils;

public class ConfigurationTools {

	/**
	 * @param booleanValue
	 *            String representation of a boolean value.
	 * @return <code>null</code> if the given string is <code>null</code>.
	 */
	public static Boolean parseBoolean(String booleanValue) {
		// BooleanUtils.toBooleanObject also accepts forms such as "yes", "on" and "y", and yields
		// null for text it does not recognise. A null result therefore means either absent or
		// unrecognised.
		Boolean ret = null;
		if(booleanValue != null) {
			ret = BooleanUtils.toBooleanObject(booleanValue);
		}
		return ret;
	}

	public static String toString(boolean booleanValue) {
		return Boolean.toString(booleanValue);
	}

	/**
	 * @param integerValue
	 *            String representation of a long value.
	 * @return <code>null</code> if the given string is <code>null</code> or is not an integer (in format
	 * {@link Long#parseLong(String)}).
	 */
	public static Long parseInteger(String integerValue) {
		// The range is that of long: decimals such as "1.0" and values beyond Long.MAX_VALUE both
		// give null.
		Long ret = null;
		if(integerValue != null) {
			try {
				ret = Long.parseLong(integerValue);
			} catch(NumberFormatException e) {
				// looks like this isn't a long
			}
		}
		return ret;
	}

	public static String toString(long integerValue) {
		return Long.toString(integerValue);
	}

	/**
	 * @param floatValue
	 *            String representation of a double value.
	 * @return <code>null</code> if the given string is <code>null</code> or cannot be parsed with
	 *         {@link Double#parseDouble(String)}.
	 */
	public static Double parseFloat(String floatValue) {
		// Double.parseDouble also accepts "NaN", "Infinity" and surrounding whitespace, so these
		// come back as numbers rather than null.
		Double ret = null;
		if(floatValue != null) {
			try {
				return Double.parseDouble(floatValue);
			} catch(NumberFormatException e) {
				return ret;
			}
		}
		return ret;
	}

	public static String toString(double floatValue) {
		// Very large or small magnitudes print in E notation, e.g. 1.0E7, which parseFloat reads
		// back.
		return Double.toString(floatValue);
	}

	/**
	 * @param uriValue
	 *            String representation of an URI.
	 * @return <code>null</code> if the given string is <code>null</code> or is not a valid URI (in format
	 *         {@link URI#URI(String)}).
	 */
	public static URI parseURI(String uriValue) {
		URI ret = null;
		if(uriValue != null) {
			try {
				ret = new URI(uriValue);
			} catch(URISyntaxException e) {
				// looks like this isn't a URI
			}
		}
		return ret;
	}

	/**
	 * @param uriValue
	 *            The given URI, which must not be <code>null</code>.
	 * @return The string-representation of the given URI depicted by
	 *         {@linkplain URI#toASCIIString() URI#toASCIIString()}.
	 */
	public static String toString(URI uriValue) {
		ArgChecks.notNull(uriValue, "uriValue");
		// Non-ASCII characters are percent-encoded in the result.
		return uriValue.toASCIIString();
	}

	/**
	 * @param dateValue
	 *            String representation of a date (i.e. long value or an ISO-like date/time).
	 * @return <code>null</code> if the given string is <code>null</code> or is not a valid Date (either as long
	 *         format or in a known {@link DateTimeFormatter DateTimeFormatter}).
	 */
	public static Date parseDate(String dateValue) {
		// Order matters: a bare digit string is read as epoch milliseconds first, so "2014"
		// becomes 2014 ms after the epoch, not the year 2014. Only when that fails are the four
		// layouts tried, full date before time-only and dot fraction before comma fraction.
		Long ret = null;
		if(dateValue != null) {
			try {
				// first try to parse it as a long...
				ret = Long.parseLong(dateValue);
			} catch(NumberFormatException nfe) {

				DateTimeFormatter dot = getTimeElementFormatterDot();
				DateTimeFormatter comma = getTimeElementFormatterComma();

				// hm, looks like it produced an exception ... so this might be a
				// '2014-12-30T12:00:00' format instead; check this
				TemporalAccessor parsed = null;
				try {
					// Date with an optional "T", time and offset, e.g. "2014-12-30",
					// "2014-12-30T12:00" or "2014-12-30T12:00:00+01:00". A comma fraction such as
					// "12:00:00,5" leaves text unparsed here and falls through to the comma
					// variant.
					DateTimeFormatter parser = getDateOptTimeFormatter(dot);
					parser = getDateTimeFormatter(parser);
					parsed = parser.parse(dateValue);
				} catch(DateTimeParseException dtpe1) {
					try {
						DateTimeFormatter parser = getDateOptTimeFormatter(comma);
						parser = getDateTimeFormatter(parser);
						parsed = parser.parse(dateValue);
					} catch(DateTimeParseException dtpe2) {
						try {
							// Time-only input must start with "T", e.g. "T12:30". The missing date
							// then defaults to 1970-01-01, giving 45000000 ms.
							DateTimeFormatter parser = getTimeFormatter(dot);
							parser = getDateTimeFormatter(parser);
							parsed = parser.parse(dateValue);
						} catch(DateTimeParseException dtpe3) {
							try {
								DateTimeFormatter parser = getTimeFormatter(comma);
								parser = getDateTimeFormatter(parser);
								parsed = parser.parse(dateValue);
							} catch(DateTimeParseException dtpe4) {
								// All four layouts rejected the text, so the method returns null.
								ret = null;
							}
						}
					}
				}

				if(null != parsed) {
					// without an offset the parsed value is interpreted as UTC
					if(!parsed.isSupported(ChronoField.INSTANT_SECONDS)) {
						// LocalDateTime.from succeeds for partial input because
						// getDateTimeFormatter has defaulted every missing field.
						LocalDateTime ldt = LocalDateTime.from(parsed);
						parsed = ldt.atZone(ZoneId.of("UTC"));
					}
					ret = Instant.from(parsed).toEpochMilli();
				}
			}
		}
		// A result of 0 is a valid date (the epoch); only a failed parse yields null.
		return null != ret ? new Date(ret) : null;
	}

	/**
	 * Wraps a finished layout so absent fields resolve to 1970-01-01T00:00:00.000000000.
	 * parseDefaulting only fills fields the text did not supply, so "2014-12" resolves to
	 * 2014-12-01T00:00.
	 */
	protected static DateTimeFormatter getDateTimeFormatter(DateTimeFormatter dateTimeFormatter) {
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		builder.append(dateTimeFormatter);
		// default to 1970-01-01T00:00:00.000000000
		builder.parseDefaulting(ChronoField.YEAR, 1970);
		builder.parseDefaulting(ChronoField.MONTH_OF_YEAR, 1);
		builder.parseDefaulting(ChronoField.DAY_OF_MONTH, 1);
		builder.parseDefaulting(ChronoField.HOUR_OF_DAY, 0);
		builder.parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0);
		builder.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0);
		builder.parseDefaulting(ChronoField.NANO_OF_SECOND, 0);
		return builder.toFormatter();
	}

	/**
	 * Accepts "T" plus a time and an optional offset, with no date. The "T" is matched
	 * case-insensitively, so "t08:15" also parses.
	 */
	protected static DateTimeFormatter getTimeFormatter(DateTimeFormatter timeElementFormatter) {
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		builder.parseCaseInsensitive().appendLiteral('T');
		builder.append(timeElementFormatter);
		builder.optionalStart().append(getOffsetFormatter()).optionalEnd();
		return builder.toFormatter();
	}

	/**
	 * Date, then an optional section starting with "T" in which time and offset are each optional.
	 * "2014-12-30T" with nothing after the "T" is accepted and means midnight.
	 */
	protected static DateTimeFormatter getDateOptTimeFormatter(DateTimeFormatter timeElementFormatter) {
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		builder.parseCaseInsensitive().append(getDateElementFormatter());
		builder.optionalStart().appendLiteral('T');
		builder.optionalStart().append(timeElementFormatter).optionalEnd();
		builder.optionalStart().append(getOffsetFormatter()).optionalEnd();
		builder.optionalEnd();
		return builder.toFormatter();
	}

	/**
	 * Year of four to ten digits. "-MM" and "-dd" are nested optional parts of exactly two digits
	 * each, so a day can only follow a month.
	 */
	private static DateTimeFormatter getDateElementFormatter() {
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		builder.appendValue(ChronoField.YEAR, 4, 10, SignStyle.EXCEEDS_PAD);
		builder.optionalStart().appendLiteral('-').appendValue(ChronoField.MONTH_OF_YEAR, 2);
		builder.optionalStart().appendLiteral('-').appendValue(ChronoField.DAY_OF_MONTH, 2);
		builder.optionalEnd().optionalEnd();
		return builder.toFormatter();
	}

	protected static DateTimeFormatter getTimeElementFormatterDot() {
		return getTimeElementFormatter('.');
	}

	protected static DateTimeFormatter getTimeElementFormatterComma() {
		return getTimeElementFormatter(',');
	}

	/**
	 * The hour is mandatory and two digits; minutes, seconds and a fraction of up to nine digits
	 * nest, each requiring the one before. decPoint picks the fraction separator, e.g. with '.'
	 * the text "12:00:00.5" gives 500 ms.
	 */
	private static DateTimeFormatter getTimeElementFormatter(char decPoint) {
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		builder.appendValue(ChronoField.HOUR_OF_DAY, 2);
		builder.optionalStart().appendLiteral(':').appendValue(ChronoField.MINUTE_OF_HOUR, 2);
		builder.optionalStart().appendLiteral(':').appendValue(ChronoField.SECOND_OF_MINUTE, 2);
		builder.optionalStart().appendLiteral(decPoint).appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, false);
		builder.optionalEnd().optionalEnd().optionalEnd();
		return builder.toFormatter();
	}

	/**
	 * An offset id such as "Z" or "+01:00", optionally followed by a region id in brackets such as
	 * "[Europe/Berlin]". The region id is matched case-sensitively.
	 */
	private static DateTimeFormatter getOffsetFormatter() {
		DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
		builder.appendOffsetId().optionalStart().appendLiteral('[').parseCaseSensitive();
		builder.appendZoneRegionId().appendLiteral(']').optionalEnd();
		return builder.toFormatter();
	}

	/**
	 * @param dateValue
	 *            The given Date, which must not be <code>null</code>.
	 * @return The string representation of the given Date (depicted by
	 *         {@linkplain DateTimeFormatter#ISO_INSTANT DateTimeFormatter.ISO_INSTANT}).
	 */
	public static String toString(Date dateValue) {
		ArgChecks.notNull(dateValue, "dateValue");
		// ISO_INSTANT always prints UTC with a trailing "Z", e.g. new Date(0) gives
		// "1970-01-01T00:00:00Z", which parseDate reads back to the same instant.
		return DateTimeFormatter.ISO_INSTANT.format(dateValue.toInstant());
	}

	/**
	 * @param udtValue
	 *            String representation of an UDT.
	 * @return <code>null</code> if the given string is <code>null</code> or cannot be decoded.
	 */
	public static byte[] parseUDT(String udtValue) {
		byte[] ret = null;
		if(udtValue != null) {
			try {
				// Both decoding exceptions map to null, so callers cannot tell bad input from
				// absent input.
				ret = Base64.decode(udtValue);
			} catch(IOException | IllegalArgumentException e) {
				// looks like we can't decode this
			}
		}
		return ret;
	}

	/**
	 * @param udtValue
	 *            The given UDT given as byte array ( {@code byte[]} ), which must not be <code>null</code>.
	 * @return The string representation of the given UDT (calculated via
	 *         {@linkplain Base64#encodeBytes(byte[], int) Base64.encodeBytes(}<code>udtValue</code>, {@link Base64#GZIP}),
	 *         falling back to {@link Base64#encodeBytes(byte[])} on failure).
	 */
	public static String toString(byte[] udtValue) {
		ArgChecks.notNull(udtValue, "udtValue");
		String ret;
		try {
			// The GZIP-compressed encoding is tried first; the plain encoding is used only when
			// compression throws an IOException.
			ret = Base64.encodeBytes(udtValue, Base64.GZIP);
		} catch(IOException ioe) {
			ret = Base64.encodeBytes(udtValue);
		}
		return ret;
	}

	/* ####################### CLASS-SPECIFIC CONSTANTS AND METHODS ####################### */

	/**
	 * Tests whether the given String is neither <code>null</code> nor of zero length. The string is deemed to be valid
	 * if it contains at least one character, i.e., even if it consists only of whitespaces.
	 *
	 * @param validString
	 *            The given string.
	 * @return {@code validString != null && validString.length() > 0}
	 */
	public static final boolean stringValid(String validString) {
		// Whitespace-only strings count as valid; only null and "" fail.
		return (validString != null && validString.length() > 0);
	}

	/**
	 * @param configuration
	 *            The given configuration, which must not be <code>null</code>.
	 * @param key
	 *            The given key.
	 * @return A boolean indicating whether a non-empty string value could be fetched for the given key.
	 */
	public static final boolean propertyValuePresent(Configuration configuration, String key) {
		return stringValid(configuration.getString(key));
	}

	/**
	 * @param configuration
	 *            The given configuration, which must not be <code>null</code>.
	 * @param key
	 *            The given key.
	 * @return A boolean indicating whether a value could be fetched for the given key. Returns <code>true</code> in
	 *             case a non-null-value can be found and, if it is a String value, it is a non-empty string.
	 */
	public static final boolean propertyPresent(Configuration configuration, String key) {
		// Non-string values such as lists count as present whenever they are non-null; only string
		// values are also checked for being non-empty.
		Object value = configuration.getProperty(key);
		boolean ret;
		if(value instanceof String) {
			ret = propertyValuePresent(configuration, key);
		} else {
			ret = value != null;
		}
		return ret;
	}

	/**
	 * Checks that no null-values (according to {@link #propertyValuePresent(Configuration, String)}) will be returned by
	 * {@code conf.getString} for the given keys. If {@code sb} is not {@code null}, then for all integrity violations
	 * the corresponding key (followed by a comma) will be appended to the string.
	 *
	 * @param conf
	 *            The given {@link Configuration configuration}.
	 * @param sb
	 *            An output (parameter). May be <code>null</code> for top-performance.
	 * @param keys
	 *            An array of keys to be checked within the given configuration.
	 * @return {@code false} if no integrity was violated.
	 */
	public static final boolean checkConfigurationForNulls(Configuration conf, StringBuilder sb, String[] keys) {
		// All keys are checked with no early exit, so sb lists every missing key. Each key is
		// followed by ", ", the last one included, so missing "a" and "b" give "a, b, ". Returns
		// true when at least one key is missing.
		boolean error = false;
		for(String current : keys) {
			if(!propertyValuePresent(conf, current)) {
				if(sb != null) {
					sb.append(current);
					sb.append(", ");
				}
				error = true;
			}
		}
		return error;
	}

	/**
	 * Parses the given String ( {@code csvString} ) by means of the given separator and returns an array containing the
	 * tokens (see {@link String#split(String)}; the separator is taken literally).
	 * <p>
	 * The individual tokens are trimmed (i.e. whitespaces are removed from beginning and end of the string).
	 *
	 * @param csvString
	 *            The string to split (parse).
	 * @param separator
	 *            The delimiter to use.
	 * @return An array containing all the tokens, or an empty array in case that
	 *             {@link #stringValid(String) !stringValid(csvString)}.
	 */
	public static String[] parseCSVString(String csvString, String separator) {
		// null or "" gives an empty array. A whitespace-only string passes and yields one empty
		// token after trimming.
		if(!stringValid(csvString)) {
			return new String[0];
		}
		// Pattern.quote makes separators such as "." or "|" split literally. String.split drops
		// trailing empty tokens but keeps leading ones: "a,b,," gives ["a", "b"], while ",a" gives
		// ["", "a"].
		String[] tokens = csvString.split(Pattern.quote(separator));
		for(int i = 0; i < tokens.length; i++) {
			tokens[i] = tokens[i].trim();
		}
		return tokens;
	}

	/**
	 * @param configuration
	 *            The given configuration, which must not be <code>null</code>.
	 * @param propertyName
	 *            The given property name, which must not be <code>null</code>.
	 * @return The parsed URI or <code>null</code> if the value is not a valid URI.
	 * @throws IllegalArgumentException
	 *             If the property with {@code propertyName} could not be found within the given configuration.
	 */
	public static URI parseURI(Configuration configuration, String propertyName) {
		String value = configuration.getString(propertyName);
		// A missing property throws, while a present but malformed value yields null.
		if(value == null) {
			String msg = "The property '%s' does not exist in the given configuration!";
			msg = String.format(msg, propertyName);
			throw new IllegalArgumentException(msg);
		}
		return ConfigurationTools.parseURI(value);
	}

	/**
	 * @param conf
	 *            The given configuration which must not be {@code null}.
	 * @return A string containing all <code>key = value</code> pairs.
	 */
	public static String getConfigurationDump(Configuration conf) {
		StringBuilder ret = new StringBuilder();
		// Values are printed exactly as getProperty returns them, so list values appear in list
		// form.
		Iterator<String> keys = conf.getKeys();
		while(keys.hasNext()) {
			String key = keys.next();
			ret.append(key);
			ret.append(" = ");
			ret.append(conf.getProperty(key));
			ret.append('\n');
		}
		return ret.toString();
	}

	/* ####################### SECURITY INFRASTRUCTURE RELATED STUFF ####################### */

	/**
	 * This method creates a new RSA key pair with a given size.
	 *
	 * @param keySize
	 *            The RSA key-size to be used for key generation.
	 * @return A triple, whose components are (1) the modulus, (2) the public exponent and (3) the private exponent. All
	 *             of them as {@link BigInteger BigInteger}s.
	 *
	 * @throws NoSuchAlgorithmException
	 *             In case that the algorithm cannot be obtained.
	 * @throws InvalidKeySpecException
	 *             In case that the specified {@code Key} cannot be extracted.
	 */
	public static Triple<BigInteger, BigInteger, BigInteger> createKeyPair(int keySize)
			throws NoSuchAlgorithmException, InvalidKeySpecException {

		// create the key pair generator
		final KeyPairGenerator kpg = SecurityTools.getRSAKeyPairGenerator();

		// setup generator
		kpg.initialize(keySize);
		final KeyPair pair = kpg.generateKeyPair();

		// extract the parameters from the key
		final KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();
		// The CRT spec is requested because it exposes the public exponent next to the modulus and
		// private exponent, so all three come from the private key alone.
		final RSAPrivateCrtKeySpec privKeySpec = factory.getKeySpec(pair.getPrivate(), RSAPrivateCrtKeySpec.class);

		// transform this information to a triple
		return new Triple<BigInteger, BigInteger, BigInteger>(privKeySpec.getModulus(), privKeySpec.getPublicExponent(),
				privKeySpec.getPrivateExponent());
	}

	/**
	 * @param conf
	 *            The given configuration. Must not be {@code null}.
	 * @param keySize
	 *            The key size for the RSA key pair. Must be positive.
	 * @param modConfKey
	 *            The property key where to write the modulus to in the given {@link Configuration configuration}. Must
	 *            not be {@code null}.
	 * @param pubConfKey
	 *            The property key where to write the exponent of the public key to in the given
	 *            {@link Configuration configuration}. Must not be {@code null}.
	 * @param privConfKey
	 *            The property key where to write the exponent of the private key to in the given
	 *            {@link Configuration configuration}. Must not be {@code null}.
	 * @param logger
	 *            Optional logger for logging the processing information and errors. May be {@code null}.
	 * @param ps
	 *            Optional print stream for logging the processing information and errors. May be {@code null}.
	 * @return {@code true} if everything went alright, meaning {@code conf} was updated successfully; {@code false} if
	 *             key pair creation failed.
	 */
	public static boolean insertNewGsmKeyPair(Configuration conf, int keySize, String modConfKey, String pubConfKey,
			String privConfKey, Logger logger, PrintStream ps) {

		ArgChecks.notNull(conf, "conf");
		ArgChecks.positive(keySize, "keySize");
		boolean ret = false;

		try {
			// create a new RSA key pair for the given key size
			final Triple<BigInteger, BigInteger, BigInteger> keyPair = ConfigurationTools.createKeyPair(keySize);
			// write modulus, public exponent, and private exponent into conf
			conf.setProperty(modConfKey, keyPair.getFirst());
			conf.setProperty(pubConfKey, keyPair.getSecond());
			conf.setProperty(privConfKey, keyPair.getThird());
			String msg = "Key pair successfully written to configuration.";
			if(null != logger && logger.isLoggable(Level.FINE)) {
				logger.fine(msg);
			}
			if(null != ps) {
				ps.println(msg);
			}
			ret = true;
		} catch(GeneralSecurityException gse) {
			String msg = "There were internal problems when creating the RSA key pair for the global security "
					+ "manager. This is a programming error.";
			if(null != logger && logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, msg, gse);
			}
			if(null != ps) {
				msg = String.format("%s\n%s\n%s", msg, gse.getMessage(), StackTraceTools.stackTraceToString(gse));
				ps.println(msg);
			}
		}
		return ret;
	}

	/**
	 * Modulus of the RSA key used for encrypting and decrypting passwords.
	 */
	private static final byte[] MODULUS = new byte[] { 0 };

	/**
	 * Public exponent used for encrypting passwords.
	 */
	private static final byte[] PUBLIC_EXPONENT = new byte[] { 1, 0, 1 };

	/**
	 * Private exponent used for decrypting passwords, given as the UTF-8 bytes of its base-36 representation.
	 */
	private static final byte[] PRIVATE_EXPONENT = new byte[] { 48 };

	/**
	 * @return The public RSA key defined within this class.
	 * @throws NoSuchAlgorithmException
	 *             In case that the "RSA" algorithm cannot be found - this should never happen.
	 */
	static Key readKey() throws NoSuchAlgorithmException {
		Key ret;
		try {
			final KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();
			// MODULUS and PUBLIC_EXPONENT are read as big-endian two's-complement bytes. A
			// positive value whose top bit is set therefore needs a leading zero byte, which is
			// the form BigInteger.toByteArray produces.
			ret = factory
					.generatePublic(new RSAPublicKeySpec(new BigInteger(MODULUS), new BigInteger(PUBLIC_EXPONENT)));
		} catch(InvalidKeySpecException ikse) {
			// A malformed key spec is rethrown unchecked, so callers of encryptPassword get a
			// RuntimeException here rather than a GeneralSecurityException.
			throw new RuntimeException(ikse); // won't happen
		}

		return ret;
	}

	/**
	 * @param password
	 *            The plain text password, which must not be <code>null</code>.
	 * @param key
	 *            The given key used for encryption.
	 * @return The encrypted password, which is the Base64 encoding of the encrypted {@code password} given.
	 * @throws GeneralSecurityException
	 *             In case that the encryption went corrupt.
	 */
	static String enCryCoPassword(String password, Key key) throws GeneralSecurityException {
		try {
			// get instance of encryption cipher
			final Cipher cipher = SecurityTools.getRsaCipher();
			// encrypt password
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// return the Base64 encoded encrypted password
			return Base64.encodeBytes(cipher.doFinal(password.getBytes("UTF-8")));
		} catch(UnsupportedEncodingException uee) {
			// can't happen
			throw new RuntimeException(uee);
		}
	}

	/**
	 * @param password
	 *            The password to encrypt.
	 * @return <code>null</code> if the keys for encryption could not be found, otherwise the encrypted password, which
	 *             is the Base64 encoding.
	 * @throws GeneralSecurityException
	 *             In case that something on the encryption went wrong.
	 */
	public static String encryptPassword(String password) throws GeneralSecurityException {
		String ret = null;
		Key key = readKey();
		if(key != null) {
			ret = enCryCoPassword(password, key);
		}
		return ret;
	}

	/**
	 * @param conf
	 *            The given configuration which must not be {@code null}. May contain the password to encrypt (under key
	 *            {@code key}).
	 * @param key
	 *            The property key where the to-be-encrypted password is located and where to write the encrypted
	 *            password to. Must not be blank.
	 * @param password
	 *            The password to be encrypted. May be {@code null} in which case the password to encrypt will be read
	 *            from {@code conf.getString(key)}.
	 * @param logger
	 *            An optional logger for logging progress information. May be {@code null} for top performance.
	 * @param ps
	 *            An optional print stream for logging progress information. May be {@code null} for top performance.
	 * @return {@code false} if something went sour with the encryption process; otherwise {@code true}
	 */
	public static boolean encryptPassword(Configuration conf, String key, String password, Logger logger, PrintStream ps) {

		ArgChecks.notNull(conf, "conf");
		ArgChecks.notBlank(key, "key");

		boolean ret = false;
		if(null == password) {
			password = conf.getString(key);
			String msg = "No password provided, reading it from the configuration (key: '%s').";
			msg = String.format(msg, key);
			if(null != logger && logger.isLoggable(Level.FINER)) {
				logger.finer(msg);
			}
			if(null != ps) {
				ps.println(msg);
			}
		}

		try {
			// The encrypted value replaces the value under the same key. This is not idempotent:
			// calling again with a null password reads the already encrypted text and encrypts it
			// a second time.
			password = ConfigurationTools.encryptPassword(password);
			conf.setProperty(key, password);
			String msg = "Successfully encryted password and written to the configuration (key: '%s').";
			msg = String.format(msg, key);
			if(null != logger && logger.isLoggable(Level.FINE)) {
				logger.fine(msg);
			}
			if(null != ps) {
				ps.println(msg);
			}
			ret = true;
		} catch(GeneralSecurityException gse) {
			String msg = "There were internal problems when encrypting the password with the public RSA-key. "
					+ "This is a programming error.";
			if(null != logger && logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, msg, gse);
			}
			if(null != ps) {
				msg = String.format("%s\n%s\n%s", msg, gse.getMessage(), StackTraceTools.stackTraceToString(gse));
				ps.println(msg);
			}
		}
		return ret;
	}

	/**
	 * @param configuration
	 *            The given configuration, which must not be <code>null</code>.
	 * @param propertyName
	 *            The given property key, which must not be <code>null</code>.
	 * @return An empty string in case that the property with {@code propertyName} cannot be found within
	 *             {@code configuration} or is empty, otherwise the decrypted password.
	 * @throws GeneralSecurityException
	 *             In case the decryption went wrong.
	 */
	public static final String parsePassword(Configuration configuration, String propertyName)
			throws GeneralSecurityException {
		String password = configuration.getString(propertyName);
		return ConfigurationTools.parsePassword(password);
	}

	/**
	 * @param password
	 *            The string to parse.
	 * @return An empty string in case that the given password is <code>null</code> or empty, otherwise the decrypted
	 *         password.
	 * @throws GeneralSecurityException
	 *             In case the decryption went wrong.
	 */
	public static final String parsePassword(String password) throws GeneralSecurityException {

		// null and "" return "" without building any key, so an unset password reads as empty
		// rather than as an error.
		if(!ConfigurationTools.stringValid(password)) {
			return "";
		}

		try {
			// obtain the RSA key factory and build the private key
			final KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();
			// PRIVATE_EXPONENT holds text, not number bytes. It is decoded as UTF-8 and parsed in
			// base 36, so a replacement must be privateExponent.toString(36) encoded as UTF-8. It
			// must pair with MODULUS and with the public exponent used in readKey.
			final String pe = new String(PRIVATE_EXPONENT, "UTF-8");
			final BigInteger modulus = new BigInteger(MODULUS);
			// The private key is rebuilt from the constants on every call; nothing is cached.
			final PrivateKey privateKey = factory.generatePrivate(new RSAPrivateKeySpec(modulus, new BigInteger(pe, 36)));

			// decode the given string
			byte[] encrypted;
			try {
				// Decoding failures are rethrown as GeneralSecurityException, so callers,
				// parsePasswordTolerant included, handle a single exception type.
				encrypted = Base64.decode(password);
			} catch(IOException ioe) {
				throw new GeneralSecurityException("Bad Base64 input character.", ioe);
			} catch(IllegalArgumentException iae) {
				throw new GeneralSecurityException("Password too short for Base64.", iae);
			}

			// decrypt using RSA cipher
			final Cipher cipher = SecurityTools.getRsaCipher();
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			byte[] finalBytes;
			// catch case that the given data cannot be decrypted correctly
			try {
				finalBytes = cipher.doFinal(encrypted);
			} catch(BadPaddingException e) {
				String message = "Unable to decrypt password from string (BadPaddingException).";
				throw new GeneralSecurityException(message, e);
			}
			// return the decrypted stuff
			return new String(finalBytes, "UTF-8");
		} catch(UnsupportedEncodingException uee) {
			// It's unclear when this would ever be thrown, but still...
			String msg = "Encoding UTF-8 cannot be found! This is a serious problem.";
			throw new GeneralSecurityException(msg, uee);
		}
	}

	/**
	 * @param configuration
	 *            The given configuration which must not be {@code null}.
	 * @param propertyName
	 *            The given password key which must not be {@code null}.
	 * @return An empty string in case that the property with {@code propertyName} cannot be found within
	 *             {@code configuration} or is empty, otherwise the decrypted password. Returns
	 *             {@code configuration.getString(propertyName)} in case that the password is not parseable in the
	 *             provided format.
	 */
	public static final String parsePasswordTolerant(Configuration configuration, String propertyName) {
		String password = configuration.getString(propertyName);
		return ConfigurationTools.parsePasswordTolerant(password);
	}

	/**
	 * @param password
	 *            The password to parse.
	 * @return An empty string in case that the given password is <code>null</code> or empty, the decrypted password or
	 *         just {@code password} in case that the password is not parseable in the provided format.
	 */
	public static final String parsePasswordTolerant(String password) {
		String ret = password;
		try {
			// Any GeneralSecurityException leaves ret as the input, so a value that is not in
			// encrypted form passes through unchanged. null still yields "" because parsePassword
			// returns it without throwing. Runtime exceptions propagate.
			ret = ConfigurationTools.parsePassword(password);
		} catch(GeneralSecurityException e) {
			// no need to catch - return just password
		}
		return ret;
	}

	/**
	 * @param conf
	 *            The given configuration within which to look for the given key. Must not be {@code null}.
	 * @param key
	 *            The key under which to identify the list. Must not be {@code null}.
	 * @return A list of the string representations of all entries should the given {@link Configuration configuration}
	 *             hold a value under the given key. If the key does not exist or doesn't have a non-blank String as
	 *             value, an empty list will be returned.
	 */
	public static List<String> getList(Configuration conf, String key) {
		// The key must exist and its string value must pass StringTools.hasValue. Otherwise an
		// immutable empty list is returned, while the found case returns a mutable LinkedList.
		if(conf.containsKey(key)) {
			String value = conf.getString(key);
			if(StringTools.hasValue(value)) {
				return getList(conf.getList(key));
			}
		}
		return Collections.<String> emptyList();
	}


	/**
	 * @param list
	 *            The given input (serialized) list. Must not contain {@code null} entries.
	 * @return A new list of all entries via their {@link Object#toString()} in {@code list}. Each of these strings will
	 *             be trimmed (i.e. whitespaces at beginning and end are omitted) iff they are an instance of
	 *             {@link String}.
	 */
	public static List<String> getList(List<Object> list) {
		List<String> ret = new LinkedList<>();
		for(Object o : list) {
			if(o instanceof String) {
				// Only String entries are trimmed; other entries are converted via toString
				// unchanged, and a null entry throws.
				ret.add(StringTools.trim((String) o));
			} else {
				ret.add(o.toString());
			}
		}
		return ret;
	}



	/**
	 * A configuration based on a simple Java {@link Map map} that manages the list delimiters. I.e., this
	 * configuration uses the '<code>,</code>' as delimiter for list values.
	 *
	 * @param values
	 *            The map containing the data and the references to the configuration. May be {@code null} in which case
	 *            a new map instance will be created and used.
	 * @return The created configuration. Never {@code null}.
	 */
	public static MapConfiguration newMapConfiguration(Map<String, String> values) {
		return newMapConfiguration(values, true);
	}


	/**
	 * A configuration based on a simple Java {@link Map map} that optionally manages the list delimiters. I.e., this
	 * configuration may use the '<code>,</code>' as delimiter for list values.
	 *
	 * @param values
	 *            The map containing the data and the references to the configuration. May be {@code null} in which case
	 *            a new map instance will be created and used.
	 * @param handleListDelimiters
	 *            {@code true} if the list delimiter handler for the new configuration should be set.
	 * @return The created configuration. Never {@code null}.
	 */
	public static MapConfiguration newMapConfiguration(Map<String, String> values, boolean handleListDelimiters) {
		if(null == values) {
			values = new HashMap<String, String>();
		}
		MapConfiguration ret = new MapConfiguration(values);
		// Without the handler, commons-configuration2 keeps a value such as "a,b" as one string;
		// with it, getList yields ["a", "b"].
		if(handleListDelimiters) {
			// we use ',' as list delimiter
			ret.setListDelimiterHandler(new DefaultListDelimiterHandler(','));
		}
		return ret;
	}


	/**
	 * Creates a new configuration based on {@linkplain PropertiesConfiguration PropertiesConfiguration}, which is not
	 * parsed via a stream etc.
	 *
	 * @return The newly created configuration. Never {@code null}.
	 */
	public static PropertiesConfiguration newPropertiesConfiguration() {
		PropertiesConfiguration ret = new PropertiesConfiguration();
		// With includes disabled, an "include" key is read as an ordinary property instead of
		// loading another file.
		ret.setIncludesAllowed(false);
		// we use ',' as list delimiter
		ret.setListDelimiterHandler(new DefaultListDelimiterHandler(','));

		return ret;
	}

	/**
	 * Creates a new configuration based on {@linkplain PropertiesConfiguration PropertiesConfiguration}, which is
	 * parsed by means of the provided stream and thus has the values prefilled.
	 *
	 * @param is
	 *            An (optional) input stream. Will be loaded into {@code ret}.
	 * @return The newly created configuration. Never {@code null}.
	 * @throws ConfigurationException
	 *             In case that something went wrong with {@code is}.
	 */
	public static PropertiesConfiguration newPropertiesConfiguration(InputStream is) throws ConfigurationException {
		// The delimiter handler is set by the no-argument factory before the stream loads, so
		// comma lists are split while loading. A null stream gives an empty configuration.
		PropertiesConfiguration ret = ConfigurationTools.newPropertiesConfiguration();
		if(null != is) {
			new FileHandler(ret).load(is);
		}
		return ret;
	}

	/**
	 * Creates a new configuration based on {@linkplain PropertiesFileConfiguration PropertiesFileConfiguration}, which
	 * is parsed by means of the provided stream and thus has the values prefilled.
	 *
	 * @param url
	 *            The url to the stream to parse.
	 * @param is
	 *            An (optional) input stream. Will be added to {@code ret}.
	 * @return The newly created configuration. Never {@code null}.
	 * @throws ConfigurationException
	 *             In case that something went wrong with {@code is}.
	 */
	public static PropertiesFileConfiguration newPropertiesConfiguration(URL url, InputStream is)
			throws ConfigurationException {
		return new PropertiesFileConfiguration(url, is);
	}


	/**
	 * Creates a new configuration based on {@linkplain PropertiesFileConfiguration PropertiesFileConfiguration}, which
	 * is parsed by means of the provided file and thus has the values prefilled.
	 *
	 * @param file
	 *            The file to parse.
	 * @return The newly created configuration. Never <code>null</code>.
	 * @throws ConfigurationException
	 *             In case that something went wrong with {@code file}.
	 */
	public static PropertiesFileConfiguration newPropertiesConfiguration(String file) throws ConfigurationException {
		return new PropertiesFileConfiguration(file, null);
	}


	/**
	 * Creates a new configuration based on {@linkplain PropertiesFileConfiguration PropertiesFileConfiguration}, which
	 * is parsed by means of the provided file and thus has the values prefilled.
	 *
	 * @param file
	 *            The file to parse.
	 * @param autosaveLogger
	 *            An optional logger for initializing this configuration or <code>null</code> in which autosave gets
	 *            disabled.
	 *
	 * @return The newly created configuration. Never <code>null</code>.
	 * @throws ConfigurationException
	 *             In case that something went wrong with {@code file}.
	 */
	public static PropertiesFileConfiguration newPropertiesConfiguration(String file, Logger autosaveLogger)
			throws ConfigurationException {
		return new PropertiesFileConfiguration(file, autosaveLogger);
	}


	/**
	 * Creates a new configuration based on {@linkplain PropertiesFileConfiguration PropertiesFileConfiguration}, which
	 * is parsed by means of the provided file and thus has the values prefilled.
	 *
	 * @param file
	 *            The file to parse.
	 * @return The newly created configuration. Never <code>null</code>.
	 * @throws ConfigurationException
	 *             In case that something went wrong with {@code file}.
	 */
	public static PropertiesFileConfiguration newPropertiesConfiguration(File file) throws ConfigurationException {
		return new PropertiesFileConfiguration(file, null);
	}


	/**
	 * Creates a new configuration based on {@linkplain PropertiesFileConfiguration PropertiesFileConfiguration}, which
	 * is parsed by means of the provided file and thus has the values prefilled.
	 *
	 * @param file
	 *            The file to parse.
	 * @param autosaveLogger
	 *            An optional logger for initializing this configuration or <code>null</code> in which autosave gets
	 *            disabled.
	 *
	 * @return The newly created configuration. Never <code>null</code>.
	 * @throws ConfigurationException
	 *             In case that something went wrong with {@code file}.
	 */
	public static PropertiesFileConfiguration newPropertiesConfiguration(File file, Logger autosaveLogger)
			throws ConfigurationException {
		return new PropertiesFileConfiguration(file, autosaveLogger);
	}

	/**
	 * Creates a new configuration based on {@linkplain PropertiesFileConfiguration PropertiesFileConfiguration} for
	 * the provided URL.
	 *
	 * @param url
	 *            The url to set the configuration file for.
	 *
	 * @return The newly created configuration. Never <code>null</code>.
	 * @throws ConfigurationException
	 *             In case that something went wrong with {@code url}.
	 */
	public static PropertiesFileConfiguration newPropertiesConfiguration(URL url) throws ConfigurationException {
		return new PropertiesFileConfiguration(url, (Logger) null);
	}

	/**
	 * Creates a new configuration based on {@linkplain PropertiesFileConfiguration PropertiesFileConfiguration} for
	 * the provided URL.
	 *
	 * @param url
	 *            The url to set the configuration file for.
	 * @param autosaveLogger
	 *            An optional logger for initializing this configuration or <code>null</code> in which autosave gets
	 *            disabled.
	 *
	 * @return The newly created configuration. Never <code>null</code>.
	 * @throws ConfigurationException
	 *             In case that something went wrong with {@code url}.
	 */
	public static PropertiesFileConfiguration newPropertiesConfiguration(URL url, Logger autosaveLogger)
			throws ConfigurationException {
		return new PropertiesFileConfiguration(url, autosaveLogger);
	}

	/**
	 * Creates a new configuration based on {@linkplain DatabaseConfiguration DatabaseConfiguration}.
	 *
	 * @param dataSource
	 *            The data source from which the configuration gets its data from.
	 * @param tableName
	 *            The name of the table storing the configuration.
	 * @param keyColumn
	 *            The column of the key within the configuration table.
	 * @param valueColumn
	 *            The column of the value within the configuration table.
	 *
	 * @return The newly created configuration. Never <code>null</code>.
	 * @throws ConfigurationException
	 *             Should the initialization of the configuration not work.
	 */
	public static DatabaseConfiguration newDatabaseConfiguration(DataSource dataSource, String tableName,
			String keyColumn, String valueColumn) throws ConfigurationException {
		DatabaseConfiguration ret = new DatabaseConfiguration();
		ret.setDataSource(dataSource);
		ret.setTable(tableName);
		ret.setKeyColumn(keyColumn);
		ret.setValueColumn(valueColumn);
		// Auto-commit makes every property change commit to the table immediately.
		ret.setAutoCommit(true);
		// we use ',' as list delimiter
		ret.setListDelimiterHandler(new DefaultListDelimiterHandler(','));

		return ret;
	}

	/**
	 * Creates a new (composite) configuration which is at the beginning either empty or based on the provided input
	 * configuration, and allows to add different configurations to it. The order of the configurations is decided by
	 * their order of insertion into this new composite.
	 *
	 * @param inMemoryConf
	 *            A given in memory configuration (i.e. with the default values prefilled). May be <code>null</code> in
	 *            which case a new in memory configuration will be used.
	 * @return The newly created composite configuration. Never <code>null</code>.
	 */
	public static CompositeConfiguration newCompositeConfiguration(Configuration inMemoryConf) {
		CompositeConfiguration ret;
		if(null == inMemoryConf) {
			ret = new CompositeConfiguration();
		} else {
			// inMemoryConf receives all setProperty calls and is consulted after any
			// configurations added later with addConfiguration.
			ret = new CompositeConfiguration(inMemoryConf);
		}
		return ret;
	}

}
