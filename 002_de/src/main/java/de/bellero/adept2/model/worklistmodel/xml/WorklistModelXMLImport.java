package de.bellero.adept2.model.worklistmodel.xml;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the XML documents written by {@link WorklistModelXMLExport}. Each method reads the whole stream and closes it;
 * an empty stream or a single zero byte (the storage's stand-in for a missing document) gives an empty map.
 */
public class WorklistModelXMLImport
{
	/** The logger. */
	protected final Logger logger;

	/**
	 * @param logger
	 *            the logger
	 */
	public WorklistModelXMLImport(Logger logger)
	{
		this.logger = logger;
	}

	/**
	 * Reads a map of strings (user attributes or any other <code>entry</code> list) and closes the stream.
	 *
	 * @param is
	 *            the stream of the document
	 * @return the map
	 * @throws IllegalArgumentException
	 *             if the stream does not contain such a document
	 */
	public Map<String, String> getStringMapAndClose(InputStream is)
	{
		Element root = readRootAndClose(is);
		// No document gives a new, modifiable, empty map, never null.
		return null == root ? new HashMap<>() : readEntries(root);
	}

	/**
	 * Reads a worklist configuration and closes the stream.
	 *
	 * @param is
	 *            the stream of the document
	 * @return the settings
	 */
	public Map<String, String> getWorklistConfigurationAndClose(InputStream is)
	{
		// Configurations use the same entry format as user attributes, so the same reader serves
		// both.
		return getStringMapAndClose(is);
	}

	/**
	 * Reads the supported plug-ins and closes the stream.
	 *
	 * @param is
	 *            the stream of the document
	 * @return the IDs of the supported plug-ins by their extension points
	 */
	public Map<String, Set<String>> getSupportedPluginsAndClose(InputStream is)
	{
		Element root = readRootAndClose(is);
		return null == root ? new HashMap<>() : readSupportedPlugins(root);
	}

	/**
	 * Reads the plug-in data and closes the stream.
	 *
	 * @param is
	 *            the stream of the document
	 * @return the plug-in data by plug-in IDs
	 */
	public Map<String, PluginData> getPluginDatasAndClose(InputStream is)
	{
		Element root = readRootAndClose(is);
		return null == root ? new HashMap<>() : readPluginDatas(root);
	}

	/** @return the supported plug-ins of a <code>supportedPlugins</code> element */
	protected Map<String, Set<String>> readSupportedPlugins(Element root)
	{
		Map<String, Set<String>> ret = new HashMap<>();
		for (Node ep = root.getFirstChild(); null != ep; ep = ep.getNextSibling())
		{
			// Only element children count, so whitespace text between elements is skipped. Element
			// names are not checked.
			if (!(ep instanceof Element))
				continue;
			Set<String> plugins = new HashSet<>();
			for (Node p = ep.getFirstChild(); null != p; p = p.getNextSibling())
			{
				if (p instanceof Element)
					plugins.add(((Element) p).getAttribute("id"));
			}
			// If two extension points share a name, the later one replaces the earlier one.
			ret.put(((Element) ep).getAttribute("name"), plugins);
		}
		return ret;
	}

	/** @return the plug-in data of a <code>pluginDatas</code> element */
	protected Map<String, PluginData> readPluginDatas(Element root)
	{
		Map<String, PluginData> ret = new HashMap<>();
		for (Node pd = root.getFirstChild(); null != pd; pd = pd.getNextSibling())
		{
			if (!(pd instanceof Element))
				continue;
			String pluginID = ((Element) pd).getAttribute("pluginID");
			ret.put(pluginID, new DefaultPluginData(pluginID, readEntries((Element) pd)));
		}
		return ret;
	}

	/** @return the <code>entry</code> children of the element as map */
	protected static Map<String, String> readEntries(Element parent)
	{
		Map<String, String> ret = new HashMap<>();
		for (Node n = parent.getFirstChild(); null != n; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				Element entry = (Element) n;
				// Only "true", in any letter case, gives null. For any other value or a missing
				// attribute the text is kept, and an isNull entry's text is ignored.
				String value = Boolean.parseBoolean(entry.getAttribute("isNull")) ? null : entry.getTextContent();
				// A missing key attribute gives the key "". For duplicate keys the last entry
				// wins.
				ret.put(entry.getAttribute("key"), value);
			}
		}
		return ret;
	}

	/**
	 * Reads the stream completely and closes it.
	 *
	 * @return the content, {@code null} for no document (empty or a single zero byte)
	 */
	protected byte[] readAndClose(InputStream is)
	{
		if (null == is)
			return null;
		// The caller's stream is closed here, including when reading fails; this is what the
		// "AndClose" methods promise.
		try (InputStream in = is; ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) >= 0)
				out.write(buffer, 0, read);
			byte[] ret = out.toByteArray();
			// Empty content and a single zero byte both mean no document. Any other content,
			// including two zero bytes, goes to the parser.
			return (0 == ret.length || (1 == ret.length && 0 == ret[0])) ? null : ret;
		}
		catch (IOException ioe)
		{
			throw new IllegalStateException("Reading a stored worklist document failed.", ioe);
		}
	}

	/**
	 * Parses the stream and closes it.
	 *
	 * @return the root element, {@code null} for no document
	 */
	protected Element readRootAndClose(InputStream is)
	{
		byte[] data = readAndClose(is);
		return null == data ? null : parse(data);
	}

	/** @return the root element of the XML document */
	protected Element parse(byte[] data)
	{
		try
		{
			Document doc = XMLHelperTools.getDocumentFromStream(new ByteArrayInputStream(data));
			return doc.getDocumentElement();
		}
		catch (XMLFormatException | IOException e)
		{
			// Parse failures are logged, then rethrown unchecked as the IllegalArgumentException
			// the public methods document.
			logger.log(Level.WARNING, "A stored worklist document cannot be parsed.", e);
			throw new IllegalArgumentException("A stored worklist document cannot be parsed.", e);
		}
	}
}
