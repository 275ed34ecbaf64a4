package de.bellero.adept2.model.common;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.StringTools.NullableStringComparator;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the objects of the common model into XML elements; {@link XMLImportTools} reads them.
 * All elements are created in the given namespace; attributes have no namespace.
 */
public class XMLExportTools {

	/**
	 * @param keys the keys, may contain <code>null</code>
	 * @return the keys in ascending order, <code>null</code> first
	 */
	public static Iterable<String> sortedKeySet(Collection<String> keys) {
		// Sorting a copy leaves the caller's collection untouched and makes the written XML
		// independent of hash map iteration order. The same content always gives the same element
		// order.
		List<String> ret = new ArrayList<>(keys);
		ret.sort(new NullableStringComparator());
		return ret;
	}

	/**
	 * Creates a child element.
	 *
	 * @param document the document
	 * @param ns the namespace
	 * @param parent the parent element
	 * @param type the name of the element
	 * @return the new element
	 */
	protected static Element addElement(Document document, String ns, Element parent, String type) {
		Element ret = document.createElementNS(ns, type);
		parent.appendChild(ret);
		return ret;
	}

	/**
	 * Creates a child element with a text.
	 *
	 * @param document the document
	 * @param ns the namespace
	 * @param parent the parent element
	 * @param type the name of the element
	 * @param textContent the text of the element
	 * @return the new element
	 */
	protected static Element addElement(Document document, String ns, Element parent, String type, String textContent) {
		Element ret = addElement(document, ns, parent, type);
		ret.setTextContent(textContent);
		return ret;
	}

	/**
	 * Creates a child element with a text and the origin of the value.
	 *
	 * @param document the document
	 * @param ns the namespace
	 * @param parent the parent element
	 * @param type the name of the element
	 * @param textContent the text of the element
	 * @param origin the origin of the value written as attribute <code>origin</code>, no
	 *            attribute if <code>null</code>
	 * @return the new element
	 */
	protected static Element addElement(Document document, String ns, Element parent, String type, String textContent,
			ActivityModelEntityType origin) {
		Element ret = addElement(document, ns, parent, type, textContent);
		setOrigin(ret, origin);
		return ret;
	}

	private static void setOrigin(Element element, ActivityModelEntityType origin) {
		if (null != origin) {
			// The attribute has no namespace and holds the enum constant's name, so the reader can
			// map it back with valueOf.
			element.setAttributeNS(null, "origin", origin.name());
		}
	}

	private static Element create(Document document, String ns, String prefix, String name) {
		// Example: prefix "ac" and name "entry" give the qualified name "ac:entry" in namespace
		// ns. The reader matches by local name, so it works with or without a prefix.
		return document.createElementNS(ns, (null == prefix) ? name : prefix + ':' + name);
	}

	/**
	 * Creates the element of a configuration: an <code>entry</code> per entry with the
	 * attributes <code>name</code>, <code>fixed</code>, the optional <code>confID</code> and
	 * either the value as text (<code>isNull="true"</code> for <code>null</code>) or, for an
	 * activity configuration, the attribute <code>fromParameter</code> or
	 * <code>fromConfiguration</code>.
	 *
	 * @param document the document
	 * @param ns the namespace
	 * @param configuration the configuration
	 * @param elementName the name of the element
	 * @param prefix the namespace prefix of the created elements, <code>null</code> for none
	 * @param origin the origin of the configuration written as attribute <code>origin</code>,
	 *            <code>null</code> for none
	 * @return the element
	 */
	public static Element createConfigurationElement(Document document, String ns, Configuration configuration, String elementName,
			String prefix, ActivityModelEntityType origin) {
		Element ret = create(document, ns, prefix, elementName);
		setOrigin(ret, origin);
		// Only an activity configuration can take a value from an input parameter or a process
		// configuration; for others ac stays null and every entry gets a literal value.
		ActivityConfiguration ac = (configuration instanceof ActivityConfiguration) ? (ActivityConfiguration) configuration : null;
		for (String key : sortedKeySet(configuration.getAllEntries())) {
			Element entry = create(document, ns, prefix, "entry");
			entry.setAttributeNS(null, "name", key);
			entry.setAttributeNS(null, "fixed", Boolean.toString(configuration.isFixed(key)));
			String confID = configuration.getConfigurationID(key);
			// An empty ID is written the same as a missing one, so it reads back as absent.
			if (null != confID && !confID.isEmpty()) {
				entry.setAttributeNS(null, "confID", confID);
			}
			// At most one of fromParameter, fromConfiguration and the literal value is written,
			// checked in that order. The reader tests the same attributes in the same order.
			if (null != ac && null != ac.fromInputParameter(key)) {
				entry.setAttributeNS(null, "fromParameter", ac.fromInputParameter(key));
			} else if (null != ac && null != ac.fromProcessConfiguration(key)) {
				entry.setAttributeNS(null, "fromConfiguration", ac.fromProcessConfiguration(key));
			} else {
				String value = configuration.getString(key);
				// A null value is marked with isNull so it stays distinct from an empty string. An
				// element with no text would read back as "".
				if (null == value) {
					entry.setAttributeNS(null, "isNull", Boolean.TRUE.toString());
				} else {
					entry.setTextContent(value);
				}
			}
			ret.appendChild(entry);
		}
		return ret;
	}

