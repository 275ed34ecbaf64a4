package de.bellero.adept2.xml1.util;

import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.LocaleComparator;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Marshals basic types into XML elements of the basic namespace.
 */

public class BasicMarshaller {

	/**
	 * Marshals an array of UUIDs
	 * 
	 * @param uuids The UUIDs to marshal.
	 * @param node the node to append the UUID elements to.
	 * @param nsRoot the element to set name space attributes on.
	 */

	public static void marshalUUIDArray(UUID[] uuids, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();

		// set namespace on root element
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");

		for (UUID uuid : uuids) {
			// Create new element and append it to the document
			Element uuidElement = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:uuid");

			// Do the actual marshalling
			marshalUUID(uuid, uuidElement);

			// Append the UUID element to the node
			node.appendChild(uuidElement);
		}
	}

	/**
	 * Marshals a list of UUIDs
	 * 
	 * @param uuids The UUIDs to marshal.
	 * @param node the node to append the UUID elements to.
	 * @param nsRoot the element to set name space attributes on.
	 */

	public static void marshalUUIDList(Collection<UUID> uuids, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();

		// set namespace on root element
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");

		// A null collection writes nothing, leaving node without children. The array variant above
		// has no such check and throws on null.
		if (uuids != null) {
			for (UUID uuid : uuids) {
				// Create new element and append it to the document
				Element uuidElement = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:uuid");

				// Do the actual marshalling
				marshalUUID(uuid, uuidElement);

				// Append the result to the list element
				node.appendChild(uuidElement);
			}
		}
	}

	/**
	 * Marshals a map of UUIDs
	 * 
	 * @param map The UUIDs to marshal.
	 * @param node the node to append the entry elements to.
	 * @param nsRoot the element to set name space attributes on.
	 */
	public static void marshalUUIDMap(Map<UUID, UUID> map, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();

		// set namespace on root element
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");

		// sort the map
		TreeSet<UUID> keys = new TreeSet<>(map.keySet());
		// Iterating a sorted copy of the keys keeps the element order stable for equal maps,
		// whatever the map's own iteration order is. A null key makes the TreeSet throw.
		for (UUID key : keys) {
			// Create new element and append it to the document
			Element entry = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:entry");

			entry.setAttributeNS(null, "key", key.toString());

			// Do the actual marshalling
			marshalUUID(map.get(key), entry);

			// Append the result to the list element
			node.appendChild(entry);
		}
	}

	/**
	 * Marshals a map of {@link Collection}s of {@link UUID}s.
	 * 
	 * @param map The UUIDs to marshal.
	 * @param node the node to append the entry elements to.
	 * @param nsRoot the element to set name space attributes on.
	 */
	public static void marshalUUIDListMap(Map<UUID, ? extends Collection<UUID>> map, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();

		// set namespace on root element
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");

		// sort the map
		TreeSet<UUID> keys = new TreeSet<>(map.keySet());
		// Keys are visited in UUID order. A null collection under a key produces an empty entry,
		// because marshalUUIDList skips null input.
		for (UUID key : keys) {
			// Create new element and append it to the document
			Element entry = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:entry");

			entry.setAttributeNS(null, "key", key.toString());

			// Do the actual marshalling
			marshalUUIDList(map.get(key), entry, nsRoot);

			// Append the result to the list element
			node.appendChild(entry);
		}
	}

	/**
	 * Marshals a list of UUID pairs.
	 * 
	 * @param list The list to marshal.
	 * @param node the node to append the entry elements to.
	 * @param nsRoot the element to set name space attributes on.
	 */

	public static void marshalUUIDPairList(Collection<? extends Pair<UUID, UUID>> list, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();

		// set namespace on root element
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");

		// sort the pairs
		Collection<Pair<UUID, UUID>> _preLinks = new TreeSet<>(new UUIDPairComparator());
		// The TreeSet drops any pair that compares equal to one already added, so two pairs with
		// the same first and second UUID produce a single entry. A null list makes addAll throw.
		_preLinks.addAll(list);

		for (Pair<UUID, UUID> pl : _preLinks) {
			// Create new element and append it to the document
			Element entry = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:entry");

			// A pair whose first UUID is null throws here, although the comparator sorts such
			// pairs first.
			entry.setAttributeNS(null, "key", pl.getFirst().toString());

			// Do the actual marshalling
			marshalUUID(pl.getSecond(), entry);

			// Append the result to the list element
			node.appendChild(entry);
		}

	}

