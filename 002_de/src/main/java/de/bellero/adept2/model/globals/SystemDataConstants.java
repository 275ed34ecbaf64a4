package de.bellero.adept2.model.globals;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.types.Pair;

/**
 * Constants and helpers for the names of the user-defined types of lists.
 * <p>
 * A list held as a serialised Java list has the UDT name <code>java.util.List&lt;TYPE&gt;</code>,
 * a list held as a list UDT has the UDT name <code>List&lt;TYPE&gt;</code>; TYPE is the name of
 * the simple data type of the entries or the UDT name of the entries.
 */
public final class SystemDataConstants {

	/** The prefix of the UDT names of serialised Java lists. */
	private static final String	UDT_NAME_PREFIX_LIST		= "java.util.List";

	/** The prefix of the UDT names of list UDTs. */
	private static final String	UDT_NAME_PREFIX_LIST_UDT	= "List";

	private SystemDataConstants() {
		// constants only
	}

	/**
	 * Returns the UDT name of a serialised Java list with entries of the given simple type, e.g.
	 * <code>java.util.List&lt;URI&gt;</code>.
	 * @param type the data type of the entries
	 * @return the UDT name
	 */
	public static String getUdtNameListOfSimpleType(AdeptDataType type) {
		// Uses name(), not getCode(), so renaming an AdeptDataType constant changes the names
		// built here and parsed by getInnerType.
		return UDT_NAME_PREFIX_LIST + "<" + type.name() + ">";
	}

	/**
	 * Returns the UDT name of a list UDT with entries of the given simple type, e.g.
	 * <code>List&lt;STRING&gt;</code>.
	 * @param type the data type of the entries
	 * @return the UDT name
	 */
	public static String getUdtNameListUdtOfSimpleType(AdeptDataType type) {
		return UDT_NAME_PREFIX_LIST_UDT + "<" + type.name() + ">";
	}

	/**
	 * Returns the UDT name of a list UDT with entries of the given user-defined type, e.g.
	 * <code>List&lt;subtable&gt;</code>.
	 * @param udtName the UDT name of the entries
	 * @return the UDT name
	 */
	public static String getUdtNameListUdtOfUdt(String udtName) {
		return UDT_NAME_PREFIX_LIST_UDT + "<" + udtName + ">";
	}

	/**
	 * Returns the type of the entries of a list from the UDT name of the list. For entries of a
	 * simple type (or of any user-defined type, <code>USERDEFINED</code>) the pair holds that
	 * type and <code>null</code>; for entries of a named user-defined type it holds
	 * {@link AdeptDataType#USERDEFINED} and their UDT name. A list name without an
	 * entry type (e.g. <code>java.util.List</code>) gives a pair of two <code>null</code>s.
	 * @param udtName the UDT name of a list
	 * @return the type of the entries or <code>null</code> if the name is not the name of a list
	 */
	public static Pair<AdeptDataType, String> getInnerType(String udtName) {
		if (udtName == null) {
			return null;
		}
		String rest;
		// The two prefixes cannot both match, so the order of the checks does not matter. A name
		// such as ListFoo leaves "Foo" and yields null below.
		if (udtName.startsWith(UDT_NAME_PREFIX_LIST)) {
			rest = udtName.substring(UDT_NAME_PREFIX_LIST.length());
		} else if (udtName.startsWith(UDT_NAME_PREFIX_LIST_UDT)) {
			rest = udtName.substring(UDT_NAME_PREFIX_LIST_UDT.length());
		} else {
			return null;
		}
		// Whitespace is accepted between the prefix and the brackets, so "List <STRING>" parses
		// like "List<STRING>".
		rest = rest.trim();
		if (rest.isEmpty()) {
			return new Pair<>(null, null);
		}
		if (!rest.startsWith("<") || !rest.endsWith(">")) {
			return null;
		}
		// Only the outer brackets are stripped: List<List<STRING>> gives USERDEFINED with the UDT
		// name "List<STRING>".
		String inner = rest.substring(1, rest.length() - 1).trim();
		if (inner.isEmpty()) {
			return new Pair<>(null, null);
		}
		// This is an exact, case-sensitive match on constant names, so "string" is treated as a
		// UDT name. "USERDEFINED" matches here and gives no UDT name.
		for (AdeptDataType type : AdeptDataType.values()) {
			if (type.name().equals(inner)) {
				return new Pair<>(type, null);
			}
		}
		return new Pair<>(AdeptDataType.USERDEFINED, inner);
	}
}
