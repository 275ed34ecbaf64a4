package de.bellero.adept2.xml1.model.common;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.model.globals.GLBUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Deserialisation methods for objects of the common model, the inverse of {@link CMNMarshaller}.
 */
public class CMNUnmarshaller {

	/**
	 * Unmarshals a {@link Configuration}: its <code>entry</code> elements with the attributes
	 * <code>name</code>, <code>fixed</code>, <code>confID</code> (optional) and
	 * <code>isNull</code> (optional) and the value as text.
	 * 
	 * @param factory
	 *            the factory creating the configuration
	 * @param node
	 *            the node containing the configuration
	 * @return the configuration
	 */
	public static Configuration unmarshalConfiguration(CommonModelFactory factory, Node node) {
		// Keeps entries in document order. A repeated name keeps its first position but takes the
		// last value.
		Map<String, String> values = new LinkedHashMap<>();
		Set<String> fixed = new HashSet<>();
		Map<String, String> confIDs = new HashMap<>();

		for (Element entry = XMLHelperTools.getElement(node.getFirstChild()); null != entry; entry = XMLHelperTools.nextElement(entry)) {
			// Child elements with other tag names are ignored.
			if (XMLHelperTools.hasTagName(entry, "entry")) {
				// readEntry fills fixed and confIDs as a side effect. The value is read separately
				// because activity configurations may have no value.
				String name = readEntry(entry, fixed, confIDs);
				values.put(name, readValue(entry));
			}
		}
		return factory.createConfiguration(values, fixed, confIDs);
	}

	/**
	 * Unmarshals an {@link ActivityConfiguration}: like a {@link Configuration}, but an entry may
	 * take its value from an input parameter (attribute <code>fromParameter</code>) or from the
	 * process configuration (attribute <code>fromConfiguration</code>) instead of having one.
	 * 
	 * @param factory
	 *            the factory creating the configuration
	 * @param node
	 *            the node containing the configuration
	 * @return the activity configuration
	 */
	public static ActivityConfiguration unmarshalActivityConfiguration(CommonModelFactory factory, Node node) {
		Map<String, String> values = new LinkedHashMap<>();
		Map<String, String> fromParameter = new HashMap<>();
		Map<String, String> fromConfiguration = new HashMap<>();
		Set<String> fixed = new HashSet<>();
		Map<String, String> confIDs = new HashMap<>();

		for (Element entry = XMLHelperTools.getElement(node.getFirstChild()); null != entry; entry = XMLHelperTools.nextElement(entry)) {
			if (XMLHelperTools.hasTagName(entry, "entry")) {
				String name = readEntry(entry, fixed, confIDs);
				// An entry goes into exactly one of values, fromParameter and fromConfiguration.
				// If both source attributes are present, fromParameter wins and fromConfiguration
				// is dropped.
				if (entry.hasAttribute("fromParameter")) {
					fromParameter.put(name, entry.getAttribute("fromParameter"));
				} else if (entry.hasAttribute("fromConfiguration")) {
					fromConfiguration.put(name, entry.getAttribute("fromConfiguration"));
				} else {
					// isNull is only looked at for entries without a source attribute.
					values.put(name, readValue(entry));
				}
			}
		}
		return factory.createActivityConfiguration(values, fromParameter, fromConfiguration, fixed, confIDs);
	}

	/**
	 * Reads the attributes of a configuration entry common to all configurations.
	 *
	 * @return the name of the entry
	 */
	private static String readEntry(Element entry, Set<String> fixed, Map<String, String> confIDs) {
		// getAttribute returns "" for a missing attribute, so all nameless entries share one key
		// and overwrite each other.
		String name = entry.getAttribute("name");
		// parseBoolean is true only for "true" in any case. A missing or other value means not
		// fixed.
		if (Boolean.parseBoolean(entry.getAttribute("fixed"))) {
			fixed.add(name);
		}
		// hasAttribute keeps an absent confID apart from an empty one, which is stored.
		if (entry.hasAttribute("confID")) {
			confIDs.put(name, entry.getAttribute("confID"));
		}
		return name;
	}