	/**
	 * Marshals a UUID.
	 * 
	 * @param uuid The UUID to marshal.
	 * @param node the element to save it in.
	 */
	public static void marshalUUID(UUID uuid, Node node) {
		
		// A null UUID throws here. Every array, list and map method that calls this passes its
		// members through unchecked.
		node.setTextContent(uuid.toString());
	}

	/**
	 * Marshals a boolean.
	 * 
	 * @param bool The boolean to marshal.
	 * @param node the element to save it in.
	 */

	public static void marshalBoolean(boolean bool, Node node) {
		
		node.setTextContent(Boolean.toString(bool));
	}

	/**
	 * Marshals an array of booleans.
	 * 
	 * @param boolArray The booleans to marshal.
	 * @param node the node to append the boolean elements to.
	 * @param nsRoot the element to set name space attributes on.
	 */
	public static void marshalBooleanArray(boolean[] boolArray, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();

		// set namespace on root element
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");

		for (boolean bool : boolArray) {
			// Create new element and append it to the document
			Element booleanElement = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:boolean");

			// Do the actual marshalling
			marshalBoolean(bool, booleanElement);

			// Append the boolean element to the node
			node.appendChild(booleanElement);
		}
	}

	/**
	 * Marshals a double.
	 * 
	 * @param doubleVal The double to marshal.
	 * @param node the element to save it in.
	 */

	public static void marshalDouble(double doubleVal, Node node) {
		
		node.setTextContent(Double.toString(doubleVal));
	}

	/**
	 * Marshals an integer.
	 * 
	 * @param intVal The integer to marshal.
	 * @param node the element to save it in.
	 */

	public static void marshalInteger(int intVal, Node node) {
		
		node.setTextContent(Integer.toString(intVal));
	}

	/**
	 * Marshals a long.
	 * 
	 * @param longVal The long to marshal.
	 * @param node the element to save it in.
	 */

	public static void marshalLong(long longVal, Node node) {
		
		node.setTextContent(Long.toString(longVal));
	}

	/**
	 * Marshals an enumeration value. The concrete enum type is not saved!
	 * 
	 * @param enumVal The enumeration value to marshal.
	 * @param node the element to save it in.
	 */

	public static void marshalEnum(Enum<?> enumVal, Node node) {
		
		// Only the constant name is stored, so the reader must know the enum type and the constant
		// must not be renamed.
		node.setTextContent(enumVal.name());
	}

	/**
	 * Marshals a pair of Strings.
	 * 
	 * @param stringPair The pair to marshal.
	 * @param node the node to append the member elements to.
	 * @param nsRoot the element to set name space attributes on.
	 */

	public static void marshalStringPair(Pair<String, String> stringPair, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();

		// set namespace on root element
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");

		// Marshalling the first member
		String first = stringPair.getFirst();
		Node firstElement;
		// A null member is left out entirely, so a pair with both members null produces no child
		// elements.
		if (null != first) {
			firstElement = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:first");
			firstElement.setTextContent(first);
			node.appendChild(firstElement);
		}

		// Marshalling the second member
		String second = stringPair.getSecond();
		Node secondElement;
		if (null != second) {
			secondElement = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:second");
			secondElement.setTextContent(second);
			node.appendChild(secondElement);
		}
	}

	/**
	 * Marshals an array of strings.
	 * 
	 * @param stringArray The strings to marshal.
	 * @param node the node to append the entry elements to.
	 * @param nsRoot the element to set name space attributes on.
	 */

	public static void marshalStringArray(String[] stringArray, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();

		// set namespace on root element
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");

		for (String string : stringArray) {
			// Create new element and append it to the document
			Element stringElement = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:entry");

			stringElement.setTextContent(string);

			// Append the entry element to the node
			node.appendChild(stringElement);
		}
	}

	/**
	 * Marshals a list of strings.
	 * 
	 * @param stringList The list of strings to marshal.
	 * @param node the node to append the entry elements to.
	 * @param nsRoot the element to set name space attributes on.
	 */

	public static void marshalStringList(Collection<String> stringList, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();

		// set namespace on root element
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");

		for (String string : stringList) {
			// Create new element and append it to the document
			Element stringElement = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:entry");

			stringElement.setTextContent(string);

			// Append the entry element to the node
			node.appendChild(stringElement);
		}
	}

	/**
	 * Marshals a map of strings as key-value pairs.
	 * 
	 * @param parameters The parameters to marshal.
	 * @param node the node to append the entry elements to.
	 * @param nsRoot the element to set name space attributes on.
	 */

