package de.bellero.adept2.model.common.paramref;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tools for the parameter references within strings. A reference is written as
 * <code>%t:name%</code>, where the letter <code>t</code> gives the data type: <code>i</code>
 * INTEGER, <code>f</code> FLOAT, <code>s</code> STRING, <code>b</code> BOOLEAN, <code>d</code>
 * DATE, <code>u</code> URI and <code>x</code> USERDEFINED; a reference to a user-defined value
 * names the user-defined type in brackets: <code>%x(udtName):name%</code>. The name may contain
 * any character except '%', e.g. <code>%i:orgPositionID%</code> or
 * <code>%s:delegation.agentUserName%</code>. Text that does not match this form is no reference
 * and stays as it is.
 */
public final class ParameterRefTools {

	/** The letters of the data types, in the order of {@link #TYPES}. */
	private static final String TYPE_LETTERS = "ifsbdux";

	/** The data types of the letters. */
	private static final AdeptDataType[] TYPES = { AdeptDataType.INTEGER, AdeptDataType.FLOAT, AdeptDataType.STRING,
			AdeptDataType.BOOLEAN, AdeptDataType.DATE, AdeptDataType.URI, AdeptDataType.USERDEFINED };

	/** Matches a reference; groups: type letter, user-defined type, name. */
	private static final Pattern REF_PATTERN = Pattern.compile("%([" + TYPE_LETTERS + "])(?:\\(([^)%]*)\\))?:([^%]+)%");

	private ParameterRefTools() {
	}

	/**
	 * @param ref the reference
	 * @return the reference as written within a string
	 */
	public static String toMarkup(ParameterRef ref) {
		StringBuilder sb = new StringBuilder().append('%');
		// The letter is found by index, so TYPE_LETTERS and TYPES must keep the same length and
		// order.
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == ref.getDataType()) {
				sb.append(TYPE_LETTERS.charAt(i));
			}
		}
		if (null != ref.getUdtName()) {
			// A ref named ctx of type USERDEFINED with udt DataContainer gives
			// "%x(DataContainer):ctx%".
			sb.append('(').append(ref.getUdtName()).append(')');
		}
		return sb.append(':').append(ref.getName()).append('%').toString();
	}

	/**
	 * Creates a replacer for the references within a string.
	 *
	 * @param string the string, may be <code>null</code>
	 * @param parameterNames the names of the parameters whose references are to be found,
	 *            <code>null</code> for all
	 * @return the replacer
	 */
	public static ParameterRefReplacer getReplacer(String string, Collection<String> parameterNames) {
		// A null string is searched as an empty one: findNext returns false and the processed
		// string is empty.
		return new Replacer(null == string ? "" : string, parameterNames);
	}

	/**
	 * Parses the reference matched by the matcher.
	 *
	 * @return the reference
	 */
	private static ParameterRef parse(Matcher m) {
		// Group 1 is always one of TYPE_LETTERS, so the index is never -1. Group 2 is null without
		// brackets, and for types other than x ParameterRef drops it. "%i(a):n%" therefore becomes
		// a ref whose markup is "%i:n%".
		AdeptDataType type = TYPES[TYPE_LETTERS.indexOf(m.group(1).charAt(0))];
		return new ParameterRef(m.group(3), type, m.group(2));
	}

	/**
	 * Finds the references one after another; the replacements are collected in a buffer.
	 */
	private static class Replacer implements ParameterRefReplacer {

		private final String string;

		private final Collection<String> names;

		private final Matcher matcher;

		/** the processed part of the string including the replacements */
		private final StringBuilder processed = new StringBuilder();

		/** the position in the string up to which it is in {@link #processed} */
		private int copiedUpTo = 0;

		/** the reference found last, <code>null</code> if none */
		private ParameterRef current;

		/** whether {@link #current} has been replaced */
		private boolean replaced;

		private int currentStart;

		private int currentEnd;

		Replacer(String string, Collection<String> names) {
			this.string = string;
			this.names = names;
			this.matcher = REF_PATTERN.matcher(string);
		}

		@Override
		public boolean findNext() {
			// current is cleared first, so after the last reference getParameterRef and
			// replaceWith throw.
			current = null;
			while (matcher.find()) {
				ParameterRef ref = parse(matcher);
				// References to parameters outside names are skipped and stay unchanged in the
				// processed string.
				if (null != ref && (null == names || names.contains(ref.getName()))) {
					current = ref;
					replaced = false;
					currentStart = matcher.start();
					currentEnd = matcher.end();
					return true;
				}
			}
			return false;
		}

		@Override
		public ParameterRef getParameterRef() {
			if (null == current) {
				throw new IllegalStateException("No parameter reference has been found.");
			}
			return current;
		}

		@Override
		public void replaceWith(String replacement) {
			if (null == current || replaced) {
				throw new IllegalStateException("No parameter reference to be replaced has been found.");
			}
			// The text from the end of the previous replacement up to this reference is copied,
			// then the replacement. Matches only move forward, so copiedUpTo never exceeds
			// currentStart.
			processed.append(string, copiedUpTo, currentStart).append(replacement);
			copiedUpTo = currentEnd;
			replaced = true;
		}

		@Override
		public String getProcessedString() {
			// The buffer is copied, so this may be called at any point without changing what later
			// replacements append.
			return new StringBuilder(processed).append(string, copiedUpTo, string.length()).toString();
		}
	}
}
