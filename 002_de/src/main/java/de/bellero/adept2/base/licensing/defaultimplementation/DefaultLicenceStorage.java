package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.util.SecurityTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Keeps signed licence data in the LicenceData table, one row per type and timestamp, and logs
 * violations to ViolationLog.
 */
class DefaultLicenceStorage {
	protected final static String	DB_TABLE_NAME	= "LicenceData";

	private final Logger			logger;
	private final JDBCDataSource	dataSource;
	private final Key				key;


	/**
	 * Builds the RSA private key once. Any failure aborts the service, since no data could be
	 * signed without the key.
	 */
	DefaultLicenceStorage(Logger logger, JDBCDataSource dataSource) throws AbortServiceException {

		this.logger = logger;
		this.dataSource = dataSource;

		// Create the key.
		try {
			KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();

			// The exponent bytes are digits in base 36, read as text, while the modulus bytes form
			// a two's-complement big-endian integer.
			String pe = new String(PRIVATE_EXPONENT, GlobalProperties.getUtf8Charset());

			BigInteger modulus = new BigInteger(MODULUS);
			key = factory.generatePrivate(new RSAPrivateKeySpec(modulus, new BigInteger(pe, 36)));
		}
		catch (NoSuchAlgorithmException nsae) {
			throw new AbortServiceException("Cannot retrieve RSA key factory. Aborting.", nsae);
		}
		catch (InvalidKeySpecException ikse) {
			throw new AbortServiceException("Problems when creating the RSA key. Aborting.", ikse);
		}
	}


	/**
	 * Creates the tables from the bundled script on first use. It then returns the newest data of
	 * type 3, or null if there is none yet.
	 */
	InputStream initDatabaseAndGetViolations() throws AbortServiceException {

		ExtendedConnection con = null;
		InputStream ret;

		try {
			con = dataSource.getConnection(false);
			if (!con.tableExists(DB_TABLE_NAME)) {
				SQLTools.runSQLScript(con, DefaultLicenceManager.class.getResourceAsStream("sqlscripts/licencemgr-create.sql"));
			}
			// The connection is closed before reading, because readLatestData opens its own
			// connection.
			con = JDBCTools.close(con);
			
			ret = readLatestData(3);
		}
		catch (SQLException sqle) {
			String msg = "An SQLException occurred when creating the database for the licence manager. Aborting.";
			throw new AbortServiceException(msg, sqle);
		}
		catch (IOException ioe) {
			String msg = "An IOException Exception occurred when creating the database for the licence manager. " +
					"Retrieving of the corresponding scripts failed. Aborting.";
			throw new AbortServiceException(msg, ioe);
		}
		finally {
			JDBCTools.closeQuietly(con);
		}

		return ret;
	}



	/**
	 * Signs the whole document with an enveloped XML signature and returns the serialised signed
	 * XML. The document is changed in place, because the Signature element is appended to the root
	 * element.
	 */
	byte[] sign(Document doc) throws GeneralSecurityException, XMLSignatureException, MarshalException, TransformerException {

		XMLSignatureFactory fac = SecurityTools.getDOMXMLSignatureFactory();

		Transform transform = fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature",
				(TransformParameterSpec) null);

