package de.bellero.adept2.xml1.model.common;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.LocalisedCheckReport.LocalisedReportEntry;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.XMLExportTools;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.xml1.util.BasicMarshaller;
import de.bellero.adept2.xml1.util.UtilMarshaller;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Marshals objects of the common model into XML.
 */
public class CMNMarshaller {

	/**
	 * Marshals the given {@link CheckReport} into a given XML node.
	 * 
	 * @param cr
	 *            report to marshal.
	 * @param crXML
	 *            target XML node for the report.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalCheckReport(CheckReport cr, Element crXML,
			Element root) {
		if (cr instanceof LocalisedCheckReport) {
			// handle LocalisedCheckReport
			marshalLocalisedCheckReport((LocalisedCheckReport) cr, crXML, root);
		} else {
			// handle usual report
			UtilMarshaller.marshalCheckReport(cr, crXML, root);
		}
	}

	/**
	 * Marshals the given {@link LocalisedCheckReport} into a given XML node.
	 * 
	 * @param lcr
	 *            report to marshal.
	 * @param lcrXML
	 *            target XML node for the report.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalLocalisedCheckReport(LocalisedCheckReport lcr,
			Element lcrXML, Element root) {
		Document doc = lcrXML.getOwnerDocument();
		// Each marshal method declares the cmn prefix again on the document root. Setting the same
		// attribute again only overwrites it with an equal value, so nested calls do no harm.
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn",
				"http://bellero.de/adept2/xml1/model/common");
		// The xsi:type tells a reader to handle this element as a LocalisedCheckReport and not as
		// a plain report. The regular entries are written first, then the localised ones.
		lcrXML.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
				"xsi:type",
				"cmn:LocalisedCheckReport");
		// marshal regular report entries
		UtilMarshaller.marshalCheckReport(lcr, lcrXML, root);
		// marshal additional localised report entries
		List<? extends LocalisedReportEntry> reportEntries = lcr
				.getReportEntries();
		// The list element is appended only when there are localised entries, so an empty report
		// writes no empty list element.
		if (!reportEntries.isEmpty()) {
			// create localised reportList tag
			Node rl = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
					"cmn:localisedReportEntryList");
			// marshall all entries into the list
			CMNMarshaller.marshalLocalisedReportEntryList(reportEntries, rl,
					root);
			lcrXML.appendChild(rl);
		}
		List<Locale> preferredLocales = lcr.getPreferredLocales();
		if (0 < preferredLocales.size()) {
			// create preferredLocales tag
			Node pll = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
					"cmn:preferredLocales");
			// marshall all entries into the list
			BasicMarshaller.marshalLocaleList(preferredLocales, pll, root);
			lcrXML.appendChild(pll);
		}
	}

	/**
	 * Marshals the given {@link LocalisedReportEntry}s into a given XML node.
	 * 
	 * @param lres
	 *            report entries to marshal.
	 * @param reportListXML
	 *            target XML node for the report entries.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalLocalisedReportEntryList(
			Collection<? extends LocalisedReportEntry> lres, Node reportListXML,
			Element root) {
		Document doc = reportListXML.getOwnerDocument();
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn",
				"http://bellero.de/adept2/xml1/model/common");
		for (LocalisedReportEntry lre : lres) {
			// create entry node
			Element entry = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
					"cmn:entry");
			// marshal all entries into it
			marshalLocalisedReportEntry(lre, entry, root);
			// add entry to report node
			reportListXML.appendChild(entry);
		}
	}

	/**
	 * Marshals the given {@link LocalisedReportEntry} into a given XML node.
	 * 
	 * @param lre
	 *            report entry to marshal.
	 * @param lreXML
	 *            target XML node for the report entry.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalLocalisedReportEntry(LocalisedReportEntry lre,
			Node lreXML, Element root) {
		Document doc = lreXML.getOwnerDocument();
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn",
				"http://bellero.de/adept2/xml1/model/common");
		// marshal the regular report entry data
		UtilMarshaller.marshalReportEntry(lre, lreXML, root);
		// marshal the set of localised messages as list
		Map<Locale, String> msgs = lre.getAllMessages();
		if (0 < msgs.size()) {
			// create localised message tag
			Node msgXML = doc.createElementNS(
					"http://bellero.de/adept2/xml1/model/common",
					"cmn:localisedMessage");
			// marshall all localised message mappings into the tag
			BasicMarshaller.marshalLocalisedMessageMap(msgs, msgXML, root);
			lreXML.appendChild(msgXML);
		}
	}

	/**
	 * Marshals the given {@link Configuration} into a given XML node.
	 * 
	 * @param conf
	 *            configuration to marshal.
	 * @param confXML
	 *            target XML node for the configuration.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalConfiguration(Configuration conf,
			Node confXML, Element root) {
		Document doc = confXML.getOwnerDocument();
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn",
				"http://bellero.de/adept2/xml1/model/common");
		// iterate over all configuration entries
		for (String key : conf.getAllEntries()) {
			// create node for entry
			Element node = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
					"cmn:entry");
			// add all needed attributes to
			node.setAttributeNS(null, "name", key);
			node.setAttributeNS(null, "fixed",
					Boolean.toString(conf.isFixed(key)));
			String confID = conf.getConfigurationID(key);
			// An empty configuration ID is treated like a missing one and writes no attribute.
			if (confID != null && confID.length() > 0) {
				node.setAttributeNS(null,
						"confID", confID);
			}
			// check if key is a fromParameter or fromConfiguration entry
			if (conf instanceof ActivityConfiguration
					&& ((ActivityConfiguration) conf)
							.fromInputParameter(key) != null) {
				node.setAttributeNS(null,
						"fromParameter",
						((ActivityConfiguration) conf)
								.fromInputParameter(key));
			} else if (conf instanceof ActivityConfiguration
					&& ((ActivityConfiguration) conf)
							.fromProcessConfiguration(key) != null) {
				node.setAttributeNS(null,
						"fromConfiguration",
						((ActivityConfiguration) conf)
								.fromProcessConfiguration(key));
			} else {
				// handle 'normal' entry:
				// add the value of the entry as element node value
				String value = conf.getString(key);
				// A null value is marked with isNull="true" so that it can be told apart from an
				// empty string, which gives an element with empty text.
				if (value == null) {
					node.setAttributeNS(null, "isNull",
							Boolean.TRUE.toString());
				} else {
					node.setTextContent(value);
				}
			}
			// add node to configuration node
			confXML.appendChild(node);
		}
	}

	/**
	 * Marshals the given {@link ConfigurationDescription} into a given XML node.
	 * 
	 * @param confDesc
	 *            configuration description to marshal.
	 * @param confDescXML
	 *            target XML node for the configuration description.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalConfigurationDescription(
			ConfigurationDescription confDesc, Element confDescXML,
			Element root) {
		Document doc = confDescXML.getOwnerDocument();
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn",
				"http://bellero.de/adept2/xml1/model/common");
		// get the entries
		Map<String, ConfigurationEntry> entries = confDesc.getEntries();
		// iterate over all configuration entries
		for (Map.Entry<String, ConfigurationEntry> key : entries
				.entrySet()) {
			// create entry node
			Element entryXML = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
					"cmn:entry");
			// add all needed attributes to
			entryXML.setAttributeNS(null,
					"name", key.getKey());
			ConfigurationEntry ce = key.getValue();
			// add all values as element node values
			if (ce != null) {
				Element dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
						"cmn:description");
				dummy.setTextContent(ce.getDescription());
				entryXML.appendChild(dummy);

				dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
						"cmn:dataType");
				BasicMarshaller.marshalEnum(ce.getDataType(),
						dummy);
				entryXML.appendChild(dummy);

				dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
						"cmn:optional");
				BasicMarshaller.marshalBoolean(ce.isOptional(),
						dummy);
				entryXML.appendChild(dummy);

				for (String r : ce.getRestrictions()) {
					dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
							"cmn:restriction");
					dummy.setTextContent(r);
					entryXML.appendChild(dummy);
				}
				// The container element is written only when there are supported plugins, so the
				// plugin data of an entry without any is never written.
				if (ce.getSupportedPlugins().size() > 0) {
					dummy = doc
							.createElementNS(
									"http://bellero.de/adept2/xml1/model/common",
									"cmn:pluginDataContainer");
					marshalPluginDataContainer(ce.getSupportedPlugins(),
							ce.getPluginDatas(), dummy, root);
					entryXML.appendChild(dummy);
				}
				Map<String, String> uas = ce.getUserAttributes();
				if (uas.size() > 0) {
					dummy = doc
							.createElementNS(
									"http://bellero.de/adept2/xml1/model/common",
									"cmn:userAttributes");
					BasicMarshaller.marshalStringMap(uas, dummy, root);
					entryXML.appendChild(dummy);
				}
			}
			// add node to configuration node
			confDescXML.appendChild(entryXML);
		}
	}

	/**
	 * Marshals the given class paths into a given XML node.
	 * 
	 * @param classPaths
	 *            classpaths to marshal.
	 * @param cpXML
	 *            target XML node for the classpaths.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalClassPaths(
			Map<ActivityModelEntityType, List<String>> classPaths,
			Element cpXML, Element root) {
		Document doc = cpXML.getOwnerDocument();
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn",
				"http://bellero.de/adept2/xml1/model/common");
		for (Map.Entry<ActivityModelEntityType, List<String>> entry : classPaths
				.entrySet()) {
			String origin = entry.getKey().name();
			// Each class path becomes its own element, and its origin is repeated from the map
			// key. An empty list for an origin writes nothing for that origin.
			for (String className : entry.getValue()) {
				Element cp = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
						"cmn:classPath");
				cp.setTextContent(className);
				cp.setAttributeNS(null, "origin", origin);
				cpXML.appendChild(cp);
			}
		}
	}

	/**
	 * Marshals a given set of {@link ExecutionControlProperties} into a given XML node.
	 * 
	 * @param ecp
	 *            the {@link ExecutionControlProperties}.
	 * @param ecpXML
	 *            XML node where to marshal the properties.
	 * @param root
	 *            the root of the entire XML document.
	 */
	public static void marshalExecCtrlProp(ExecutionControlProperties ecp,
			Element ecpXML, Element root) {
		Document doc = ecpXML.getOwnerDocument();
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn",
				"http://bellero.de/adept2/xml1/model/common");
		Element dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
				"cmn:suspensible");
		BasicMarshaller.marshalBoolean(ecp.isSuspensible(), dummy);
		ecpXML.appendChild(dummy);

		dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
				"cmn:resettable");
		BasicMarshaller.marshalBoolean(ecp.isResettable(), dummy);
		ecpXML.appendChild(dummy);

		dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
				"cmn:closable");
		BasicMarshaller.marshalBoolean(ecp.isClosable(), dummy);
		ecpXML.appendChild(dummy);
	}

	/**
	 * Marshals the given {@link Parameter} into a given XML node.
	 * 
	 * @param param
	 *            parameter to marshal.
	 * @param paramXML
	 *            target XML node for the parameter.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalParameter(Parameter param,
			Node paramXML, Element root) {
		marshalParameter(param, false, paramXML, root);
	}

	/**
	 * Marshals the given {@link Parameter} into a given XML node.
	 * 
	 * @param param
	 *            parameter to marshal.
	 * @param indexed
	 *            <code>true</code>, if an additional indexed element should
	 *            be added to the node, <code>false</code> otherwise.
	 * @param paramXML
	 *            target XML node for the parameter.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalParameter(Parameter param, boolean indexed,
			Node paramXML, Element root) {
		Document doc = paramXML.getOwnerDocument();
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn",
				"http://bellero.de/adept2/xml1/model/common");
		// create specific new nodes
		Element dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
				"cmn:name");
		dummy.setTextContent(param.getName());
		paramXML.appendChild(dummy);

		dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
				"cmn:description");
		dummy.setTextContent(param.getDescription());
		paramXML.appendChild(dummy);

		dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
				"cmn:type");
		BasicMarshaller.marshalEnum(param.getDataType(),
				dummy);
		paramXML.appendChild(dummy);

		dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
				"cmn:identifierID");
		BasicMarshaller.marshalUUID(param.getIdentifierID(),
				dummy);
		paramXML.appendChild(dummy);

		dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
				"cmn:optional");
		BasicMarshaller.marshalBoolean(param.isOptional(),
				dummy);
		paramXML.appendChild(dummy);

		// The indexed element is written only when indexed is true, so its absence means false.
		if (indexed) {
			dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
					"cmn:indexed");
			BasicMarshaller.marshalBoolean(indexed, dummy);
			paramXML.appendChild(dummy);
		}

		// The UDT name is written only for USERDEFINED parameters. A name set on a parameter of
		// any other type is not written.
		if (param.getDataType().equals(AdeptDataType.USERDEFINED)
				&& param.getUDTName() != null) {
			dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
					"cmn:udtName");
			dummy.setTextContent(param.getUDTName());
			paramXML.appendChild(dummy);
		}

		dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
				"cmn:virtual");
		BasicMarshaller.marshalBoolean(param.isVirtual(),
				dummy);
		paramXML.appendChild(dummy);

		dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
				"cmn:failure");
		BasicMarshaller.marshalBoolean(param.isFailure(),
				dummy);
		paramXML.appendChild(dummy);

		// A null default value writes no element, which is not the same as an empty string.
		if (param.getDefaultValue() != null) {
			dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
					"cmn:defaultValue");
			dummy.setTextContent(param.getDefaultValue());
			paramXML.appendChild(dummy);
		}

		ActivityConfiguration conf = param.getConfiguration();
		// An empty configuration is skipped, so no empty configuration element is written.
		if (conf != null && conf.getAllEntries().size() > 0) {
			dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
					"cmn:configuration");
			// marshal configuration into the configuration element
			marshalConfiguration(conf, dummy, root);
			// add configuration to param node
			paramXML.appendChild(dummy);
		}
		// A null or empty plugin map is skipped. Both null checks are needed, as Parameter may
		// return null here.
		if (param.getSupportedPlugins() != null
				&& param.getSupportedPlugins().size() > 0) {
			dummy = doc
					.createElementNS(
							"http://bellero.de/adept2/xml1/model/common",
							"cmn:pluginDataContainer");
			marshalPluginDataContainer(param, dummy, root);
			paramXML.appendChild(dummy);
		}
		Map<String, String> uas = param.getUserAttributes();
		if (uas != null && uas.size() > 0) {
			dummy = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
					"cmn:userAttributes");
			BasicMarshaller.marshalStringMap(uas, dummy, root);
			paramXML.appendChild(dummy);
		}
	}

	/**
	 * Marshals the given parameter data into a given XML node.
	 * 
	 * @param pTypes
	 *            types of the parameter to marshal.
	 * @param pValues
	 *            values of the parameter to marshal.
	 * @param pDataXML
	 *            target XML node for the data.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalParameterValues(
			Map<String, AdeptDataType> pTypes,
			Map<String, ? extends Serializable> pValues, Node pDataXML, Element root) {
		// Passing no null-value names means that only a missing value in pValues marks a parameter
		// as null.
		marshalParameterValues(pTypes, null, pValues, pDataXML, root);
	}

	/**
	 * Marshals the given parameter data into a given XML node.
	 * 
	 * @param pTypes
	 *            types of the parameter to marshal.
	 * @param nullValues
	 *            names of the parameters with null values.
	 * @param pValues
	 *            values of the parameter to marshal.
	 * @param pDataXML
	 *            target XML node for the data.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalParameterValues(
			Map<String, AdeptDataType> pTypes, Collection<String> nullValues,
			Map<String, ? extends Serializable> pValues, Node pDataXML, Element root) {
		Document doc = pDataXML.getOwnerDocument();
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn",
				"http://bellero.de/adept2/xml1/model/common");
		// parameters are written sorted by name
		for (String name : new TreeSet<>(pTypes.keySet())) {
			Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
					"cmn:parameter");
			child.setAttributeNS(null, "name", name);
			AdeptDataType type = pTypes.get(name);
			child.setAttributeNS(null, "type", type.name());
			// A name counts as null when it is listed in nullValues or when pValues has no value
			// for it. Such a parameter gets only isNull="true" and no text, so a reader cannot
			// tell the two cases apart.
			if ((nullValues != null && nullValues.contains(name))
					|| pValues.get(name) == null) {
				child.setAttributeNS(null, "isNull",
						Boolean.toString(true));
			} else {
				// Each value is cast to the Java type that matches its declared AdeptDataType:
				// Boolean, Date, Double for FLOAT, Long for INTEGER, String, URI or UDTValue. A
				// value of any other class, such as an Integer for INTEGER, fails here with a
				// ClassCastException.
				switch (type) {
				case BOOLEAN:
					BasicMarshaller.marshalBoolean(
							(Boolean) pValues.get(name), child);
					break;
				case DATE:
					BasicMarshaller.marshalDate((Date) pValues.get(name),
							child);
					break;
				case FLOAT:
					BasicMarshaller.marshalDouble(
							(Double) pValues.get(name), child);
					break;
				case INTEGER:
					BasicMarshaller.marshalLong((Long) pValues.get(name),
							child);
					break;
				case STRING:
					child.setTextContent((String) pValues.get(name));
					break;
				case URI:
					BasicMarshaller
							.marshalURI((URI) pValues.get(name), child);
					break;
				case USERDEFINED:
					marshalUDTValue((UDTValue) pValues.get(name),
							child, root);
					break;
				// Any data type without a case above aborts the whole marshalling with an
				// IllegalArgumentException. Elements already appended to pDataXML for earlier
				// names stay in place.
				default:
					String msg = String.format(
							"Unsupported data type '%s'!", type);
					throw new IllegalArgumentException(msg);
				}
			}
			pDataXML.appendChild(child);
		}
	}

	/**
	 * Marshals the given parameter types into a given XML node.
	 * 
	 * @param pTypes
	 *            types of the parameter to marshal.
	 * @param root
	 *            target XML node for the data.
	 * @param rootElement
	 *            root element of the entire XML document.
	 */
	public static void marshalParameterTypes(
			Map<String, AdeptDataType> pTypes, Node root, Element rootElement) {
		for (Map.Entry<String, AdeptDataType> entry : pTypes
				.entrySet()) {
			marshalParameterType(entry.getKey(), entry.getValue(), root, rootElement);
		}
	}

	/**
	 * Marshals the given parameter type into a given XML node. The namespace
	 * is declared at the document element of the owner document.
	 * 
	 * @param name
	 *            the name of the parameter to marshal.
	 * @param type
	 *            the type of the parameter to marshal.
	 * @param root
	 *            target XML node for the data.
	 * @param rootElement
	 *            root element of the entire XML document.
	 */
	protected static void marshalParameterType(String name,
			AdeptDataType type, Node root, Element rootElement) {
		Document doc = root.getOwnerDocument();
		// Unlike the other methods, the cmn prefix is declared on the owner document's element
		// instead of on rootElement. rootElement is not used here, so the document must already
		// have a document element.
		Element docElement  = doc.getDocumentElement();
		docElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn",
				"http://bellero.de/adept2/xml1/model/common");
		
		Element child = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
				"cmn:type");
		child.setAttributeNS(null,
				"name", name);

		BasicMarshaller.marshalEnum(type, child);
		root.appendChild(child);
	}
	
	/**
	 * Marshals a {@link UDTValue}.
	 * @param udt
	 *            the user-defined value to marshal.
	 * @param parent
	 *            the XML node receiving the type name and the Base64-encoded value.
	 * @param root
	 *            root element of the entire XML document.
	 */
	private static void marshalUDTValue(UDTValue udt, Element parent,
			Element root) {
		parent.setAttributeNS(null, "udtName",
				udt.getUserDefinedType());
		// The raw bytes are Base64 encoded so that arbitrary binary content fits into the text of
		// the element. The udtName attribute is needed to interpret them again.
		parent.setTextContent(Base64.encodeBytes(udt.getValueAsArray()));
	}

	/**
	 * Marshals the given {@link PluginDataContainer} into a given XML node.
	 * 
	 * @param pdc
	 *            plugin data container to marshal.
	 * @param parent
	 *            target XML node for the configuration.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalPluginDataContainer(PluginDataContainer pdc,
			Node parent, Element root) {
		marshalPluginDataContainer(pdc.getSupportedPlugins(),
				pdc.getPluginDatas(), parent, root);
	}

	/**
	 * Marshals the given plugin information into a given XML node.
	 * 
	 * @param supportedPlugins
	 *            the supported plugins.
	 * @param pluginDatas
	 *            data of the supported plugins.
	 * @param parent
	 *            target XML node for the configuration.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalPluginDataContainer(
			Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Node parent, Element root) {
		Document doc = parent.getOwnerDocument();
		root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn",
				"http://bellero.de/adept2/xml1/model/common");

		// Extension points, plugin IDs and data entry names are all iterated in sorted order, so
		// equal containers give identical XML.
		for (String extensionPoint : XMLExportTools.sortedKeySet(supportedPlugins.keySet())) {
			for (String pluginID : XMLExportTools.sortedKeySet(supportedPlugins.get(extensionPoint))) {
				// create plugin data elements
				Element pdElement = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
						"cmn:pluginData");
				pdElement.setAttributeNS(null, "extensionPoint", extensionPoint);
				pdElement.setAttributeNS(null, "pluginID", pluginID);
				// Plugin data is looked up by plugin ID alone, regardless of extension point. A
				// plugin listed under several extension points gets the same entries under each of
				// them.
				PluginData data = pluginDatas.get(pluginID);
				// A plugin without data, or with empty data, still gets a pluginData element that
				// has only its two attributes.
				if (data != null && data.getPluginData().size() > 0)
					for (String pluginDataEntry : XMLExportTools.sortedKeySet(data.getPluginData().keySet())) {
						// create entry for plugin data elements
						Element pdEntry = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
								"cmn:pluginDataEntry");
						// put name into entry
						Element pdName = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
								"cmn:name");
						pdName.setTextContent(pluginDataEntry);
						pdEntry.appendChild(pdName);
						// put value into entry
						String value = data.getPluginDataEntry(pluginDataEntry);
						// A null entry value is written as a pluginDataEntry with a name and no
						// value element. This differs from the empty string, which gives an empty
						// value element.
						if (null != value) {
							Element pdValue = doc.createElementNS("http://bellero.de/adept2/xml1/model/common",
									"cmn:value");
							pdValue.setTextContent(value);
							pdEntry.appendChild(pdValue);
						}
						// add entry to plugin data element
						pdElement.appendChild(pdEntry);
					}
				// add plugin data element to parent
				parent.appendChild(pdElement);
			}
		}
	}
	
	/**
	 * Marshals the given {@link DataConsistencyException} into a given XML node.
	 * 
	 * @param dce
	 *            DataConsistencyException to marshal.
	 * @param parent
	 *            target XML node for the data consistency exception.
	 * @param root
	 *            root element of the entire XML document.
	 */
	public static void marshalDataConsistencyException(DataConsistencyException dce, Node parent, Element root){
		// This method does not declare the cmn prefix on the root, unlike the other marshal
		// methods.
		Document document = parent.getOwnerDocument();
		Node msgNode = document.createElementNS("http://bellero.de/adept2/xml1/model/common", "cmn:message");
		msgNode.setTextContent(dce.getMessage());
		parent.appendChild(msgNode);
	}

	/**
	 * Sets the origin attribute.
	 * 
	 * @param origin
	 *            the value of the origin attribute.
	 * @param parent
	 *            node where the attribute should be added.
	 */
	public static void setOrigin(ActivityModelEntityType origin, Element parent) {
		parent.setAttributeNS(null, "origin", origin.name());
	}
}
