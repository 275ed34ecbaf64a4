package de.bellero.adept2.core.orgmodelmanager.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects where the parts of an org policy were found in its text. The parts are keyed by the
 * nodes of the syntax tree themselves (the expressions, function instances) or by a node's string
 * form with a suffix naming a part of it:
 * <ul>
 * <li><code>atomicExpression + ".startEntityType"</code>: the start type of an atomic
 * expression,</li>
 * <li><code>atomicSelection + ".entityType"</code>, <code>".attributeName"</code>,
 * <code>".value"</code>: the parts of an atomic selection.</li>
 * </ul>
 */
public class TokenInfoContainer {

	/**
	 * Keys are matched by equals and hashCode, so a later put with an equal key replaces the
	 * earlier position; the parser relies on this to widen a range as a chain grows.
	 */
	private final Map<Object, TokenInfo> infos = new HashMap<>();

	/**
	 * @param key a node of the syntax tree or a string key
	 * @return where the part was found, <code>null</code> if unknown
	 */
	public TokenInfo get(Object key) {
		return infos.get(key);
	}

	/**
	 * @param key a node of the syntax tree or a string key
	 * @param info where the part was found
	 */
	public void put(Object key, TokenInfo info) {
		infos.put(key, info);
	}
}