	public static void marshalStringMap(Map<String, String> parameters, Node node, Element nsRoot) {
		SortedMap<String, String> params;
		// A SortedMap is used as given, so its own comparator decides the order. Any other map is
		// copied into a TreeMap whose comparator accepts a null key.
		if (!(parameters instanceof SortedMap<?, ?>)) {
			params = new TreeMap<>(new StringTools.NullableStringComparator());
			params.putAll(parameters);
		} else {
			params = (SortedMap<String, String>) parameters;
		}

		for (Map.Entry<String, String> entry : params.entrySet()) {
			marshalStringMapEntry(entry, node, nsRoot);
		}
	}

	/**
	 * Writes one entry with optional key and value child elements. A null key or value leaves that
	 * child out, so the reader sees a missing element rather than an empty string.
	 */
	static void marshalStringMapEntry(Map.Entry<String, String> entry, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();

		// set namespace on root element
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");

		// Marshalling the entry

		Element entryElem = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:entry");

		if (null != entry.getKey()) {
			Element keyElem = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:key");
			keyElem.setTextContent(entry.getKey());
			entryElem.appendChild(keyElem);
		}
		if (null != entry.getValue()) {
			Element valueElem = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:value");
			valueElem.setTextContent(entry.getValue());
			entryElem.appendChild(valueElem);
		}
		node.appendChild(entryElem);
	}

	/**
	 * Marshals a map of values as entries with a key attribute and the string form of the value as text.
	 * 
	 * @param values the values to marshal.
	 * @param node the node to append the entry elements to.
	 * @param nsRoot the element to set name space attributes on.
	 */
	public static void marshalValuesMap(Map<String, Serializable> values, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();
		// set namespace on root element
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");

		// A null key in the values map makes the TreeSet throw, because natural String ordering
		// has no place for null.
		TreeSet<String> keys = new TreeSet<>(values.keySet());
		for (String key : keys) {
			// Create new element and append it to the document
			Element entry = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:entry");
			entry.setAttributeNS(null, "key", key);
			// Set the value as text content
			entry.setTextContent(null != values.get(key) ? values.get(key).toString() : "");

			// Append the result to the list element
			node.appendChild(entry);
		}
	}

	/**
	 * Marshals a list of URI arrays.
	 * 
	 * @param uriListArray The URI list array to marshal.
	 * @param node the node to append the URI list elements to.
	 * @param nsRoot the element to set name space attributes on.
	 */

	public static void marshalURIListArray(Collection<URI[]> uriListArray, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();

		// set namespace on root element
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");

		for (URI[] uriArray : uriListArray) {
			// Create new element and append it to the document
			Element uriListElement = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:uriList");

			// Do the actual marshalling
			marshalURIArray(uriArray, uriListElement, nsRoot);

			// Append the result to the list element
			node.appendChild(uriListElement);
		}
	}

	/**
	 * Marshals an array of URIs.
	 * 
	 * @param uriArray The URIs to marshal.
	 * @param node the node to append the URI elements to.
	 * @param nsRoot the element to set name space attributes on.
	 */

	public static void marshalURIArray(URI[] uriArray, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();

		// set namespace on root element
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");

		for (URI uri : uriArray) {
			// Create new element and append it to the document
			Element uriElement = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:uri");

			// Do the actual marshalling
			marshalURI(uri, uriElement);

			// Append the URI element to the node
			node.appendChild(uriElement);
		}
	}

	/**
	 * Marshals an URI.
	 * 
	 * @param uri The URI to marshal.
	 * @param node the element to save it in.
	 */

	public static void marshalURI(URI uri, Node node) {
		
		node.setTextContent(uri.toString());
	}

	/**
	 * Marshals a locale.
	 * 
	 * @param locale the locale to marshal.
	 * @param node the node to append the locale parts to.
	 * @param nsRoot the element to set name space attributes on.
	 */

	public static void marshalLocale(Locale locale, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();

		// set namespace on root element
		nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");

		Element element = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:language");
		element.setTextContent(locale.getLanguage());
		node.appendChild(element);

		// Locale.getCountry and getVariant return an empty string rather than null, so these
		// elements are written even when empty.
		if (null != locale.getCountry()) {
			element = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:country");
			element.setTextContent(locale.getCountry());
			node.appendChild(element);
		}

		if (null != locale.getVariant()) {
			element = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:variant");
			element.setTextContent(locale.getVariant());
			node.appendChild(element);
		}
	}

