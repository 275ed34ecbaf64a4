package de.bellero.adept2.model.datamanagement.defaultimplementation.xml;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultIndexedAccessDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.validation.Schema;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the data types of the de.bellero.adept2.model.datamanagement package from the XML form
 * written by {@link DtmMarshaller}.
 */
public class DtmUnmarshaller {

	/**
	 * Reads an {@link IndexedAccessDataContainer} written by
	 * {@link DtmMarshaller#getBytesForIndexedAccessDataContainer(IndexedAccessDataContainer, Schema)}.
	 *
	 * @param bytes the serialised container
	 * @param schema the schema against which the document is validated, <code>null</code> for no
	 *            validation
	 * @param session the session used for reading the list values from the wrapped container
	 * @param wrappedContainer the data container the indexed container wraps
	 * @return the container
	 * @throws XMLFormatException if the document is not valid
	 * @throws IOException if the document cannot be read
	 * @throws InvalidDataContainerException if the wrapped container does not fit the document
	 */
	public static IndexedAccessDataContainer getIndexedAccessDataContainerFromBytes(byte[] bytes, Schema schema, SessionToken session,
			DataContainer wrappedContainer) throws XMLFormatException, IOException, InvalidDataContainerException {
		// A null schema means the document is parsed without validation.
		Document doc = XMLHelperTools.getDocumentFromStream(new ByteArrayInputStream(bytes), schema, null, true);
		Element root = doc.getDocumentElement();

		// Each element is optional; an absent one leaves its empty default, so an empty root
		// yields an empty container with no validated flags.
		Set<String> indexedInParams = new HashSet<>();
		Set<String> optionalIndexedInParams = new HashSet<>();
		Map<String, String> outParamUdtNames = new HashMap<>();
		Set<String> mandatoryOutParams = new HashSet<>();
		Map<String, UDTValue> outputParams = new HashMap<>();
		boolean[] validated = new boolean[0];

		// Children may come in any order. A repeated element adds to the collections (later map
		// keys win), while a repeated validated element replaces the earlier array.
		for (Element child = XMLHelperTools.getElement(root.getFirstChild()); null != child; child = XMLHelperTools.nextElement(child)) {
			// Elements are matched by local name, so a namespace prefix does not affect the match.
			switch (child.getLocalName()) {
				case "indexedInParams":
					indexedInParams.addAll(unmarshalStringList(child));
					break;
				case "optionalIndexedInParams":
					optionalIndexedInParams.addAll(unmarshalStringList(child));
					break;
				case "outParamUdtNames":
					outParamUdtNames.putAll(unmarshalStringMap(child));
					break;
				case "mandatoryOutParams":
					mandatoryOutParams.addAll(unmarshalStringList(child));
					break;
				case "outputParams":
					outputParams.putAll(unmarshalUDTParameterValues(child));
					break;
				case "validated":
					validated = unmarshalBooleanArray(child);
					break;
				default:
					// Any other child element rejects the whole document instead of being skipped.
					throw new XMLFormatException(String.format("Unexpected element '%s' in an indexed access data container.", child.getTagName()));
			}
		}

		return new DefaultIndexedAccessDataContainer(session, wrappedContainer, indexedInParams, optionalIndexedInParams, outParamUdtNames,
				mandatoryOutParams, outputParams, validated);
	}

	/**
	 * @param parent the element holding <code>entry</code> elements
	 * @return the texts of the entries
	 */
	private static List<String> unmarshalStringList(Element parent) {
		List<String> ret = new ArrayList<>();
		for (Element e = XMLHelperTools.getElement(parent.getFirstChild()); null != e; e = XMLHelperTools.nextElement(e)) {
			// Entry element names are not checked and the text is taken untrimmed.
			ret.add(e.getTextContent());
		}
		return ret;
	}

	/**
	 * @param parent the element holding <code>entry</code> elements with a <code>key</code>
	 *            attribute
	 * @return the entries
	 */
	private static Map<String, String> unmarshalStringMap(Element parent) {
		Map<String, String> ret = new HashMap<>();
		for (Element e = XMLHelperTools.getElement(parent.getFirstChild()); null != e; e = XMLHelperTools.nextElement(e)) {
			// Duplicate keys keep the text of the last entry.
			ret.put(e.getAttribute("key"), e.getTextContent());
		}
		return ret;
	}

	/**
	 * @param parent the element holding <code>boolean</code> elements
	 * @return the values in document order
	 */
	private static boolean[] unmarshalBooleanArray(Element parent) {
		List<String> values = unmarshalStringList(parent);
		boolean[] ret = new boolean[values.size()];
		for (int i = 0; i < ret.length; i++) {
			// Trimmed and case-insensitive: " TRUE " gives true, while "1" or "yes" give false.
			ret[i] = Boolean.parseBoolean(values.get(i).trim());
		}
		return ret;
	}

	/**
	 * @param parent the element holding the <code>parameter</code> elements of user-defined
	 *            values
	 * @return the values; parameters marked as null are mapped to <code>null</code>
	 * @throws IOException if a value cannot be decoded
	 * @throws XMLFormatException if a parameter is not of a user-defined type
	 */
	private static Map<String, UDTValue> unmarshalUDTParameterValues(Element parent) throws IOException, XMLFormatException {
		Map<String, UDTValue> ret = new HashMap<>();
		for (Element e = XMLHelperTools.getElement(parent.getFirstChild()); null != e; e = XMLHelperTools.nextElement(e)) {
			String name = e.getAttribute("name");
			// The type attribute must equal the enum constant name exactly, case included.
			if (!AdeptDataType.USERDEFINED.name().equals(e.getAttribute("type"))) {
				throw new XMLFormatException(String.format("The output parameter '%s' is not of a user-defined type.", name));
			}
			// A null parameter still gets a key, mapped to null; its udtName and content are
			// ignored.
			if (Boolean.parseBoolean(e.getAttribute("isNull"))) {
				ret.put(name, null);
			} else {
				// The text content holds the Base64-encoded value bytes.
				ret.put(name, new ADEPT2UDTValue(e.getAttribute("udtName"), Base64.decode(e.getTextContent())));
			}
		}
		return ret;
	}
}
