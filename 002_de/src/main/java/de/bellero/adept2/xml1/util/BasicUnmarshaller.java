package de.bellero.adept2.xml1.util;

import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Unmarshals basic types from XML elements of the basic namespace.
 */

public class BasicUnmarshaller {

	/**
	 * Unmarshals a UUID.
	 * 
	 * <pre>
	 * UUID : Element
	 * (
	 *  	Text
	 * )
	 * </pre>
	 * 
	 * @param uuidElement the UUID element to unmarshal.
	 * @return uuid the unmarshalled UUID.
	 */
	public static UUID unmarshalUUID(Node uuidElement) {
		// Text that is not a valid UUID makes UUID.fromString throw IllegalArgumentException.
		return UUID.fromString(uuidElement.getTextContent());
	}

	/**
	 * Unmarshals a UUID list.
	 * 
	 * <pre>
	 * list : Element
	 * (
	 *     UUID : Element
	 *     (
	 *  	Text
	 *     )
	 * )
	 * </pre>
	 * 
	 * @param listElement the list element to unmarshal.
	 * @return list the unmarshalled list of UUIDs.
	 */

	public static List<UUID> unmarshalUUIDList(Node listElement) {
		List<UUID> list = new ArrayList<>();

		// Unmarshal each UUID
		for (Element element = XMLHelperTools.getElement(listElement.getFirstChild()); element != null; element = XMLHelperTools
				.nextElement(element)) {
			// Every child element is read as a UUID, whatever its tag name.
			list.add(unmarshalUUID(element));
		}
		return list;
	}

	/**
	 * Unmarshals a boolean.
	 * 
	 * <pre>
	 * boolean: Element
	 * (
	 *  	Text
	 * )
	 * </pre>
	 * 
	 * @param booleanElement the boolean element to unmarshal.
	 * @return node the unmarshalled boolean.
	 */

	public static boolean unmarshalBoolean(Node booleanElement) {
		// parseBoolean never throws: any text other than "true", ignoring case, gives false.
		return Boolean.parseBoolean(booleanElement.getTextContent());
	}

	/**
	 * Unmarshals a boolean array.
	 * 
	 * <pre>
	 * array : Element
	 * (
	 *     boolean : Element
	 *     (
	 *  	Text
	 *     )
	 * )
	 * </pre>
	 * 
	 * @param booleanArrayElement the boolean array element to unmarshal.
	 * @return array the unmarshalled boolean array.
	 */

	public static boolean[] unmarshalBooleanArray(Node booleanArrayElement) {
		List<Boolean> list = new ArrayList<>();

		// Unmarshal each boolean
		for (Element element = XMLHelperTools.getElement(booleanArrayElement.getFirstChild()); element != null; element = XMLHelperTools
				.nextElement(element)) {
			list.add(unmarshalBoolean(element));
		}

		// Convert to boolean array
		boolean[] array = new boolean[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}
		return array;
	}

	/**
	 * Unmarshals a double.
	 * 
	 * <pre>
	 * double: Element
	 * (
	 *  	Text
	 * )
	 * </pre>
	 * 
	 * @param doubleElement the double element to unmarshal.
	 * @return duble the unmarshalled double.
	 */

	public static double unmarshalDouble(Node doubleElement) {
		return Double.parseDouble(doubleElement.getTextContent());
	}

	/**
	 * Unmarshals a integer.
	 * 
	 * <pre>
	 * integer : Element
	 * (
	 *  	Text
	 * )
	 * </pre>
	 * 
	 * @param intElement the integer element to unmarshal.
	 * @return intVal the unmarshalled integer.
	 */

	public static int unmarshalInteger(Node intElement) {
		// Text that is not a valid int, such as surrounding whitespace, makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(intElement.getTextContent());
	}

	/**
	 * Unmarshals a long.
	 * 
	 * <pre>
	 * long : Element
	 * (
	 *  	Text
	 * )
	 * </pre>
	 * 
	 * @param longElement the long element to unmarshal.
	 * @return longVal the unmarshalled long.
	 */

	public static long unmarshalLong(Node longElement) {
		return Long.parseLong(longElement.getTextContent());
	}

	/**
	 * Unmarshals a long list.
	 * 
	 * <pre>
	 * list : Element
	 * (
	 *  	long : Element
	 *  	(
	 *  		Text
	 *  	)	
	 * )
	 * </pre>
	 * 
	 * @param listElement the long list element to unmarshal.
	 * @return list the unmarshalled long list.
	 */