		DigestMethod dm = fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null);
		// The empty URI references the whole document. The enveloped transform leaves the
		// Signature element itself out of the digest.
		Reference ref = fac.newReference("", dm, Collections.singletonList(transform), null, null);
		// The canonicalisation keeps comments, so editing a comment also breaks the signature.
		CanonicalizationMethod cm = fac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
				(C14NMethodParameterSpec) null);
		SignatureMethod sm = fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", null);

		SignedInfo si = fac.newSignedInfo(cm, sm, Collections.singletonList(ref));

		DOMSignContext dsc = new DOMSignContext(key, doc.getDocumentElement());

		XMLSignature signature = fac.newXMLSignature(si, null);
		// Signing must come before serialising, otherwise the written bytes would not contain the
		// signature.
		signature.sign(dsc);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// The bytes are read after closing the stream; ByteArrayOutputStream keeps its content
		// after close.
		try {
			writeDocumentToStream(doc, baos);
		} finally {
			try {
				baos.close();
			} catch (IOException ioe) {
				String msg = "Closing the byte array stream for transforming the signed DOM failed " +
						"Ignoring this, the byte array will probably be usable anyway.";
				logger.log(Level.FINE, msg, ioe);
			}
		}
		return baos.toByteArray();
	}


	/**
	 * Writes the given document to the given output stream. This method does not close the stream, so don't
	 * forget to do it.
	 * 
	 * @param document the document to write. Must not be null.
	 * @param out the stream to write to. Must not be null.
	 * 
	 * @throws TransformerException if something went wrong while writing the document.
	 */
	void writeDocumentToStream(Document document, OutputStream out) throws TransformerException {

		// Write the XML of the document to the given stream.
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer xformer = factory.newTransformer();

		xformer.setOutputProperty(OutputKeys.STANDALONE, "no");
		xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

		xformer.transform(new DOMSource(document), new StreamResult(out));
	}


	/**
	 * Logs a violation to the licence manager's internal log. If this logging fails a message is written to
	 * the logging facility.
	 * 
	 * @param now the date the violation was detected.
	 * @param type a string describing the kind of violation.
	 * @param value a value related to the violation.
	 */
	void logViolation(LocalDateTime now, String type, long value) {

		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = dataSource.getConnection(false);
			stmt = con.prepareStatement("INSERT INTO ViolationLog VALUES(?, ?, ?)");

			// Time stamps are stored as epoch milliseconds, with the local date-time read as UTC.
			stmt.setLong(1, now.toInstant(ZoneOffset.UTC).toEpochMilli());
			stmt.setString(2, type);
			stmt.setLong(3, value);

			stmt.executeUpdate();

			stmt = JDBCTools.close(stmt);

			con = JDBCTools.close(con);

		}
		catch (SQLException sqle) {
			// The violation is not lost when the database fails; it is written to the log instead.
			if (logger.isLoggable(Level.INFO)) {
				// Argument 3 is the date-time, 1 is the type and 2 is the value.
				String msg = "Violation-Log (logging in database failed): %3$tY-%3$tm-%3$td %3$tH:%3$tM:%3$tS; %1$s; %2$d.";
				msg = String.format(msg, type, value, now);
				logger.log(Level.INFO, msg, sqle);
			}
		}
		finally {
			JDBCTools.closeQuietly(con, stmt);
		}
	}


	/**
	 * Returns false instead of throwing on any SQL failure. With update set, only the newest row
	 * of the type is replaced, and its timestamp moves to now. When no row of the type exists, the
	 * latest date is 0 and the update may match no row.
	 */
	boolean writeData(int type, LocalDateTime now, byte[] data, boolean update) {

		boolean ret = true;

		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = dataSource.getConnection(false);

			if (update) {
				stmt = con.prepareStatement("UPDATE LicenceData SET dataFrom = ?, data = ? WHERE datatype = ? AND dataFrom = ?");
				stmt.setLong(1, now.toInstant(ZoneOffset.UTC).toEpochMilli());
				stmt.setBinaryStream(2, new ByteArrayInputStream(data), data.length);
				stmt.setInt(3, type);
				stmt.setLong(4, getLatestDate(type, con));
			} else {  // We want to insert new data
				stmt = con.prepareStatement("INSERT INTO LicenceData VALUES(?, ?, ?)");
				stmt.setInt(1, type);
				stmt.setLong(2, now.toInstant(ZoneOffset.UTC).toEpochMilli());
				stmt.setBinaryStream(3, new ByteArrayInputStream(data), data.length);
			}

			// Returns false only when an SQLException occurs. An update that matches no row still
			// returns true.
			stmt.executeUpdate();

			stmt = JDBCTools.close(stmt);

			con = JDBCTools.close(con);

		}
		catch (SQLException sqle) {
			String msg = String.format("Writing data of type %d to the database.", type);
			logger.log(Level.FINER, msg, sqle);
			ret = false;
		}
		finally {
			JDBCTools.closeQuietly(con, stmt);
		}

		return ret;
	}

	/**
	 * Reads the data of the latest version of the data of the requested type.
	 * @param type The type of the requested data
	 * @return An {@link InputStream} with the encoded data or null, if no data is stored, yet.
	 * @throws SQLException If reading the data failed.
	 */
	InputStream readLatestData(int type) throws SQLException {

		// This stays null when no row of the type exists. In that case getLatestDate returns 0, so
		// the query only finds a row stored with timestamp 0.
		InputStream ret = null;

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The argument passed to getConnection differs from the one used in the write methods.
			con = dataSource.getConnection(true);

			stmt = con.prepareStatement("SELECT data FROM LicenceData WHERE dataType = ? AND dataFrom = ?");
			stmt.setFetchSize(2);
			stmt.setInt(1, type);
			stmt.setLong(2, getLatestDate(type, con));
			rs = stmt.executeQuery();

			if (rs.next()) {
				byte[] bytes =rs.getBytes(1);
				ret = new ByteArrayInputStream(bytes);
			}

			rs = JDBCTools.close(rs);
			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);
		}
		finally {
			JDBCTools.closeQuietly(con, stmt, rs);
		}
		return ret;
	}


	/**
	 * Returns the newest dataFrom value for the type, or 0 when there is no row. It uses the
	 * caller's connection and does not close it.
	 */
	private long getLatestDate(int type, Connection con) throws SQLException {

		long ret = 0;
		PreparedStatement stmt = null;

		try {
			stmt = con.prepareStatement("SELECT dataFrom FROM LicenceData WHERE dataType = ? ORDER BY dataFrom DESC");
			stmt.setInt(1, type);
			ResultSet rs = null;
			
			try {
				rs = stmt.executeQuery();
				if (rs.next()) {
					ret = rs.getLong(1);
				}
			}
			finally {
				if (rs != null) {
					rs.close();
				}
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		return ret;
	}

	// Modulus of the RSA signing key (big-endian two's complement); placeholder value.
	private static final byte[] MODULUS = new byte[] {0};

	// Private exponent of the RSA signing key as UTF-8 encoded base-36 digits; placeholder value.
	private static final byte[] PRIVATE_EXPONENT = new byte[] {48};
}
