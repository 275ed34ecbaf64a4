package de.bellero.adept2.model.activitymodel.xml;

import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.XMLImportTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the XML documents written by {@link ActivityModelXMLExport}. Elements are matched by
 * their local names.
 */
public class ActivityModelXMLImport {

	private final ActivityModelFactory factory;

	/**
	 * @param factory creates the read objects
	 */
	public ActivityModelXMLImport(ActivityModelFactory factory) {
		ArgChecks.notNull(factory, "factory");
		this.factory = factory;
	}

	/**
	 * @param bytes the document of a configuration
	 * @return the configuration
	 * @throws XMLFormatException if the document is not well-formed or of another kind
	 * @throws IOException if the document cannot be read
	 */
	public StorageConfiguration getConfiguration(byte[] bytes) throws XMLFormatException, IOException {
		// An activityConfiguration root is accepted too. Its mappings are read into the two
		// throwaway maps and then dropped.
		Element root = parse(bytes, "configuration", "activityConfiguration");
		Map<String, String> values = new HashMap<>();
		Set<String> fixed = new HashSet<>();
		readConfiguration(root, values, new HashMap<>(), new HashMap<>(), fixed);
		return factory.createStorageConfiguration(values, fixed);
	}

	/**
	 * Reads an activity configuration; a plain configuration is read as one without mappings to
	 * parameters and process configurations.
	 *
	 * @param bytes the document of an activity configuration
	 * @return the activity configuration
	 * @throws XMLFormatException if the document is not well-formed or of another kind
	 * @throws IOException if the document cannot be read
	 */
	public StorageActivityConfiguration getActivityConfiguration(byte[] bytes) throws XMLFormatException, IOException {
		Element root = parse(bytes, "configuration", "activityConfiguration");
		Map<String, String> values = new HashMap<>();
		Map<String, String> fromParameter = new HashMap<>();
		Map<String, String> fromConfiguration = new HashMap<>();
		Set<String> fixed = new HashSet<>();
		readConfiguration(root, values, fromParameter, fromConfiguration, fixed);
		return factory.createStorageActivityConfiguration(values, fromParameter, fromConfiguration, fixed);
	}

	/**
	 * @param bytes the document of a configuration description
	 * @return the configuration description
	 * @throws XMLFormatException if the document is not well-formed or of another kind
	 * @throws IOException if the document cannot be read
	 */
	public StorageConfigurationDescription getConfigurationDescription(byte[] bytes) throws XMLFormatException, IOException {
		Element root = parse(bytes, "configurationDescription");
		Map<String, ConfigurationEntry> entries = new LinkedHashMap<>();
		// Any RuntimeException from XMLImportTools is wrapped, so callers see only
		// XMLFormatException for bad content.
		try {
			entries.putAll(XMLImportTools.getConfigurationDescription(factory, root).getEntries());
		} catch (RuntimeException e) {
			throw new XMLFormatException("Illegal configuration description.", e);
		}
		// Removed entries are put as null. This overrides an entry of the same name read above;
		// such a key keeps its earlier position in the LinkedHashMap.
		for (Element entry : children(root)) {
			// getAttribute returns an empty string for a missing attribute, which parseBoolean
			// reads as false.
			if (Boolean.parseBoolean(entry.getAttribute("removed"))) {
				entries.put(entry.getAttribute("name"), null);
			}
		}
		return factory.createStorageConfigurationDescription(entries);
	}

	/**
	 * @param bytes the document of plug-in data
	 * @return the plug-in data
	 * @throws XMLFormatException if the document is not well-formed or of another kind
	 * @throws IOException if the document cannot be read
	 */
	public PluginDataContainer getPluginData(byte[] bytes) throws XMLFormatException, IOException {
		return XMLImportTools.getPluginDataContainer(factory, parse(bytes, "pluginDataContainer"));
	}

	/**
	 * @param bytes the document of user attributes
	 * @return the user attributes
	 * @throws XMLFormatException if the document is not well-formed or of another kind
	 * @throws IOException if the document cannot be read
	 */
	public Map<String, String> getUserAttributes(byte[] bytes) throws XMLFormatException, IOException {
		return XMLImportTools.getUserAttributes(parse(bytes, "userAttributes"));
	}

	private static Element parse(byte[] bytes, String... rootNames) throws XMLFormatException, IOException {
		ArgChecks.notNull(bytes, "bytes");
		Element root = XMLHelperTools.getDocumentFromStream(new ByteArrayInputStream(bytes)).getDocumentElement();
		// Checked by local name against every accepted root name. The message lists them all.
		if (null == root || !XMLHelperTools.hasTagName(root, rootNames)) {
			throw new XMLFormatException("Unexpected document element " + ((null == root) ? null : root.getLocalName()) + ", expected one of "
					+ String.join(", ", rootNames) + ".");
		}
		return root;
	}

	/**
	 * Only element nodes are returned, so whitespace text, comments and processing instructions
	 * between entries are skipped.
	 */
	private static Iterable<Element> children(Element parent) {
		java.util.List<Element> ret = new java.util.ArrayList<>();
		for (Node n = parent.getFirstChild(); null != n; n = n.getNextSibling()) {
			if (Node.ELEMENT_NODE == n.getNodeType()) {
				ret.add((Element) n);
			}
		}
		return ret;
	}

	private static void readConfiguration(Element root, Map<String, String> values, Map<String, String> fromParameter,
			Map<String, String> fromConfiguration, Set<String> fixed) {
		// Precedence per element: a fixed element, then fromParameter, then fromConfiguration,
		// then isNull, otherwise a plain value. Any element not named fixed is read as an entry.
		// For duplicate names the later element wins within the same map.
		for (Element child : children(root)) {
			String name = child.getAttribute("name");
			if (XMLHelperTools.hasTagName(child, "fixed")) {
				fixed.add(name);
			} else if (child.hasAttribute("fromParameter")) {
				fromParameter.put(name, child.getAttribute("fromParameter"));
			} else if (child.hasAttribute("fromConfiguration")) {
				fromConfiguration.put(name, child.getAttribute("fromConfiguration"));
			} else if (Boolean.parseBoolean(child.getAttribute("isNull"))) {
				values.put(name, null);
			} else {
				// getTextContent joins all descendant text. An entry without text yields an empty
				// string, not null.
				values.put(name, child.getTextContent());
			}
		}
	}
}