	/**
	 * Creates the element <code>configurationDescription</code>: an <code>entry</code> (attribute
	 * <code>name</code>) per entry with the children <code>description</code>,
	 * <code>dataType</code>, <code>optional</code>, a <code>restriction</code> per restriction,
	 * <code>pluginDataContainer</code> and <code>userAttributes</code> (the last two if not
	 * empty).
	 *
	 * @param document the document
	 * @param ns the namespace
	 * @param description the configuration description
	 * @param prefix the namespace prefix of the created elements, <code>null</code> for none
	 * @param origin the origin of the description written as attribute <code>origin</code>,
	 *            <code>null</code> for none
	 * @return the element
	 */
	public static Element createConfigurationDescriptionElement(Document document, String ns, ConfigurationDescription description,
			String prefix, ActivityModelEntityType origin) {
		Element ret = create(document, ns, prefix, "configurationDescription");
		setOrigin(ret, origin);
		Map<String, ConfigurationEntry> entries = description.getEntries();
		for (String key : sortedKeySet(entries.keySet())) {
			ConfigurationEntry ce = entries.get(key);
			Element entry = create(document, ns, prefix, "entry");
			entry.setAttributeNS(null, "name", key);
			// A null description gives an empty element.
			appendText(document, ns, prefix, entry, "description", ce.getDescription());
			// The data type must be set. Its constant name is written and parsed back with
			// AdeptDataType.valueOf.
			appendText(document, ns, prefix, entry, "dataType", ce.getDataType().name());
			appendText(document, ns, prefix, entry, "optional", Boolean.toString(ce.isOptional()));
			for (String r : ce.getRestrictions()) {
				appendText(document, ns, prefix, entry, "restriction", r);
			}
			// Empty plug-in data and empty user attributes are left out entirely. The reader then
			// passes null for them to the factory.
			if (!ce.getSupportedPlugins().isEmpty()) {
				entry.appendChild(createPluginDataContainerElement(document, ns, ce));
			}
			if (!ce.getUserAttributes().isEmpty()) {
				entry.appendChild(createUserAttributesElement(document, ns, ce.getUserAttributes()));
			}
			ret.appendChild(entry);
		}
		return ret;
	}

	private static void appendText(Document document, String ns, String prefix, Element parent, String name, String text) {
		Element e = create(document, ns, prefix, name);
		if (null != text) {
			e.setTextContent(text);
		}
		parent.appendChild(e);
	}

	/**
	 * Creates the element <code>pluginDataContainer</code>: a <code>pluginData</code> (attributes
	 * <code>extensionPoint</code> and <code>pluginID</code>) per supported plug-in holding a
	 * <code>pluginDataEntry</code> (children <code>name</code> and, unless <code>null</code>,
	 * <code>value</code>) per entry of the plug-in's data.
	 *
	 * @param document the document
	 * @param ns the namespace
	 * @param container the plug-in data container
	 * @return the element
	 */
	public static Element createPluginDataContainerElement(Document document, String ns, PluginDataContainer container) {
		Element ret = document.createElementNS(ns, "pluginDataContainer");
		// Plug-ins are written grouped by extension point, with both levels sorted.
		Map<String, java.util.Set<String>> supported = container.getSupportedPlugins();
		for (String extensionPoint : sortedKeySet(supported.keySet())) {
			for (String pluginID : sortedKeySet(supported.get(extensionPoint))) {
				Element pd = document.createElementNS(ns, "pluginData");
				pd.setAttributeNS(null, "extensionPoint", extensionPoint);
				pd.setAttributeNS(null, "pluginID", pluginID);
				// Data is looked up by plug-in ID alone. A plug-in listed under two extension
				// points therefore gets the same entries written under each. The reader relies on
				// that when it merges them.
				PluginData data = container.getPluginData(pluginID);
				if (null != data) {
					for (String name : sortedKeySet(data.getPluginData().keySet())) {
						Element entry = addElement(document, ns, pd, "pluginDataEntry");
						addElement(document, ns, entry, "name", name);
						String value = data.getPluginDataEntry(name);
						// A null value leaves out the value child; the reader's lookup then yields
						// null again.
						if (null != value) {
							addElement(document, ns, entry, "value", value);
						}
					}
				}
				ret.appendChild(pd);
			}
		}
		return ret;
	}

