package de.bellero.adept2.model.worklistmodel.xml;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.XMLExportTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the maps of the worklist model that the worklist storage keeps as XML documents: user attributes, supported
 * plug-ins, plug-in data and worklist configurations. {@link WorklistModelXMLImport} reads them again.
 */
public class WorklistModelXMLExport
{
	/** The namespace of the documents. */
	public static final String NS = "http://bellero.de/adept2/model/worklistmodel/xml";

	/** The logger. */
	protected final Logger logger;

	/**
	 * @param logger
	 *            the logger
	 */
	public WorklistModelXMLExport(Logger logger)
	{
		this.logger = logger;
	}

	/**
	 * @param userAttributes
	 *            the user attributes
	 * @return the document <code>userAttributes</code> with an <code>entry</code> (attribute <code>key</code>, value as
	 *         text, <code>isNull</code> for {@code null}) per attribute
	 */
	public Document getDocumentForUserAttributes(Map<String, String> userAttributes)
	{
		Document doc = XMLHelperTools.createDocument();
		// A Document accepts only one element child, so each method appends exactly one root
		// element.
		doc.appendChild(XMLExportTools.createUserAttributesElement(doc, NS, userAttributes));
		return doc;
	}

	/**
	 * @param configuration
	 *            the worklist configuration
	 * @return the document <code>worklistConfiguration</code> with an <code>entry</code> per setting
	 */
	public Document getDocumentForWorklistConfig(Map<String, String> configuration)
	{
		Document doc = XMLHelperTools.createDocument();
		Element root = doc.createElementNS(NS, "worklistConfiguration");
		addEntries(doc, root, configuration);
		doc.appendChild(root);
		return doc;
	}

	/**
	 * @param supportedPlugins
	 *            the IDs of the supported plug-ins by their extension points
	 * @return the document <code>supportedPlugins</code> with an <code>extensionPoint</code> (attribute
	 *         <code>name</code>) per extension point containing a <code>plugin</code> (attribute <code>id</code>) per
	 *         plug-in
	 */
	public Document getDocumentForSupportedPlugins(Map<String, Set<String>> supportedPlugins)
	{
		Document doc = XMLHelperTools.createDocument();
		Element root = doc.createElementNS(NS, "supportedPlugins");
		// The entries are written in the order of XMLExportTools.sortedKeySet, not in the map's
		// own iteration order.
		for (String extensionPoint : XMLExportTools.sortedKeySet(supportedPlugins.keySet()))
		{
			Element ep = doc.createElementNS(NS, "extensionPoint");
			// Attributes stay in no namespace because the import reads them by their plain names
			// with getAttribute.
			ep.setAttributeNS(null, "name", extensionPoint);
			Set<String> plugins = supportedPlugins.get(extensionPoint);
			// A null plug-in set still gives an empty extensionPoint element, which the import
			// reads back as an empty set, not as null.
			if (null != plugins)
			{
				for (String pluginID : XMLExportTools.sortedKeySet(plugins))
				{
					Element plugin = doc.createElementNS(NS, "plugin");
					plugin.setAttributeNS(null, "id", pluginID);
					ep.appendChild(plugin);
				}
			}
			root.appendChild(ep);
		}
		doc.appendChild(root);
		return doc;
	}

	/**
	 * @param pluginDatas
	 *            the plug-in data by plug-in IDs
	 * @return the document <code>pluginDatas</code> with a <code>pluginData</code> (attribute <code>pluginID</code>) per
	 *         plug-in containing an <code>entry</code> per data entry
	 */
	public Document getDocumentForPluginDatas(Map<String, PluginData> pluginDatas)
	{
		Document doc = XMLHelperTools.createDocument();
		Element root = doc.createElementNS(NS, "pluginDatas");
		for (String pluginID : XMLExportTools.sortedKeySet(pluginDatas.keySet()))
		{
			Element pd = doc.createElementNS(NS, "pluginData");
			pd.setAttributeNS(null, "pluginID", pluginID);
			PluginData data = pluginDatas.get(pluginID);
			// A null PluginData gives an empty pluginData element, which the import reads back as
			// plug-in data with no entries.
			if (null != data)
				addEntries(doc, pd, data.getPluginData());
			root.appendChild(pd);
		}
		doc.appendChild(root);
		return doc;
	}

	/** Adds an <code>entry</code> element per map entry. */
	private static void addEntries(Document doc, Element parent, Map<String, String> map)
	{
		for (String key : XMLExportTools.sortedKeySet(map.keySet()))
		{
			Element entry = doc.createElementNS(NS, "entry");
			entry.setAttributeNS(null, "key", key);
			String value = map.get(key);
			// Text content cannot tell null from the empty string, so null is marked by
			// isNull="true" and the element gets no text.
			if (null == value)
				entry.setAttributeNS(null, "isNull", Boolean.TRUE.toString());
			else
				entry.setTextContent(value);
			parent.appendChild(entry);
		}
	}
}