	/**
	 * @return the value of a configuration entry, <code>null</code> if marked as null
	 */
	private static String readValue(Element entry) {
		// The text is returned untrimmed, including any nested text.
		return Boolean.parseBoolean(entry.getAttribute("isNull")) ? null : entry.getTextContent();
	}

	/**
	 * Unmarshals a {@link ConfigurationDescription}: its <code>entry</code> elements with the
	 * attribute <code>name</code> and the children <code>description</code>,
	 * <code>dataType</code>, <code>optional</code>, <code>restriction</code> (any number),
	 * <code>pluginDataContainer</code> and <code>userAttributes</code> (both optional).
	 * 
	 * @param factory
	 *            the factory creating the description
	 * @param node
	 *            the node containing the description
	 * @return the configuration description
	 */
	public static ConfigurationDescription unmarshalConfigurationDescription(CommonModelFactory factory, Node node) {
		Map<String, ConfigurationEntry> entries = new LinkedHashMap<>();

		for (Element entry = XMLHelperTools.getElement(node.getFirstChild()); null != entry; entry = XMLHelperTools.nextElement(entry)) {
			if (!XMLHelperTools.hasTagName(entry, "entry")) {
				continue;
			}
			String name = entry.getAttribute("name");
			String description = null;
			AdeptDataType dataType = null;
			// Defaults for a missing child: optional false, the others null, restrictions empty.
			boolean optional = false;
			List<String> restrictions = new ArrayList<>();
			PluginDataContainer pdc = null;
			Map<String, String> userAttributes = null;

			// A repeated child replaces the earlier value, except restriction, which accumulates
			// in document order.
			for (Element child = XMLHelperTools.getElement(entry.getFirstChild()); null != child; child = XMLHelperTools.nextElement(child)) {
				if (XMLHelperTools.hasTagName(child, "description")) {
					description = child.getTextContent();
				} else if (XMLHelperTools.hasTagName(child, "dataType")) {
					dataType = GLBUnmarshaller.unmarshalAdeptDataType(child);
				} else if (XMLHelperTools.hasTagName(child, "optional")) {
					optional = BasicUnmarshaller.unmarshalBoolean(child);
				} else if (XMLHelperTools.hasTagName(child, "restriction")) {
					restrictions.add(child.getTextContent());
				} else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
					pdc = unmarshalPluginDataContainer(factory, child);
				} else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
					userAttributes = BasicUnmarshaller.unmarshalStringMap(child);
				}
			}
			// A repeated entry name replaces the earlier entry but keeps its first position.
			entries.put(name, factory.createConfigurationEntry(name, description, dataType, optional,
				restrictions.toArray(new String[restrictions.size()]), pdc, userAttributes));
		}
		return factory.createConfigurationDescription(entries);
	}

	/**
	 * Unmarshals the class paths by their origin: the <code>classPath</code> elements with the
	 * attribute <code>origin</code>.
	 * 
	 * @param node
	 *            the node containing the class paths
	 * @return the class paths by origin
	 */
	public static Map<ActivityModelEntityType, List<String>> unmarshalSeparatedClassPaths(Node node) {
		// Origins come out in hash order. Within one origin, paths stay in document order.
		Map<ActivityModelEntityType, List<String>> ret = new HashMap<>();
		for (Element cp = XMLHelperTools.getElement(node.getFirstChild()); null != cp; cp = XMLHelperTools.nextElement(cp)) {
			if (XMLHelperTools.hasTagName(cp, "classPath")) {
				// Surrounding white space is tolerated. A missing or unknown origin throws
				// IllegalArgumentException from valueOf.
				ActivityModelEntityType origin = ActivityModelEntityType.valueOf(cp.getAttribute("origin").trim());
				ret.computeIfAbsent(origin, o -> new ArrayList<>()).add(cp.getTextContent());
			}
		}
		return ret;
	}

	/**
	 * Unmarshals a {@link ClassLoaderUsage} given by its name.
	 * 
	 * @param node
	 *            the node containing the name
	 * @return the class loader usage
	 */
	public static ClassLoaderUsage unmarshalClassLoaderUsage(Node node) {
		// The name is trimmed but case-sensitive. An unknown name throws IllegalArgumentException.
		return ClassLoaderUsage.valueOf(node.getTextContent().trim());
	}

	/**
	 * Unmarshals a {@link ParameterChangePolicy} given by its name.
	 * 
	 * @param node
	 *            the node containing the name
	 * @return the parameter change policy
	 */
	public static ParameterChangePolicy unmarshalParameterChangePolicy(Node node) {
		return ParameterChangePolicy.valueOf(node.getTextContent().trim());
	}

	/**
	 * Unmarshals {@link ExecutionControlProperties}: the children <code>suspensible</code>,
	 * <code>resettable</code> and <code>closable</code>; a missing one is <code>false</code>.
	 * 
	 * @param node
	 *            the node containing the properties
	 * @return the properties
	 */
	public static ExecutionControlProperties unmarshalExecCtrlProp(Node node) {
		// A missing child leaves its flag false.
		boolean suspensible = false;
		boolean resettable = false;
		boolean closable = false;
		for (Element child = XMLHelperTools.getElement(node.getFirstChild()); null != child; child = XMLHelperTools.nextElement(child)) {
			if (XMLHelperTools.hasTagName(child, "suspensible")) {
				suspensible = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "resettable")) {
				resettable = BasicUnmarshaller.unmarshalBoolean(child);
			} else if (XMLHelperTools.hasTagName(child, "closable")) {
				closable = BasicUnmarshaller.unmarshalBoolean(child);
			}
		}
		return new ExecutionControlProperties(suspensible, resettable, closable);
	}

	/**
	 * Unmarshals parameter data: the <code>parameter</code> elements with the attributes
	 * <code>name</code>, <code>type</code>, <code>isNull</code> (optional) and, for user
	 * defined types, <code>udtName</code>, and the value as text. A null value is kept as
	 * <code>null</code> in the value map.
	 * 
	 * @param node
	 *            the node containing the parameter data
	 * @return the types and the values of the parameters by name
	 * @throws IOException
	 *             if the value of a user defined type cannot be decoded
	 */
	public static Pair<Map<String, AdeptDataType>, Map<String, Serializable>> unmarshalParameterValues(Node node) throws IOException {
		Map<String, AdeptDataType> types = new HashMap<>();
		Map<String, Serializable> values = new HashMap<>();

		for (Element param = XMLHelperTools.getElement(node.getFirstChild()); null != param; param = XMLHelperTools.nextElement(param)) {
			if (!XMLHelperTools.hasTagName(param, "parameter")) {
				continue;
			}
			String name = param.getAttribute("name");
			// A missing or unknown type throws IllegalArgumentException before anything is stored
			// for this parameter.
			AdeptDataType type = AdeptDataType.valueOf(param.getAttribute("type").trim());
			types.put(name, type);

			Serializable value = null;
			// A null parameter is still put with a null value, so types and values always have the
			// same key set.
			if (!Boolean.parseBoolean(param.getAttribute("isNull"))) {
				switch (type) {
					case BOOLEAN:
						value = Boolean.valueOf(BasicUnmarshaller.unmarshalBoolean(param));
						break;
					case DATE:
						value = BasicUnmarshaller.unmarshalDate(param);
						break;
					case FLOAT:
						value = Double.valueOf(BasicUnmarshaller.unmarshalDouble(param));
						break;
					case INTEGER:
						value = Long.valueOf(BasicUnmarshaller.unmarshalLong(param));
						break;
					case STRING:
						// String values are kept untrimmed.
						value = param.getTextContent();
						break;
					case URI:
						value = BasicUnmarshaller.unmarshalURI(param);
						break;
					case USERDEFINED:
						// A missing udtName gives "". A decoding failure surfaces as the
						// IOException of this method.
						value = new ADEPT2UDTValue(param.getAttribute("udtName"), Base64.decode(param.getTextContent()));
						break;
					default:
						// Only reached by a constant of AdeptDataType that has no case above.
						String msg = String.format("Unsupported data type '%s'!", type);
						throw new IllegalArgumentException(msg);
				}
			}
			// A repeated parameter name overwrites the earlier type and value.
			values.put(name, value);
		}
		return new Pair<>(types, values);
	}

	/**
	 * Unmarshals a {@link PluginDataContainer}: the <code>pluginData</code> elements with the
	 * attributes <code>extensionPoint</code> and <code>pluginID</code> and the
	 * <code>pluginDataEntry</code> children (a <code>name</code> and an optional
	 * <code>value</code>).
	 * 
	 * @param factory
	 *            the factory creating the container
	 * @param node
	 *            the node containing the plugin data
	 * @return the plugin data container
	 */
	public static PluginDataContainer unmarshalPluginDataContainer(CommonModelFactory factory, Node node) {
		Map<String, Set<String>> supportedPlugins = new HashMap<>();
		Map<String, Map<String, String>> entries = new HashMap<>();

		for (Element pd = XMLHelperTools.getElement(node.getFirstChild()); null != pd; pd = XMLHelperTools.nextElement(pd)) {
			if (!XMLHelperTools.hasTagName(pd, "pluginData")) {
				continue;
			}
			String extensionPoint = pd.getAttribute("extensionPoint");
			String pluginID = pd.getAttribute("pluginID");
			// Data is grouped by pluginID alone. A plugin listed under several extension points,
			// or in several pluginData elements, gets one merged map.
			supportedPlugins.computeIfAbsent(extensionPoint, e -> new HashSet<>()).add(pluginID);
			Map<String, String> data = entries.computeIfAbsent(pluginID, p -> new HashMap<>());

			for (Element pde = XMLHelperTools.getElement(pd.getFirstChild()); null != pde; pde = XMLHelperTools.nextElement(pde)) {
				if (!XMLHelperTools.hasTagName(pde, "pluginDataEntry")) {
					continue;
				}
				// A missing name child stores the value under a null key. A missing value child
				// stores null.
				String name = null;
				String value = null;
				for (Element child = XMLHelperTools.getElement(pde.getFirstChild()); null != child; child = XMLHelperTools.nextElement(child)) {
					if (XMLHelperTools.hasTagName(child, "name")) {
						name = child.getTextContent();
					} else if (XMLHelperTools.hasTagName(child, "value")) {
						value = child.getTextContent();
					}
				}
				data.put(name, value);
			}
		}

		Map<String, PluginData> pluginDatas = new HashMap<>();
		// Plugin data is created only after all elements are read, so each pluginID yields exactly
		// one PluginData.
		for (Map.Entry<String, Map<String, String>> e : entries.entrySet()) {
			pluginDatas.put(e.getKey(), factory.createPluginData(e.getKey(), e.getValue()));
		}
		return factory.createPluginDataContainer(supportedPlugins, pluginDatas);
	}

	/**
	 * Records the origin of a locally overrideable attribute given by the attribute
	 * <code>origin</code> of its element (see {@link CMNMarshaller#setOrigin}); nothing is recorded
	 * if the element has none.
	 * 
	 * @param origins
	 *            the origins by attribute
	 * @param attribute
	 *            the attribute
	 * @param element
	 *            the element of the attribute
	 */
	public static void setOrigin(Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins,
		LocallyOverrideableActivityAttribute attribute, Element element) {
		// Without the attribute, any origin already recorded for the attribute stays in the map.
		if (element.hasAttribute("origin")) {
			origins.put(attribute, ActivityModelEntityType.valueOf(element.getAttribute("origin").trim()));
		}
	}
}