	/**
	 * Marshals a list of locale elements.
	 * 
	 * @param locales the list of locales to marshal.
	 * @param node the node to append the locale elements to.
	 * @param nsRoot the element to set name space attributes on.
	 */
	public static void marshalLocaleList(Collection<Locale> locales, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();

		// set namespace on the document element
		doc.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc",
				"http://bellero.de/adept2/xml1/basic");

		for (Locale locale : locales) {
			// Create new element and append it to the document
			Element localeElement = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:locale");

			// Do the actual marshalling
			marshalLocale(locale, localeElement, nsRoot);

			node.appendChild(localeElement);
		}
	}

	/**
	 * Marshals a map of localised messages as entries with a message attribute and the locale.
	 * 
	 * @param localized the localised messages to marshal.
	 * @param node the node to append the entry elements to.
	 * @param nsRoot the element to set name space attributes on.
	 */
	public static void marshalLocalisedMessageMap(Map<Locale, String> localized, Node node, Element nsRoot) {
		Document doc = node.getOwnerDocument();
		// set namespace on the document element
		doc.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc",
				"http://bellero.de/adept2/xml1/basic");
		// Create a list of locales in a deterministic order
		Collection<Locale> locales = new TreeSet<>(new LocaleComparator());
		locales.addAll(localized.keySet());
		for (Locale locale : locales) {
			// Create new element and append it to the document
			Element entryElem = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:entry");
			// The message becomes an attribute and the locale parts become child elements of the
			// same entry.
			entryElem.setAttributeNS(null, "message", localized.get(locale));
			// Do the actual marshaling
			marshalLocale(locale, entryElem, nsRoot);
			// Append the entry element
			node.appendChild(entryElem);
		}
	}

	/**
	 * Marshals a byte array as a Base64-String
	 * 
	 * @param bytes the bytes to marshal.
	 * @param node the element to save it in.
	 */
	public static void marshalByteArray(byte[] bytes, Node node) {
		
		// The bytes are written as Base64 text, which unmarshalByteArray decodes back.
		node.setTextContent(Base64.encodeBytes(bytes));
	}

	/**
	 * Marshals a date.
	 * 
	 * @param date the date to marshal.
	 * @param node the element to save it in.
	 */
	public static void marshalDate(Date date, Node node) {

		// ConfigurationTools formats the date, and the unmarshaller parses it with the same class.
		node.setTextContent(ConfigurationTools.toString(date));
	}

	/**
	 * marshals a {@link Exception}
	 * 
	 * @param icex the exception to marshal
	 * @param node the node to append the message element to.
	 * @param nsRoot the element to set name space attributes on.
	 */
	public static void marshalBasicException(Exception icex, Node node, Element nsRoot) {
		String message = icex.getMessage();
		// Nothing is written and no namespace is declared when the exception has no message.
		if (message != null) {
			Document doc = node.getOwnerDocument();
			// set namespace on root element
			nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/xml1/basic");

			// Create the message element and append it to the document
			Element messageElement = doc.createElementNS("http://bellero.de/adept2/xml1/basic", "bsc:message");
			messageElement.setTextContent(message);
			// Append the result to the list element
			node.appendChild(messageElement);
		}
	}

	/**
	 * Compares pairs of UUIDs by their first and then by their second UUID.
	 */
	protected static class UUIDPairComparator implements Serializable, Comparator<Pair<UUID, UUID>> {

		private static final long serialVersionUID = 7601691555661098258L;

		/**
		 * Orders null UUIDs before all others and two nulls as equal, so pairs with null members
		 * can still be sorted.
		 */
		protected int compare(UUID o1, UUID o2) {
			int ret = 0;
			if (o1 == null) {
				if (o2 != null) {
					ret = -1; // nulls are sorted first
				}
			} else if (o2 == null) {
				ret = 1;
			} else {
				ret = o1.compareTo(o2);
			}
			return ret;
		}

		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(Pair<UUID, UUID> o1, Pair<UUID, UUID> o2) {
			int ret = 0;
			if (o1 == null) {
				if (o2 != null) {
					ret = -1; // nulls are sorted first
				}
			} else if (o2 == null) {
				ret = 1;
			} else {
				// Pairs are ordered by their first UUID and only then by their second, so pairs
				// sharing a key stay next to each other.
				ret = compare(o1.getFirst(), o2.getFirst());
				if (ret == 0) {
					ret = compare(o1.getSecond(), o2.getSecond());
				}
			}
			return ret;
		}

	}

}