	public static List<Long> unmarshalLongList(Node listElement) {
		List<Long> list = new ArrayList<>();

		// Unmarshal each long
		for (Element element = XMLHelperTools.getElement(listElement.getFirstChild()); element != null; element = XMLHelperTools
				.nextElement(element)) {
			list.add(unmarshalLong(element));
		}

		return list;
	}

	/**
	 * Unmarshals a long array.
	 * 
	 * <pre>
	 * array : Element
	 * (
	 *  	long : Element
	 *  	(
	 *  		Text
	 *  	)
	 * )
	 * </pre>
	 * 
	 * @param arrayElement the long array element to unmarshal.
	 * @return array the unmarshalled long array.
	 */

	public static long[] unmarshalLongArray(Node arrayElement) {
		// The same element layout as the long list is reused, then unboxed into a primitive array.
		List<Long> list = unmarshalLongList(arrayElement);

		// Convert to long array
		long[] array = new long[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}

		return array;
	}

	/**
	 * Unmarshals a map of string-key value pairs.
	 * 
	 * <pre>
	 * map : Element
	 * (
	 *     entry : Element
	 *     (
	 *         either 
	 *         (attribute) key
	 *         <b>or</b>
	 *         key : Element
	 *         (
	 *          	Text
	 *         )
	 *         
	 *         value : Element
	 *         ?(
	 *          	Text
	 *         )
	 *     )
	 * )
	 * </pre>
	 * 
	 * @param mapElement the map element to unmarshal.
	 * @return map the unmarshalled map of strings.
	 */
	public static Map<String, String> unmarshalStringMap(Node mapElement) {
		return unmarshalStringMap(new HashMap<String, String>(), mapElement);
	}

	/**
	 * Unmarshals a map of string-key value pairs.
	 * 
	 * <pre>
	 * map : Element
	 * (
	 *     entry : Element
	 *     (
	 *         either 
	 *         (attribute) key
	 *         <b>or</b>
	 *         key : Element
	 *         (
	 *          	Text
	 *         )
	 *         
	 *         value : Element
	 *         ?(
	 *          	Text
	 *         )
	 *     )
	 * )
	 * </pre>
	 * 
	 * @param <T> the type of the map to fill.
	 * @param map the map to put the unmarshalled entries into.
	 * @param mapElement the map element to unmarshal.
	 * @return map the unmarshalled (string) parameters map.
	 */
	public static <T extends Map<String, String>> T unmarshalStringMap(T map, Node mapElement) {
		String key;
		String value;
		Element entry = XMLHelperTools.getElement(mapElement.getFirstChild());
		while (entry != null) {
			// Check for either key attribute, or the key element
			if (entry.hasAttribute("key")) {
				key = entry.getAttribute("key");
				// Value optional
				if (entry.getFirstChild() instanceof Text) {
					// Get the value from the text element
					value = entry.getTextContent();
				} else {
					// Value is null
					value = null;
				}
			} else {
				// Either no key and value are given, or key and value
				// elements.

				// Check for the key element
				Element keyElem = XMLHelperTools.getElement(entry.getFirstChild());
				// The key element must come first. If it is missing, the first element is checked
				// as the value instead, so an entry with only a value maps the null key.
				if ((null != keyElem) && XMLHelperTools.hasTagName(keyElem, "key")) {
					key = keyElem.getTextContent();
					keyElem = XMLHelperTools.nextElement(keyElem);
				} else {
					key = null;
				}
				// Check for the value element
				if ((null != keyElem) && XMLHelperTools.hasTagName(keyElem, "value")) {
					value = keyElem.getTextContent();
				} else {
					// No value is given
					value = null;
				}
			}

			// Insert into map
			map.put(key, value);
			
			entry = XMLHelperTools.nextElement(entry);
		}

		return map;
	}

	/**
	 * Unmarshals a set of strings.
	 * 
	 * <pre>
	 * map : Element
	 * (
	 *     entry : Element
	 *     (
	 *         Text
	 *      )
	 * )
	 * </pre>
	 * 
	 * @param setElement the set element to unmarshal.
	 * @return set the unmarshalled set of strings.
	 */
	public static Set<String> unmarshalStringSet(Node setElement) {
		// Duplicate texts collapse and document order is lost.
		Set<String> set = new HashSet<>();
		// Unmarshal each string
		for (Element entry = XMLHelperTools.getElement(setElement.getFirstChild()); entry != null; entry = XMLHelperTools.nextElement(entry)) {
			// Insert into set
			set.add(entry.getTextContent());
		}
		return set;
	}