	/**
	 * Creates the element <code>userAttributes</code>: an <code>entry</code> (attribute
	 * <code>key</code>, the value as text) per attribute.
	 *
	 * @param document the document
	 * @param ns the namespace
	 * @param userAttributes the user attributes
	 * @return the element
	 */
	public static Element createUserAttributesElement(Document document, String ns, Map<String, String> userAttributes) {
		Element ret = document.createElementNS(ns, "userAttributes");
		for (String key : sortedKeySet(userAttributes.keySet())) {
			Element entry = addElement(document, ns, ret, "entry");
			entry.setAttributeNS(null, "key", key);
			String value = userAttributes.get(key);
			if (null == value) {
				// Same null marking as for configuration entries.
				entry.setAttributeNS(null, "isNull", Boolean.TRUE.toString());
			} else {
				entry.setTextContent(value);
			}
		}
		return ret;
	}

	/**
	 * Fills an element with a qualified agent: the children <code>agentID</code>,
	 * <code>agentUserName</code>, <code>orgPositionID</code>, <code>orgPositionName</code> and,
	 * if set, <code>userSessionID</code>. An absent agent leaves the element empty.
	 *
	 * @param document the document
	 * @param ns the namespace
	 * @param element the element to fill
	 * @param agent the agent
	 * @param nullAllowed whether the agent may be <code>null</code>
	 * @throws IllegalArgumentException if the agent is <code>null</code> but must not be
	 */
	public static void fillQualifiedAgentElement(Document document, String ns, Element element, QualifiedAgent agent,
			boolean nullAllowed) {
		// A null agent, when allowed, leaves the element without children, and getQualifiedAgent
		// reads that back as null.
		if (null == agent) {
			if (!nullAllowed) {
				throw new IllegalArgumentException("The qualified agent must not be null.");
			}
			return;
		}
		addElement(document, ns, element, "agentID", Long.toString(agent.getAgentID()));
		addElement(document, ns, element, "agentUserName", agent.getAgentUserName());
		addElement(document, ns, element, "orgPositionID", Long.toString(agent.getOrgPositionID()));
		addElement(document, ns, element, "orgPositionName", agent.getOrgPositionName());
		// The session ID is optional; its presence decides which QualifiedAgent.create variant the
		// reader calls.
		if (null != agent.getUserSessionID()) {
			addElement(document, ns, element, "userSessionID", agent.getUserSessionID());
		}
	}

	/**
	 * Creates an element holding a <code>classPath</code> (attribute <code>origin</code>) per
	 * entry of the class paths.
	 *
	 * @param document the document
	 * @param ns the namespace
	 * @param elementName the name of the element
	 * @param classPaths the class paths per origin
	 * @return the element
	 */
	public static Element createSeparatedClassPathElement(Document document, String ns, String elementName,
			Map<ActivityModelEntityType, List<String>> classPaths) {
		Element ret = document.createElementNS(ns, elementName);
		// Walking the enum constants in declaration order gives a fixed grouping by origin
		// whatever the map's order. Within an origin the list order is kept. Origins without a
		// list are skipped.
		for (ActivityModelEntityType origin : ActivityModelEntityType.values()) {
			List<String> paths = classPaths.get(origin);
			if (null != paths) {
				for (String path : paths) {
					// Each path carries its origin, which is what lets the reader rebuild the
					// per-origin lists.
					addElement(document, ns, ret, "classPath", path, origin);
				}
			}
		}
		return ret;
	}

