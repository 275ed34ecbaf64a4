package de.bellero.adept2.model.common;

import static de.bellero.adept2.util.xml.XMLHelperTools.getElement;
import static de.bellero.adept2.util.xml.XMLHelperTools.hasTagName;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.defaultimplementation.DefaultChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.net.URI;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the objects of the common model from the XML elements written by
 * {@link XMLExportTools}. Elements are matched by their local names.
 */
public class XMLImportTools {

	/**
	 * @param parent an element
	 * @return the child elements of the element
	 */
	protected static List<Element> childElements(Element parent) {
		List<Element> ret = new ArrayList<>();
		// The loop stops at the first node for which getElement returns null. Setting n to the
		// returned element makes the next step start after it.
		for (Node n = parent.getFirstChild(); null != n; n = n.getNextSibling()) {
			Element e = getElement(n);
			if (null == e) {
				break;
			}
			ret.add(e);
			n = e;
		}
		return ret;
	}

	/**
	 * @param parent an element
	 * @param name the local name of a child
	 * @return the text of the first child with the name, <code>null</code> if there is none
	 */
	private static String childText(Element parent, String name) {
		for (Element e : childElements(parent)) {
			if (hasTagName(e, name)) {
				// Only the first child with the name counts; the text includes that of nested
				// elements and is not trimmed.
				return e.getTextContent();
			}
		}
		return null;
	}

