package de.bellero.adept2.core.worklistmanager.storage.dbstorage;

import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UriTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Provides specific helper methods for using with {@link PreparedStatement} for setting specific Objects as parameters. For
 * example objects that are not directly supported in the {@link PreparedStatement} interface.
 */
public class DBStorageTools
{
	/**
	 * Protected separator for subclasses; the URI helpers here leave their separator handling to
	 * UriTools.
	 */
	protected static final String SEPARATOR = "%|";

	/**
	 * Sets a Document as parameter for the specified PreparedStatement. If the Document is null a byte[] {0x00} will be set as
	 * parameter.
	 *
	 * @param stmt
	 *          the PreparedStatement
	 * @param parameterIndex
	 *          the specific Parameterindex
	 * @param doc
	 *          the Document object to set as new parameter
	 * @throws DataSourceException
	 *           if an error occurs
	 */
	public static void setStatementBlobParameter(PreparedStatement stmt, int parameterIndex, Document doc)
			throws DataSourceException
	{
		try
		{
			byte[] bytes;
			if (doc != null)
			{
				bytes = XMLHelperTools.getByteArrayForDocument(doc);
			}
			else
			{
				// A single zero byte is written in place of SQL NULL, so readers must treat one
				// 0x00 byte as "no document".
				bytes = new byte[] { 0 };
			}

			int len = bytes.length;
			// The explicit length is the exact byte count, so the driver does not have to read the
			// stream to find its size.
			stmt.setBinaryStream(parameterIndex, new ByteArrayInputStream(bytes), len);
		}
		catch (IOException e)
		{
			throw new DataSourceException(e);
		}
		catch (SQLException e)
		{
			throw new DataSourceException(e);
		}
	}

	/**
	 * Sets an array of URIs as parameter for the specified PreparedStatement. If the array is null a byte[] {0x00} will be set
	 * as parameter. Otherwise the URIs will be transformed to a single URI string, where the individual URI strings are
	 * escaped to be separated by '|' (pipe) and '\' (backslash). This string will then be stored as UTF-8 bytes for this
	 * parameterIndex.
	 *
	 * @param stmt
	 *          the PreparedStatement
	 * @param parameterIndex
	 *          the specific Parameterindex
	 * @param uri
	 *          the array of URIs to set as new parameter
	 * @throws DataSourceException
	 *           if an error occurs
	 */
	public static void setStatementBytes(PreparedStatement stmt, int parameterIndex, URI[] uri, Logger logger)
			throws DataSourceException
	{
		try
		{
			byte[] bytes;
			if (uri != null)
			{
				bytes = getBytesFromURIs(uri, logger);
			}
			else
			{
				// A null array is stored as one zero byte, which differs from the empty array that
				// getBytesFromURIs returns for an empty string.
				bytes = new byte[] { 0 };
			}

			stmt.setBytes(parameterIndex, bytes);
		}
		catch (SQLException e)
		{
			throw new DataSourceException(e);
		}
	}

	/**
	 * The array of URIs will be transformed to a single URI string, where the individual URI strings are escaped to be separated
	 * by '|' (pipe) and '\' (backslash). This string will then be stored as UTF-8 bytes.
	 *
	 * @param uris
	 *          the URIs as array.
	 * @return the byte representation of the input array, an empty array if no string could be created for the URIs.
	 * @throws DataSourceException
	 *           if the encoding of the URIs is not valid
	 */
	public static byte[] getBytesFromURIs(URI[] uris, Logger logger) throws DataSourceException
	{
		try
		{
			String ret = UriTools.getStringFromURIs(uris, logger);
			// The charset is named as a string, so the checked UnsupportedEncodingException must
			// be caught even though every JVM supports UTF-8.
			return ret != null ? ret.getBytes("UTF-8") : new byte[0];
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new DataSourceException(uee);
		}
	}

	/**
	 * The UTF-8 byte array of URIs will be transformed to an array of URIs.
	 *
	 * @param bytes
	 *          the URIs as byte array.
	 * @return the array representation of the input array.
	 * @throws DataSourceException
	 *           if the encoding of the URIs is not valid or a URI is not well-formed
	 */
	public static URI[] getURIsFromBytes(byte[] bytes, Logger logger) throws DataSourceException
	{
		try
		{
			// A value written for a null array decodes to the single character U+0000, which is
			// passed to UriTools unchanged. A null byte array fails before any decoding happens.
			return UriTools.getURIsFromString(new String(bytes, "UTF-8"), logger);
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new DataSourceException(uee);
		}
		catch (URISyntaxException urise)
		{
			// A stored URI that no longer parses is reported as a data source failure, not a
			// syntax error.
			throw new DataSourceException(urise);
		}
	}
}
