/*
 * Reads supported plug-ins and plug-in data from stored bytes that are either Java-serialised maps
 * or XML. Each override reads the whole stream with readAndClose and returns an empty map when
 * there is no data. Otherwise it checks the first two bytes to choose a path: XML goes to the
 * inherited readers, and a deserialised top-level Map is copied into string-keyed results. User
 * attributes and configurations are still read only as XML, through the inherited methods.
 */
package de.bellero.adept2.model.worklistmodel.xml;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Reads supported plug-ins and plug-in data stored in the old form, Java serialised maps, as well as in the current XML
 * form, so the storage can convert old rows to XML documents.
 */
public class WorklistModelXMLImportMixed extends WorklistModelXMLImport
{
	/**
	 * @param logger
	 *            the logger
	 */
	public WorklistModelXMLImportMixed(Logger logger)
	{
		super(logger);
	}

	@Override
	public Map<String, Set<String>> getSupportedPluginsAndClose(InputStream is)
	{
		byte[] data = readAndClose(is);
		Map<String, Set<String>> ret = new HashMap<>();
		if (null == data)
			return ret;
		// Bytes without the serialisation header take the XML path, where parse throws
		// IllegalArgumentException if they are not XML either.
		if (!isSerialised(data))
			return readSupportedPlugins(parse(data));
		Object obj = deserialise(data);
		// A deserialised object that is not a Map gives an empty result rather than an error.
		if (obj instanceof Map)
		{
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet())
			{
				Set<String> plugins = new HashSet<>();
				// A value that is not a Collection, null included, gives the extension point an
				// empty set; String.valueOf turns a null key into "null".
				if (entry.getValue() instanceof Collection)
				{
					for (Object plugin : (Collection<?>) entry.getValue())
						plugins.add(String.valueOf(plugin));
				}
				ret.put(String.valueOf(entry.getKey()), plugins);
			}
		}
		return ret;
	}

	@Override
	public Map<String, PluginData> getPluginDatasAndClose(InputStream is)
	{
		byte[] data = readAndClose(is);
		Map<String, PluginData> ret = new HashMap<>();
		if (null == data)
			return ret;
		if (!isSerialised(data))
			return readPluginDatas(parse(data));
		Object obj = deserialise(data);
		if (obj instanceof Map)
		{
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet())
			{
				String pluginID = String.valueOf(entry.getKey());
				Object value = entry.getValue();
				// Entries whose value is neither PluginData nor a Map are dropped; inner null
				// values stay null, and all other values become strings.
				if (value instanceof PluginData)
					ret.put(pluginID, (PluginData) value);
				else if (value instanceof Map)
				{
					Map<String, String> values = new HashMap<>();
					for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
						values.put(String.valueOf(e.getKey()), null == e.getValue() ? null : String.valueOf(e.getValue()));
					ret.put(pluginID, new DefaultPluginData(pluginID, values));
				}
			}
		}
		return ret;
	}

	/** @return whether the data start with the magic number of Java serialisation */
	protected static boolean isSerialised(byte[] data)
	{
		// The casts are needed because byte is signed, so 0xAC is stored as -84.
		return data.length >= 2 && (byte) 0xAC == data[0] && (byte) 0xED == data[1];
	}

	/** @return the deserialised object */
	protected Object deserialise(byte[] data)
	{
		// On an IOException or ClassNotFoundException the ObjectInputStream is closed and the
		// error is rethrown as IllegalArgumentException, the same type parse uses for bad XML.
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data)))
		{
			return ois.readObject();
		}
		catch (IOException | ClassNotFoundException e)
		{
			throw new IllegalArgumentException("A stored worklist object in the old form cannot be read.", e);
		}
	}
}
