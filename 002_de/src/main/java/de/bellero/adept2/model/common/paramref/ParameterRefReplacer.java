package de.bellero.adept2.model.common.paramref;

/**
 * Finds the parameter references within a string one after the other and allows replacing each
 * of them. Typical use:
 *
 * <pre>
 * ParameterRefReplacer replacer = ParameterRefTools.getReplacer(string, null);
 * while (replacer.findNext()) {
 * 	replacer.replaceWith(valueOf(replacer.getParameterRef()));
 * }
 * String result = replacer.getProcessedString();
 * </pre>
 */
public interface ParameterRefReplacer {

	/**
	 * Finds the next parameter reference.
	 *
	 * @return whether there is a next reference
	 */
	boolean findNext();

	/**
	 * @return the reference found last
	 * @throws IllegalStateException if no reference has been found
	 */
	ParameterRef getParameterRef();

	/**
	 * Replaces the reference found last.
	 *
	 * @param replacement the replacement
	 * @throws IllegalStateException if no reference has been found or it has been replaced
	 *             already
	 */
	void replaceWith(String replacement);

	/**
	 * @return the string with the replacements made so far; the rest of the string is unchanged
	 */
	String getProcessedString();
}