	private static String attribute(Element e, String name) {
		// DOM getAttribute returns "" for a missing attribute, so hasAttribute is needed to tell
		// absent from empty.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/**
	 * Reads the entries of a configuration element.
	 */
	private static void readConfiguration(Element element, Map<String, String> values, Map<String, String> fromParameter,
			Map<String, String> fromConfiguration, Set<String> fixed, Map<String, String> configurationIDs) {
		for (Element entry : childElements(element)) {
			String name = entry.getAttribute("name");
			// parseBoolean is true only for "true" in any case, so a missing or malformed
			// attribute counts as not fixed.
			if (Boolean.parseBoolean(entry.getAttribute("fixed"))) {
				fixed.add(name);
			}
			String confID = attribute(entry, "confID");
			if (null != confID) {
				configurationIDs.put(name, confID);
			}
			// Same precedence as the writer: parameter reference, then configuration reference,
			// then null marker, then text.
			if (entry.hasAttribute("fromParameter")) {
				fromParameter.put(name, entry.getAttribute("fromParameter"));
			} else if (entry.hasAttribute("fromConfiguration")) {
				fromConfiguration.put(name, entry.getAttribute("fromConfiguration"));
			} else if (Boolean.parseBoolean(entry.getAttribute("isNull"))) {
				values.put(name, null);
			} else {
				// The text is taken untrimmed, so leading and trailing whitespace of a value is
				// kept.
				values.put(name, entry.getTextContent());
			}
		}
	}

	/**
	 * @param factory creates the configuration
	 * @param element a configuration element
	 * @return the configuration
	 */
	public static Configuration getConfiguration(CommonModelFactory factory, Element element) {
		Map<String, String> values = new HashMap<>();
		Set<String> fixed = new HashSet<>();
		Map<String, String> configurationIDs = new HashMap<>();
		// A plain configuration has no references; any fromParameter or fromConfiguration entries
		// are read into throwaway maps and dropped.
		readConfiguration(element, values, new HashMap<>(), new HashMap<>(), fixed, configurationIDs);
		return factory.createConfiguration(values, fixed, configurationIDs);
	}

	/**
	 * @param factory creates the configuration
	 * @param element a configuration element
	 * @return the activity configuration
	 */
	public static ActivityConfiguration getActivityConfiguration(CommonModelFactory factory, Element element) {
		Map<String, String> values = new HashMap<>();
		Map<String, String> fromParameter = new HashMap<>();
		Map<String, String> fromConfiguration = new HashMap<>();
		Set<String> fixed = new HashSet<>();
		Map<String, String> configurationIDs = new HashMap<>();
		readConfiguration(element, values, fromParameter, fromConfiguration, fixed, configurationIDs);
		return factory.createActivityConfiguration(values, fromParameter, fromConfiguration, fixed, configurationIDs);
	}

	/**
	 * @param factory creates the configuration
	 * @param element a configuration element
	 * @return the activity configuration for a changeable model element
	 */
	public static ChangeableActivityConfiguration getChangeableActivityConfiguration(CommonModelFactory factory, Element element) {
		return new DefaultChangeableActivityConfiguration(getActivityConfiguration(factory, element));
	}

	/**
	 * @param factory creates the description
	 * @param element a <code>configurationDescription</code> element
	 * @return the configuration description
	 */
	public static ConfigurationDescription getConfigurationDescription(CommonModelFactory factory, Element element) {
		// Keeps the document order, which is sorted when written by XMLExportTools. A repeated
		// name replaces the earlier entry.
		Map<String, ConfigurationEntry> entries = new LinkedHashMap<>();
		for (Element entry : childElements(element)) {
			String name = entry.getAttribute("name");
			String description = null;
			AdeptDataType dataType = null;
			boolean optional = false;
			List<String> restrictions = new ArrayList<>();
			PluginDataContainer pdc = null;
			Map<String, String> userAttributes = null;
			for (Element child : childElements(entry)) {
				if (hasTagName(child, "description")) {
					description = child.getTextContent();
				} else if (hasTagName(child, "dataType")) {
					// An unknown name throws IllegalArgumentException; without a dataType child
					// the type stays null.
					dataType = AdeptDataType.valueOf(child.getTextContent().trim());
				} else if (hasTagName(child, "optional")) {
					optional = Boolean.parseBoolean(child.getTextContent().trim());
				} else if (hasTagName(child, "restriction")) {
					restrictions.add(child.getTextContent());
				} else if (hasTagName(child, "pluginDataContainer")) {
					pdc = getPluginDataContainer(factory, child);
				} else if (hasTagName(child, "userAttributes")) {
					userAttributes = getUserAttributes(child);
				}
			}
			entries.put(name, factory.createConfigurationEntry(name, description, dataType, optional,
					restrictions.toArray(new String[restrictions.size()]), pdc, userAttributes));
		}
		return factory.createConfigurationDescription(entries);
	}

	/**
	 * @param factory creates the container
	 * @param element a <code>pluginDataContainer</code> element
	 * @return the plug-in data container
	 */
	public static PluginDataContainer getPluginDataContainer(CommonModelFactory factory, Element element) {
		Map<String, Set<String>> supported = new HashMap<>();
		Map<String, PluginData> datas = new HashMap<>();
		for (Element pd : childElements(element)) {
			String extensionPoint = pd.getAttribute("extensionPoint");
			String pluginID = pd.getAttribute("pluginID");
			// A plug-in listed under several extension points ends up in each of their sets.
			supported.computeIfAbsent(extensionPoint, k -> new HashSet<>()).add(pluginID);
			List<Element> entries = childElements(pd);
			// Data is built on a plug-in's first occurrence and replaced only by a later one that
			// has entries, so an empty occurrence never wipes data read before. Example: p under
			// ep1 with two entries, then under ep2 with none, keeps the two entries.
			if (!entries.isEmpty() || !datas.containsKey(pluginID)) {
				Map<String, String> data = new HashMap<>();
				for (Element entry : entries) {
					// A missing value child maps the name to null.
					data.put(childText(entry, "name"), childText(entry, "value"));
				}
				datas.put(pluginID, factory.createPluginData(pluginID, data));
			}
		}
		return factory.createPluginDataContainer(supported, datas);
	}

	/**
	 * @param element a <code>userAttributes</code> element
	 * @return the user attributes
	 */
	public static Map<String, String> getUserAttributes(Element element) {
		Map<String, String> ret = new HashMap<>();
		for (Element entry : childElements(element)) {
			ret.put(entry.getAttribute("key"), Boolean.parseBoolean(entry.getAttribute("isNull")) ? null : entry.getTextContent());
		}
		return ret;
	}

	/**
	 * @param element an element filled with a qualified agent
	 * @return the qualified agent, <code>null</code> if the element is empty
	 */
	public static QualifiedAgent getQualifiedAgent(Element element) {
		if (childElements(element).isEmpty()) {
			return null;
		}
		// Once the element has any child, agentID and orgPositionID must be present and parse as
		// longs.
		long agentID = Long.parseLong(childText(element, "agentID").trim());
		String agentUserName = childText(element, "agentUserName");
		long orgPositionID = Long.parseLong(childText(element, "orgPositionID").trim());
		String orgPositionName = childText(element, "orgPositionName");
		String userSessionID = childText(element, "userSessionID");
		return (null == userSessionID) ? QualifiedAgent.create(agentID, agentUserName, orgPositionID, orgPositionName)
				: QualifiedAgent.create(agentID, agentUserName, orgPositionID, orgPositionName, userSessionID);
	}

	/**
	 * @param element an element holding <code>classPath</code> elements
	 * @return the class paths per origin
	 */
	public static Map<ActivityModelEntityType, List<String>> getSeparatedClassPath(Element element) {
		Map<ActivityModelEntityType, List<String>> ret = new EnumMap<>(ActivityModelEntityType.class);
		for (Element cp : childElements(element)) {
			// The origin attribute is required and must be a constant name of
			// ActivityModelEntityType.
			ActivityModelEntityType origin = ActivityModelEntityType.valueOf(cp.getAttribute("origin"));
			ret.computeIfAbsent(origin, k -> new ArrayList<>()).add(cp.getTextContent());
		}
		return ret;
	}

	/**
	 * @param element an element holding <code>uri</code> elements
	 * @return the URIs
	 */
	public static URI[] getURIs(Element element) {
		List<Element> children = childElements(element);
		URI[] ret = new URI[children.size()];
		for (int i = 0; i < ret.length; i++) {
			// The array follows document order; an element without children gives a zero-length
			// array.
			ret[i] = URI.create(children.get(i).getTextContent().trim());
		}
		return ret;
	}

	/**
	 * @param element an <code>executionControlProperties</code> element
	 * @return the execution control properties
	 */
	public static ExecutionControlProperties getExecutionControlProperties(Element element) {
		// A missing child gives parseBoolean(null), which is false.
		return new ExecutionControlProperties(Boolean.parseBoolean(childText(element, "suspensible")),
				Boolean.parseBoolean(childText(element, "resettable")), Boolean.parseBoolean(childText(element, "closable")));
	}
}