	/**
	 * Creates an element holding a <code>uri</code> per URI.
	 *
	 * @param document the document
	 * @param ns the namespace
	 * @param uris the URIs
	 * @param elementName the name of the element
	 * @param nullAllowed whether the URIs may be <code>null</code> (giving an empty element)
	 * @return the element
	 * @throws IllegalArgumentException if the URIs are <code>null</code> but must not be
	 */
	public static Element createURIArrayElement(Document document, String ns, URI[] uris, String elementName, boolean nullAllowed) {
		// This check runs before any element is created, so nothing is built when the URIs are
		// rejected.
		if (null == uris && !nullAllowed) {
			throw new IllegalArgumentException(String.format("The URIs of '%s' must not be null.", elementName));
		}
		Element ret = document.createElementNS(ns, elementName);
		// A permitted null array gives an empty element, which getURIs reads back as a zero-length
		// array, not null.
		if (null != uris) {
			for (URI uri : uris) {
				addElement(document, ns, ret, "uri", uri.toString());
			}
		}
		return ret;
	}

	/**
	 * Creates the element <code>ebpInstanceReference</code> with the children <code>type</code>,
	 * <code>instanceID</code>, <code>parentInstanceLogId</code> (if known),
	 * <code>baseTemplateID</code>, <code>nodeID</code>, <code>nodeIteration</code>,
	 * <code>isActivity</code>, <code>executionManager</code> and <code>runtimeManager</code> (if
	 * known).
	 *
	 * @param document the document
	 * @param ns the namespace
	 * @param reference the reference
	 * @param isActivity whether the referring executable business process is an activity
	 * @return the element
	 */
	public static Element createEBPInstanceReferenceElement(Document document, String ns, EBPInstanceReference reference,
			boolean isActivity) {
		Element ret = document.createElementNS(ns, "ebpInstanceReference");
		addElement(document, ns, ret, "type", reference.getType().name());
		addElement(document, ns, ret, "instanceID", reference.getInstanceID().toString());
		// The log ID is optional; the other IDs are required.
		if (null != reference.getInstanceLogId()) {
			addElement(document, ns, ret, "parentInstanceLogId", reference.getInstanceLogId().toString());
		}
		addElement(document, ns, ret, "baseTemplateID", reference.getBaseTemplateID().toString());
		addElement(document, ns, ret, "nodeID", Integer.toString(reference.getNodeID()));
		addElement(document, ns, ret, "nodeIteration", Integer.toString(reference.getNodeIteration()));
		addElement(document, ns, ret, "isActivity", Boolean.toString(isActivity));
		// executionManager is always written, empty if there are no URIs. runtimeManager is
		// written only when the URIs are set, so passing false here cannot throw.
		ret.appendChild(createURIArrayElement(document, ns, reference.getExecutionManagerURIs(), "executionManager", true));
		if (null != reference.getRuntimeManagerURIs()) {
			ret.appendChild(createURIArrayElement(document, ns, reference.getRuntimeManagerURIs(), "runtimeManager", false));
		}
		return ret;
	}

	/**
	 * Creates the element <code>executionControlProperties</code> with the origin of the
	 * properties.
	 *
	 * @param document the document
	 * @param ns the namespace
	 * @param ecp the execution control properties
	 * @param origin the origin written as attribute <code>origin</code>, none if
	 *            <code>null</code>
	 * @return the element
	 */
	public static Element createECPElement(Document document, String ns, ExecutionControlProperties ecp, ActivityModelEntityType origin) {
		// Same element as createExecutionControlPropertiesElement, plus the optional origin
		// attribute.
		Element ret = createExecutionControlPropertiesElement(document, ns, ecp);
		setOrigin(ret, origin);
		return ret;
	}

	/**
	 * Creates the element <code>executionControlProperties</code> with the children
	 * <code>suspensible</code>, <code>resettable</code> and <code>closable</code>.
	 *
	 * @param document the document
	 * @param ns the namespace
	 * @param ecp the execution control properties
	 * @return the element
	 */
	public static Element createExecutionControlPropertiesElement(Document document, String ns, ExecutionControlProperties ecp) {
		Element ret = document.createElementNS(ns, "executionControlProperties");
		addElement(document, ns, ret, "suspensible", Boolean.toString(ecp.isSuspensible()));
		addElement(document, ns, ret, "resettable", Boolean.toString(ecp.isResettable()));
		addElement(document, ns, ret, "closable", Boolean.toString(ecp.isClosable()));
		return ret;
	}
}
