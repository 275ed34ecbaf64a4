package de.bellero.adept2.model.activitymodel.xml;

import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.XMLExportTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the parts of the activity model that the activity repository stores as XML documents
 * (namespace {@link #NAMESPACE}); {@link ActivityModelXMLImport} reads them.
 * <p>
 * Formats:
 * <ul>
 * <li>configuration: element <code>configuration</code> (activity configuration:
 * <code>activityConfiguration</code>) with an <code>entry</code> per value (attribute
 * <code>name</code>, the value as text, <code>isNull="true"</code> for a <code>null</code> value,
 * which removes an inherited entry; for an activity configuration instead the attribute
 * <code>fromParameter</code> or <code>fromConfiguration</code>) followed by a <code>fixed</code>
 * element (attribute <code>name</code>) per entry fixed for the inheriting entities;</li>
 * <li>configuration description: element <code>configurationDescription</code> as written by
 * {@link XMLExportTools#createConfigurationDescriptionElement}, an entry removing an inherited one
 * as <code>entry</code> with the attributes <code>name</code> and <code>removed="true"</code>;</li>
 * <li>plug-in data and user attributes: as written by
 * {@link XMLExportTools#createPluginDataContainerElement} and
 * {@link XMLExportTools#createUserAttributesElement}.</li>
 * </ul>
 */
public class ActivityModelXMLExport {

	/** the namespace of the documents */
	public static final String NAMESPACE = "http://www.workflow-vendor.example/adept2/activitymodel";

	/**
	 * Creates an exporter.
	 */
	public ActivityModelXMLExport() {
		// nothing to do
	}

	/**
	 * @param configuration a configuration
	 * @return the XML document of the configuration
	 * @throws IOException if the document cannot be written
	 */
	public byte[] configurationToBytes(StorageConfiguration configuration) throws IOException {
		Document document = XMLHelperTools.createDocument();
		document.appendChild(createConfigurationElement(document, configuration, "configuration"));
		return XMLHelperTools.getByteArrayForDocument(document);
	}

	/**
	 * @param configuration an activity configuration
	 * @return the XML document of the configuration
	 * @throws IOException if the document cannot be written
	 */
	public byte[] activityConfigurationToBytes(StorageActivityConfiguration configuration) throws IOException {
		Document document = XMLHelperTools.createDocument();
		document.appendChild(createConfigurationElement(document, configuration, "activityConfiguration"));
		return XMLHelperTools.getByteArrayForDocument(document);
	}

	/**
	 * @param description a configuration description
	 * @return the XML document of the description
	 * @throws IOException if the document cannot be written
	 */
	public byte[] configurationDescriptionToBytes(StorageConfigurationDescription description) throws IOException {
		Document document = XMLHelperTools.createDocument();
		// Null entries mark entries removed from an inherited description. They are kept out of
		// the view passed to XMLExportTools and written as removed entries below. The
		// LinkedHashMap keeps the order of getEntries.
		final Map<String, ConfigurationEntry> present = new LinkedHashMap<>();
		for (Map.Entry<String, ConfigurationEntry> e : description.getEntries().entrySet()) {
			if (null != e.getValue()) {
				present.put(e.getKey(), e.getValue());
			}
		}
		// Read-only description exposing only the non-null entries.
		ConfigurationDescription view = new ConfigurationDescription() {

			private static final long serialVersionUID = 1L;

			@Override
			public Map<String, ConfigurationEntry> getEntries() {
				return Collections.unmodifiableMap(present);
			}
		};
		Element root = XMLExportTools.createConfigurationDescriptionElement(document, NAMESPACE, view, null, null);
		// Removed entries follow the regular content in the order of sortedKeySet, so the same
		// description always gives the same bytes. The import puts them back as null entries.
		for (String key : XMLExportTools.sortedKeySet(description.getEntries().keySet())) {
			if (null == description.getEntries().get(key)) {
				Element entry = document.createElementNS(NAMESPACE, "entry");
				entry.setAttributeNS(null, "name", key);
				entry.setAttributeNS(null, "removed", Boolean.TRUE.toString());
				root.appendChild(entry);
			}
		}
		// The root is attached only after all its children exist.
		document.appendChild(root);
		return XMLHelperTools.getByteArrayForDocument(document);
	}

	/**
	 * @param pluginData plug-in data
	 * @return the XML document of the plug-in data
	 * @throws IOException if the document cannot be written
	 */
	public byte[] pluginDataToBytes(PluginDataContainer pluginData) throws IOException {
		Document document = XMLHelperTools.createDocument();
		document.appendChild(XMLExportTools.createPluginDataContainerElement(document, NAMESPACE, pluginData));
		return XMLHelperTools.getByteArrayForDocument(document);
	}

	/**
	 * @param userAttributes user attributes
	 * @return the XML document of the user attributes
	 * @throws IOException if the document cannot be written
	 */
	public byte[] userAttributesToBytes(Map<String, String> userAttributes) throws IOException {
		Document document = XMLHelperTools.createDocument();
		document.appendChild(XMLExportTools.createUserAttributesElement(document, NAMESPACE, userAttributes));
		return XMLHelperTools.getByteArrayForDocument(document);
	}

	/**
	 * Writes values, then fromParameter mappings, then fromConfiguration mappings, then fixed
	 * names, each group in sortedKeySet order. One name may appear in several groups. The import
	 * tells the groups apart by attributes, not by position.
	 */
	private static Element createConfigurationElement(Document document, StorageConfiguration configuration, String elementName) {
		Element root = document.createElementNS(NAMESPACE, elementName);
		Map<String, String> values = configuration.getValues();
		// Empty maps for a plain configuration, so the two mapping loops write nothing.
		Map<String, String> fromParameter = Collections.emptyMap();
		Map<String, String> fromConfiguration = Collections.emptyMap();
		if (configuration instanceof StorageActivityConfiguration) {
			StorageActivityConfiguration ac = (StorageActivityConfiguration) configuration;
			fromParameter = ac.getFromInputParameters();
			fromConfiguration = ac.getFromProcessConfigurations();
		}
		for (String name : XMLExportTools.sortedKeySet(values.keySet())) {
			Element entry = addEntry(document, root, name);
			String value = values.get(name);
			// A null value gets isNull="true" and no text, so it stays distinct from an empty
			// string, which is written as empty text.
			if (null == value) {
				entry.setAttributeNS(null, "isNull", Boolean.TRUE.toString());
			} else {
				entry.setTextContent(value);
			}
		}
		for (String name : XMLExportTools.sortedKeySet(fromParameter.keySet())) {
			addEntry(document, root, name).setAttributeNS(null, "fromParameter", fromParameter.get(name));
		}
		for (String name : XMLExportTools.sortedKeySet(fromConfiguration.keySet())) {
			addEntry(document, root, name).setAttributeNS(null, "fromConfiguration", fromConfiguration.get(name));
		}
		// Fixed names are separate fixed elements, not entry attributes, so a name can be fixed
		// without having a value.
		for (String name : XMLExportTools.sortedKeySet(configuration.getFixedForChildren())) {
			Element fixed = document.createElementNS(NAMESPACE, "fixed");
			fixed.setAttributeNS(null, "name", name);
			root.appendChild(fixed);
		}
		return root;
	}

	private static Element addEntry(Document document, Element root, String name) {
		Element entry = document.createElementNS(NAMESPACE, "entry");
		entry.setAttributeNS(null, "name", name);
		root.appendChild(entry);
		return entry;
	}
}