	/**
	 * Unmarshals an array of Strings.
	 * 
	 * <pre>
	 * array : Element
	 * (
	 *     entry : Element
	 *     (
	 *         Text
	 *      )
	 * )
	 * </pre>
	 * 
	 * @param arrayElement the array element to unmarshal.
	 * @return array the unmarshalled array of Strings.
	 */

	public static String[] unmarshalStringArray(Node arrayElement) {
		List<String> list = new ArrayList<>();

		// Unmarshal each String
		for (Element entry = XMLHelperTools.getElement(arrayElement.getFirstChild()); entry != null; entry = XMLHelperTools.nextElement(entry)) {
			// Insert into list
			list.add(entry.getTextContent());
		}

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Unmarshals an array of URIs.
	 * 
	 * <pre>
	 * array : Element
	 * (
	 *  	uri : Element
	 *  	(
	 *  		Text
	 *  	)
	 * )
	 * </pre>
	 * 
	 * @param arrayElement the URI array element to unmarshal.
	 * @return array the unmarshalled URI array.
	 */

	public static URI[] unmarshalURIArray(Node arrayElement) {
		List<URI> list = new ArrayList<>();

		// Unmarshal each URI
		for (Element element = XMLHelperTools.getElement(arrayElement.getFirstChild()); element != null; element = XMLHelperTools
				.nextElement(element)) {
			list.add(unmarshalURI(element));
		}

		return list.toArray(new URI[list.size()]);
	}

	/**
	 * Unmarshals an URI.
	 * 
	 * <pre>
	 * uri : Element
	 * (
	 *     Text
	 * )
	 * </pre>
	 * 
	 * @param uriElement the URI element to unmarshal.
	 * @return uri the unmarshalled URI.
	 */

	public static URI unmarshalURI(Node uriElement) {
		// Text that is not a valid URI makes URI.create throw IllegalArgumentException.
		return URI.create(uriElement.getTextContent());
	}

	/**
	 * Unmarshals an array of locales.
	 * 
	 * <pre>
	 * array : Element
	 * (
	 * 		locale : Element
	 * )
	 * </pre>
	 * 
	 * @param arrayElement the locale array element to unmarshal.
	 * @return the unmarshalled locales.
	 */
	public static Locale[] unmarshalLocaleArray(Node arrayElement) {
		List<Locale> list = new ArrayList<>();
		// Unmarshal each locale
		for (Element element = XMLHelperTools.getElement(arrayElement.getFirstChild()); element != null; element = XMLHelperTools
				.nextElement(element)) {
			list.add(unmarshalLocale(element));
		}
		return list.toArray(new Locale[list.size()]);
	}

	/**
	 * Unmarshal the Locale.
	 * 
	 * <pre>
	 * locale : Element
	 * (
	 * 		language : Element
	 * 		country : Element ?
	 * 		variant : Element ?
	 * )
	 * </pre>
	 * 
	 * @param localeElement the locale element to unmarshal.
	 * @return locale the unmarshalled locale.
	 */
	public static Locale unmarshalLocale(Node localeElement) {
		// The first child element is always read as the language, whatever its tag. A locale
		// element without child elements throws a NullPointerException here.
		Element child = XMLHelperTools.getElement(localeElement.getFirstChild());
		String language = child.getTextContent();
		// Country and variant default to empty strings, the values Locale uses for absent parts.
		String country = "";
		String variant = "";
		child = XMLHelperTools.nextElement(child);
		// Later country or variant elements overwrite earlier ones, and unknown tags are ignored.
		while (child != null) {
			if (XMLHelperTools.hasTagName(child, "country")) {
				country = child.getTextContent();
			}
			if (XMLHelperTools.hasTagName(child, "variant")) {
				variant = child.getTextContent();
			}
			child = XMLHelperTools.nextElement(child);
		}
		return new Locale(language, country, variant);
	}

	/**
	 * Unmarshals a byte array from a Base64-String.
	 * 
	 * @param node the element containing the Base64-String.
	 * @return the unmarshalled byte array
	 * @throws IOException if decoding fails.
	 */
	public static byte[] unmarshalByteArray(Node node) throws IOException {
		return Base64.decode(node.getTextContent());
	}

	/**
	 * Unmarshals a date.
	 * 
	 * @param node the element containing the date.
	 * @return the unmarshalled date.
	 */
	public static Date unmarshalDate(Node node) {
		return ConfigurationTools.parseDate(node.getTextContent());
	}

}
