package de.bellero.adept2.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * String utility class containing static helper methods for String operations. Most of them are null-safe.
 */
public final class StringTools {

	/** Comparator for strings. {@code null} comes first. */
	public static class NullableStringComparator implements Comparator<String>, Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Order is null before any string, two nulls equal, otherwise the case-sensitive natural
		 * String order.
		 */
		@Override
		public int compare(String o1, String o2) {
			if (null == o1) {
				return o2 == null ? 0 : -1;
			} else if (null == o2) {
				return 1;
			}
			return o1.compareTo(o2);
		}
	}

	/**
	 * Comparator that compares object string representations.
	 */
	public static class GenericStringComparator<T> implements Comparator<T> {

		/**
		 * Applied to each non-null object on every comparison. It may return null, and that result
		 * then sorts first.
		 */
		protected final Function<T, String> toString;

		/**
		 * @param toString
		 *            the function for string conversion
		 */
		public GenericStringComparator(Function<T, String> toString) {
			this.toString = toString;
		}

		@Override
		public int compare(T o1, T o2) {
			// Null objects sort before all others, and toString is never applied to them.
			if (null == o1) {
				return o2 == null ? 0 : -1;
			}
			if (null == o2) {
				return 1;
			}
			final String s1 = toString.apply(o1);
			final String s2 = toString.apply(o2);

			// A null conversion result sorts before any non-null string.
			if (null == s1) {
				return s2 == null ? 0 : -1;
			}
			if (null == s2) {
				return 1;
			}
			return s1.compareTo(s2);
		}
	}

	/**
	 * Checks a string for null and returns the empty string if it is null.
	 *
	 * @param str
	 *            The String to convert.
	 * @return The empty string if {@code str} was null; in all other cases {@code str}.
	 */
	public static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

	/**
	 * Converts the empty string into null.
	 *
	 * @param str
	 *            The String to convert.
	 * @return null if {@code str} was the empty string; in all other cases {@code str}.
	 */
	public static String emptyToNull(String str) {
		// null stays null. Only the exact empty string maps to null; blank strings such as " " are
		// kept.
		return "".equals(str) ? null : str;
	}

	/**
	 * Converts the passed string into null, if it is empty, when {@code String::trim()} is applied.
	 *
	 * @param str
	 *            The string to convert.
	 * @return {@code null} if {@code (str == null || str.trim().length() == 0)}; otherwise the trimmed string
	 *         {@code str}.
	 */
	public static String trimToNull(String str) {
		String ret = null;

		if (str != null) {
			// String.trim removes every char up to U+0020. That set differs from the
			// Character.isWhitespace rule used by trim(String).
			ret = str.trim();

			if (ret.length() <= 0)
				ret = null;
		}

		return ret;
	} // trimToNull(String)

	/**
	 * Tests if two strings are equal. The test handles {@code null}. The second argument is an Object to enable
	 * null-safe string comparison with arrays of strings.
	 *
	 * @param str1
	 *            The first string to test.
	 * @param str2
	 *            The second string to test.
	 * @return {@code true}, if the strings are equal; otherwise {@code false}.
	 */
	public static boolean equal(String str1, Object str2) {
		// == covers both null and the same instance. String.equals returns false for any
		// non-String str2, for example a String[].
		return str1 == str2 || (str1 != null && str1.equals(str2));
	}

	/**
	 * Joins a series of tokens into a string. For this, {@link Object#toString()} will be called to obtain the string
	 * representations.
	 *
	 * @param glue
	 *            The string to insert between each token.
	 * @param tokens
	 *            The tokens to join. If these are Strings, 'null' token strings will not be converted into an empty
	 *            string automatically.
	 * @return The joined string.
	 *
	 */
	public static String join(String glue, Object... tokens) {
		// glue is not checked in this overload. A null glue or null token is appended as the text
		// "null". Empty tokens give "".
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object token : tokens) {
			if (!first) {
				sb.append(glue);
			} else {
				first = false;
			}
			sb.append(token);
		}
		return sb.toString();
	}

	/**
	 * A specialized variant of {@link #join(String, Object...)} for Strings.
	 *
	 * @param glue
	 *            The string to insert between each token.
	 * @param tokens
	 *            The tokens to join. If these are Strings, 'null' token strings will not be converted into an empty
	 *            string automatically.
	 * @return The joined string.
	 */
	public static String join(String glue, String... tokens) {
		// The cast makes this call the Object... overload, with the array as the token list.
		// Without it the call would resolve to this method again.
		return join(glue, (Object[]) tokens);
	}

	/**
	 * Overloaded version of
	 * {@link #join(java.lang.String, java.lang.String[]) StringTools.join(String, String...)} taking a
	 * {@link Collection} of tokens instead of an array.
	 *
	 * @param glue
	 *            The string to insert between each token.
	 * @param tokens
	 *            The tokens to join. If these are Strings, 'null' token strings will not be converted into an empty
	 *            string automatically.
	 * @return The joined string.
	 */
	public static String join(String glue, Collection<?> tokens) {
		ArgChecks.notNull(glue, "glue");

		StringBuilder sb = new StringBuilder();
		boolean first = true;

		// Tokens are joined in the collection's iteration order.
		for (Object t : tokens) {

			if (!first)
				sb.append(glue);
			else
				first = false;

			sb.append(t);
		} // for( Object t : tokens )

		return sb.toString();
	} // join( String, Collection)

	/**
	 * Overloaded version of
	 * {@link #join(java.lang.String, java.lang.String[]) StringTools.join(String, String...)} taking a
	 * {@link Iterator} of strings instead of an array.
	 *
	 * @param glue
	 *            The string to insert between each token.
	 * @param tokens
	 *            The tokens to join. If these are Strings, 'null' token strings will not be converted into an empty
	 *            string automatically.
	 * @return The joined string.
	 */
	public static String join(String glue, Iterator<String> tokens) {
		ArgChecks.notNull(glue, "glue");

		StringBuilder sb = new StringBuilder();
		boolean first = true;

		// Consumes the iterator, which is exhausted afterwards.
		while (tokens.hasNext()) {

			if (!first)
				sb.append(glue);
			else
				first = false;

			sb.append(tokens.next());
		} // while tokens

		return sb.toString();
	}

	/**
	 * Builds from the given arrays strings which are the component-wise concatenation of the string elements in each
	 * array. For example, a call of <code>{@link #join(java.lang.String, java.lang.String[]...) join(":",
	 * array( "a", "b", "c"), array("1","2","3") )=={"a:1", "b:2", "c:3"}</code>. All array given in {@code tokens}
	 * <b>must</b> have the same length!.
	 *
	 * @param glue
	 *            String to be used to glue each array element.
	 * @param tokens
	 *            A set of string arrays which will be glued component-wise.
	 * @return The resulting glued strings, as described above.
	 * @see #join(java.lang.String, java.lang.String[])
	 */
	public static String[] join(String glue, String[]... tokens) {
		ArgChecks.notNull(glue, "glue");
		ArgChecks.noNulls(tokens, "tokens");

		// tokens[0] sets the reference length. Every other array must match, or
		// IllegalArgumentException is thrown before any result is built.
		int tokenArrayLength = tokens[0].length;
		for (int i = 1; i < tokens.length; i++) {
			if (tokens[i].length != tokenArrayLength) {
				String msg = "all arrays in 'tokens' must have the same length!";
				throw new IllegalArgumentException(msg);
			}
		} // for( i )

		String[] result = new String[tokens[0].length];
		// temp is reused for every row. This works because join copies its contents into a new
		// string each time.
		String[] temp = new String[tokens.length];
		for (int y = 0; y < result.length; y++) {

			for (int x = 0; x < tokens.length; x++) {
				temp[x] = tokens[x][y];
			} // for x

			result[y] = join(glue, temp);
		} // for y

		return result;
	} // join ( String, String[][] )

	/**
	 * Inserts a prefix at the beginning of every given string. For example, a call of
	 * <code>{@link #prefix(java.lang.String, java.lang.String[]) StringTools.prefix(":", "a", "b", "c")=={":a", ":b", ":c"}</code>
	 *
	 * @param prefix
	 *            String to be inserted at the beginning of each element.
	 * @param elements
	 *            The strings to prefix.
	 * @return The prefixed strings.
	 */
	public static String[] prefix(String prefix, String... elements) {
		String[] res = new String[elements.length];
		for (int i = 0; i < elements.length; i++) {
			// Concatenation turns a null element or prefix into the text "null". For example,
			// prefix(":", (String) null) gives ":null".
			res[i] = prefix + elements[i];
		}
		return res;
	}

	/**
	 * Inserts a prefix at the beginning of every given string. For example, a call of
	 * <code>{@link #prefix(java.lang.String, java.util.List) StringTools.prefix(":", list("a", "b", "c"))=={":a", ":b", ":c"}</code>
	 *
	 * @param prefix
	 *            String to be inserted at the beginning of each element.
	 * @param elements
	 *            The strings to prefix.
	 * @return A new list with the prefixed strings.
	 */
	public static List<String> prefix(String prefix, List<String> elements) {
		// Always a new list, in the iteration order of elements. The input list is not changed.
		List<String> res = new ArrayList<>();
		for (String s : elements) {
			res.add(prefix + s);
		}
		return res;
	}

	/**
	 * Appends a suffix at the end of every given string. For example, a call of
	 * <code>{@link #suffix(java.lang.String, java.lang.String[]) StringTools.suffix(":", "a", "b", "c")=={"a:", "b:", "c:"}</code>
	 *
	 * @param suffix
	 *            String to be appended at the end of each element.
	 * @param elements
	 *            The strings to suffix.
	 * @return The suffixed strings.
	 */
	public static String[] suffix(String suffix, String... elements) {
		String[] res = new String[elements.length];
		for (int i = 0; i < elements.length; i++) {
			res[i] = elements[i] + suffix;
		}
		return res;
	}

	/**
	 * Appends a suffix at the end of every given string. For example, a call of <code>
	 * {@link #suffix(java.lang.String, java.util.List) StringTools.suffix(":", list("a", "b", "c"))=={"a:", "b:", "c:"}</code>
	 *
	 * @param suffix
	 *            String to be appended at the end of each element.
	 * @param elements
	 *            The strings to suffix.
	 * @return A new list with the suffixed strings.
	 */
	public static List<String> suffix(String suffix, List<String> elements) {
		List<String> res = new ArrayList<>();
		for (String s : elements) {
			res.add(s + suffix);
		}
		return res;
	}

	/**
	 * Surrounds every given string with the given begin and end strings. For example, a call of <code>
	 * {@link #surround(java.lang.String, java.lang.String, java.lang.String[]) StringTools.surround(":", "/", "a", "b", "c")=={":a/", ":b/", ":c/"}</code>
	 *
	 * @param begin
	 *            String to be used to surround each element on the left
	 * @param end
	 *            String to be used to surround each element on the right
	 * @param elements
	 *            The strings to surround.
	 * @return The surrounded strings.
	 */
	public static String[] surround(String begin, String end, String... elements) {
		String[] res = new String[elements.length];
		for (int i = 0; i < elements.length; i++) {
			res[i] = begin + elements[i] + end;
		}
		return res;
	}

	/**
	 * Surrounds every given string with the given begin and end strings. For example, a call of <code>
	 * {@link #surround(java.lang.String, java.lang.String, java.util.List) StringTools.surround(":", "/", list("a", "b", "c"))=={":a/", ":b/", ":c/"}</code>
	 *
	 * @param begin
	 *            String to be used to surround each element on the left
	 * @param end
	 *            String to be used to surround each element on the right
	 * @param elements
	 *            The strings to surround.
	 * @return A new list with the surrounded strings.
	 */
	public static List<String> surround(String begin, String end, List<String> elements) {
		List<String> res = new ArrayList<>();
		for (String s : elements) {
			res.add(begin + s + end);
		}
		return res;
	}

	/**
	 * Returns a string that consists of a given string that is repeated a given number of times.
	 *
	 * @param string
	 *            The string that should be repeated.
	 * @param times
	 *            The number of times the string should be repeated. Note that zero times is also allowed and results in
	 *            an empty string.
	 * @throws IllegalArgumentException
	 *             if {@code times < 0}.
	 * @return The string consisting of the give string repeated a given number of times.
	 * @see StringTools#repeat(String, String, int)
	 */
	public static String repeat(String string, int times) {
		ArgChecks.notNull(string, "string");
		ArgChecks.notNegative(times, "times");

		String result;
		// times 0 and 1 skip the builder. For 1 the same string instance is returned.
		switch (times) {
		case 0:
			result = "";
			break;
		case 1:
			result = string;
			break;
		default:
			// Presized to the exact result length. For example, "ab" three times needs 6 chars.
			final int requiredSize = string.length() * times;
			StringBuilder sb = new StringBuilder(requiredSize);
			for (int i = 0; i < times; i++) {
				sb.append(string);
			}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Returns a string that consists of a given string that is repeated a given number of times, where the individual
	 * parts of the string are separated by a given glue string.
	 *
	 *
	 * @param string
	 *            The string that should be repeated.
	 * @param glue
	 *            The glue string used to separate the individual parts.
	 * @param times
	 *            The number of times the string should be repeated. Note that zero times is also allowed and results in
	 *            an empty string.
	 * @throws IllegalArgumentException
	 *             if {@code times < 0}.
	 * @return The string consisting of the given string repeated a given number of times.
	 * @see StringTools#repeat(String, int)
	 */
	public static String repeat(String string, String glue, int times) {
		ArgChecks.notNull(string, "string");
		ArgChecks.notNull(glue, "glue");
		ArgChecks.notNegative(times, "times");

		String result;
		switch (times) {
		case 0:
			result = "";
			break;
		case 1:
			result = string;
			break;
		default:
			// Exact size is n copies plus n-1 glues. For example, "ab" with glue "," three times
			// gives 6 + 2 = 8 chars, "ab,ab,ab".
			final int requiredSize = string.length() * times + glue.length() * (times - 1);
			StringBuilder sb = new StringBuilder(requiredSize);
			boolean first = true;
			for (int i = 0; i < times; i++) {
				if (first) {
					first = false;
				} else {
					sb.append(glue);
				}
				sb.append(string);
			}
			result = sb.toString();
		}

		return result;
	}

	/**
	 * Appends a white space character both at the beginning and the end of a given string until the string is filled
	 * up to a length specified by a parameter. If the string is <code>null</code>, then null will be returned and the
	 * padding will not be applied.
	 * <p>
	 * In case the string is already of length greater or equal to the one specified, the string will remain unchanged.
	 *
	 * @param string
	 *            The string to apply padding to.
	 * @param length
	 *            The length that the resulting string should have. If the length is smaller than the length of the
	 *            string, the string length stays unchanged.
	 * @return The string padded from both sides such that it has a length specified by the given parameter.
	 * @see StringTools#lpad(String, int)
	 * @see StringTools#rpad(String, int)
	 * @see StringTools#pad(String, int, String)
	 */
	public static String pad(String string, int length) {
		return StringTools.pad(string, length, " ");
	}

	/**
	 * Prepends a white space characters at the beginning of a given string until the string is filled up to a length
	 * specified by a parameter. If the string is <code>null</code>, then null will be returned and the padding will not
	 * be applied.
	 * <p>
	 * In case the string is already of length greater or equal to the one specified, the string will remain unchanged.
	 *
	 * @param string
	 *            The string to apply padding to.
	 * @param length
	 *            The length that the resulting string should have. If the length is smaller than the length of the
	 *            string, the string length stays unchanged.
	 * @return The string padded from the left side such that it has a length specified by the given parameter.
	 * @see StringTools#pad(String, int)
	 * @see StringTools#rpad(String, int)
	 * @see StringTools#lpad(String, int, String)
	 */
	public static String lpad(String string, int length) {
		return StringTools.lpad(string, length, " ");
	}

	/**
	 * Appends a white space characters at the end of a given string until the string is filled up to a length
	 * specified by a parameter. If the string is <code>null</code>, then null will be returned and the padding will not
	 * be applied.
	 * <p>
	 * In case the string is already of length greater or equal to the one specified, the string will remain unchanged.
	 *
	 * @param string
	 *            The string to apply padding to.
	 * @param length
	 *            The length that the resulting string should have. If the length is smaller than the length of the
	 *            string, the string length stays unchanged.
	 * @return The string padded from the right side such that it has a length specified by the given parameter.
	 * @see StringTools#lpad(String, int)
	 * @see StringTools#pad(String, int)
	 * @see StringTools#rpad(String, int, String)
	 */
	public static String rpad(String string, int length) {
		return StringTools.rpad(string, length, " ");
	}

	/**
	 * Appends a given padding string both at the beginning and the end of a given string until the string is filled up
	 * to a length specified by a parameter. If the string is <code>null</code>, then null will be returned and the
	 * padding will not be applied.
	 * <p>
	 * In case the string is already of length greater or equal to the one specified, the string will remain unchanged.
	 *
	 * @param string
	 *            The string to apply padding to.
	 * @param length
	 *            The length that the resulting string should have. If the length is smaller than the length of the
	 *            string, the string length stays unchanged.
	 * @param padString
	 *            The padding string that should be repeated until the string length is filled up.
	 * @return The string padded from both sides such that it has a length specified by the given parameter.
	 * @see StringTools#lpad(String, int, String)
	 * @see StringTools#rpad(String, int, String)
	 */
	public static String pad(String string, int length, String padString) {
		ArgChecks.notNull(padString, "padString");

		String ret = string;

		if (ret != null) {
			// A zero or negative padLength returns the input unchanged, so a negative length is
			// accepted.
			final int padLength = length - string.length();

			if (padLength > 0) {
				// An odd surplus goes to the right. Example: "ab" to length 7 with "-*" gives
				// padLength 5, left 2 "-*", right 3 "-*-", result "-*ab-*-".
				final int lpadLength = padLength / 2;
				final int rpadLength = padLength - lpadLength;

				StringBuilder sb = new StringBuilder(length);

				for (int i = 0; i < lpadLength; i++) {
					// Each side cycles padString from its first char. padString must not be empty
					// when padding occurs, since i % 0 throws ArithmeticException.
					sb.append(padString.charAt(i % padString.length()));
				}

				sb.append(string);

				for (int i = 0; i < rpadLength; i++) {
					sb.append(padString.charAt(i % padString.length()));
				}

				ret = sb.toString();
			}
		}
		return ret;
	}

	/**
	 * Prepends a given padding string to the beginning of a given string until the string is filled up to a length
	 * specified by a parameter. If the string is <code>null</code>, then null will be returned and the padding will not
	 * be applied.
	 * <p>
	 * In case the string is already of length greater or equal to the one specified, the string will remain unchanged.
	 *
	 * @param string
	 *            The string to apply padding to.
	 * @param length
	 *            The length that the resulting string should have. If the length is smaller than the length of the
	 *            string, the string length stays unchanged.
	 * @param padString
	 *            The padding string that should be repeated until the string length is filled up.
	 * @return The string padded from the left side such that it has a length specified by the given parameter.
	 * @see StringTools#rpad(String, int, String)
	 * @see StringTools#pad(String, int, String)
	 */
	public static String lpad(String string, int length, String padString) {
		ArgChecks.notNull(padString, "padString");

		String ret = string;

		if (ret != null) {
			final int padLength = length - string.length();

			if (padLength > 0) {
				StringBuilder sb = new StringBuilder(length);

				for (int i = 0; i < padLength; i++) {
					// padString is cycled and cut at the exact length. Examples: lpad("7", 3, "0")
					// gives "007", and lpad("x", 4, "ab") gives "abax".
					sb.append(padString.charAt(i % padString.length()));
				}

				sb.append(string);
				ret = sb.toString();
			}
		}
		return ret;
	}

	/**
	 * Appends a given padding string to the end of a given string until the string is filled up to a length specified
	 * by a parameter. If the string is <code>null</code>, then null will be returned and the padding will not be
	 * applied.
	 * <p>
	 * In case the string is already of length greater or equal to the one specified, the string will remain unchanged.
	 *
	 * @param string
	 *            The string to apply padding to.
	 * @param length
	 *            The length that the resulting string should have. If the length is smaller than the length of the
	 *            string, the string length stays unchanged.
	 * @param padString
	 *            The padding string that should be repeated until the string length is filled up.
	 * @return The string padded from the right side such that it has a length specified by the given parameter.
	 * @see StringTools#lpad(String, int, String)
	 * @see StringTools#pad(String, int, String)
	 */
	public static String rpad(String string, int length, String padString) {
		ArgChecks.notNull(padString, "padString");

		String ret = string;

		if (ret != null) {
			final int padLength = length - string.length();

			if (padLength > 0) {
				StringBuilder sb = new StringBuilder(length);
				sb.append(string);

				for (int i = 0; i < padLength; i++) {
					// Same cycling as lpad, so rpad("x", 4, "ab") gives "xaba".
					sb.append(padString.charAt(i % padString.length()));
				}

				ret = sb.toString();
			}
		}
		return ret;
	}

	/**
	 * Replaces tabs and newlines in a string with the replacement string. If the string is <code>null</code>, it will
	 * return <code>null</code>.
	 *
	 * @param string
	 *            The string to apply the replacement to.
	 * @param replacement
	 *            The replacement string separating the tokens.
	 * @return The string with the tab and newline replacements applied.
	 *
	 */
	public static String replaceTabsAndNewlines(String string, String replacement) {
		String ret = string;

		if (ret != null) {
			// \r\n is listed first, so a Windows line break becomes one replacement, not two.
			// replacement passes through replaceAll, so $ and \ in it are read as group references
			// and escapes.
			ret = string.replaceAll("\\r\\n|\\r|\\n|\\t", replacement);
		}
		return ret;
	}

	/**
	 * Removes both leading and trailing whitespace from a given string. If the string is <code>null</code>, it will
	 * return <code>null</code>.
	 *
	 * @param string
	 *            The string to trim.
	 * @return The string without whitespace.
	 *
	 */
	public static String trim(String string) {
		String ret = string;

		if (ret != null) {
			int begin = 0;
			int end = string.length();

			// Character.isWhitespace differs from String.trim. Chars below U+0020 that are not
			// whitespace, such as U+0000, are kept.
			while (begin < end && Character.isWhitespace(string.charAt(begin))) {
				begin++;
			}

			// The begin < end guard makes an all-whitespace string end as "" without the indexes
			// crossing.
			while (begin < end && Character.isWhitespace(string.charAt(end - 1))) {
				end--;
			}

			// When nothing was removed, the same instance is returned.
			if (begin > 0 || end < ret.length()) {
				ret = ret.substring(begin, end);
			}
		}
		return ret;
	}

	/**
	 * Removes leading whitespace from a given string. If the string is <code>null</code>, it will return
	 * <code>null</code>.
	 *
	 * @param string
	 *            The string to trim.
	 * @return The string without leading whitespace.
	 *
	 */
	public static String ltrim(String string) {
		String ret = string;

		if (ret != null) {
			int begin = 0;
			int end = string.length();

			while (begin < end && Character.isWhitespace(string.charAt(begin))) {
				begin++;
			}

			if (begin > 0) {
				ret = string.substring(begin);
			}
		}
		return ret;
	}

	/**
	 * Removes trailing whitespace from a given string. If the string is <code>null</code>, it will return
	 * <code>null</code>.
	 *
	 * @param string
	 *            The string to trim.
	 * @return The string without trailing whitespace.
	 *
	 */
	public static String rtrim(String string) {
		String ret = string;

		if (ret != null) {
			int begin = 0;
			int end = string.length();

			while (begin < end && Character.isWhitespace(string.charAt(end - 1))) {
				end--;
			}

			if (end < string.length()) {
				ret = string.substring(0, end);
			}
		}
		return ret;
	}

	/**
	 * Removes both leading and trailing symbols specified in trimChars from a given string. If the string is
	 * <code>null</code>, it will return <code>null</code>.
	 *
	 * @param string
	 *            The string to trim.
	 * @param trimChars
	 *            The symbols that should be removed from the beginning and end of the string.
	 * @return The string without leading and trailing characters that need to be trimmed.
	 *
	 */
	public static String trim(String string, String trimChars) {
		String ret = string;

		if (ret != null) {
			int begin = 0;
			int end = string.length();

			// Each char is looked up in trimChars, so order and duplicates there don't matter. An
			// empty trimChars removes nothing.
			while (begin < end && trimChars.indexOf(string.charAt(begin)) > -1) {
				begin++;
			}

			while (begin < end && trimChars.indexOf(string.charAt(end - 1)) > -1) {
				end--;
			}

			if (begin > 0 || end < string.length()) {
				ret = string.substring(begin, end);
			}
		}
		return ret;
	}

	/**
	 * Removes leading symbols specified in trimChars from a given string. If the string is <code>null</code>, it will
	 * return <code>null</code>.
	 *
	 * @param string
	 *            The string to trim.
	 * @param trimChars
	 *            The symbols that should be removed from the beginning of the string.
	 * @return The string without leading characters that need to be trimmed.
	 *
	 */
	public static String ltrim(String string, String trimChars) {
		String ret = string;

		if (ret != null) {
			int begin = 0;
			int end = string.length();

			while (begin < end && trimChars.indexOf(string.charAt(begin)) > -1) {
				begin++;
			}

			if (begin > 0) {
				ret = string.substring(begin);
			}
		}
		return ret;
	}

	/**
	 * Removes trailing symbols specified in trimChars from a given string. If the string is <code>null</code>, it will
	 * return <code>null</code>.
	 *
	 * @param string
	 *            The string to trim.
	 * @param trimChars
	 *            The symbols that should be removed from the end of the string.
	 * @return The string without trailing characters that need to be trimmed.
	 *
	 */
	public static String rtrim(String string, String trimChars) {
		String ret = string;

		if (ret != null) {
			int begin = 0;
			int end = string.length();

			while (begin < end && trimChars.indexOf(string.charAt(end - 1)) > -1) {
				end--;
			}

			if (end < string.length()) {
				ret = string.substring(0, end);
			}
		}
		return ret;
	}

	/**
	 * Truncates a string if its length exceeds <code>length</code>, otherwise the original string is returned.
	 *
	 * @param string
	 *            The string to truncate. May be {@code null}, which is handled.
	 * @param length
	 *            The maximum length that the string should be.
	 * @throws IllegalArgumentException
	 *             if {@code length} is negative.
	 * @return The truncated string or the string itself if its length is shorter than <code>length</code>. For
	 *         <code>null</code> input it returns <code>null</code>.
	 */
	public static String trunc(String string, int length) {
		ArgChecks.notNegative(length, "length");

		String ret = string;

		// length 0 gives "". The cut is at a UTF-16 char index.
		if (ret != null && ret.length() > length) {
			ret = ret.substring(0, length);
		}

		return ret;
	}

	/**
	 * Transforms all strings within string array to lower case using the English locale. If array element is
	 * <code>null</code>, it will remain <code>null</code>.
	 *
	 * @param strings
	 *            String array for conversion. Parameter must not be <code>null</code>, but the array elements can.
	 * @return String array with lower case elements.
	 */
	public static String[] toLower(String[] strings) {
		String[] lower = new String[strings.length];

		for (int i = 0; i < strings.length; i++) {
			if (strings[i] != null) {
				// Locale.ENGLISH keeps the mapping independent of the default locale. For example,
				// "I" still lowers to "i" under a Turkish default.
				lower[i] = strings[i].toLowerCase(Locale.ENGLISH);
			}
		}
		return lower;
	}

	/**
	 * Transforms all strings within string array to upper case using the English locale. If array element is
	 * <code>null</code>, it will remain <code>null</code>.
	 *
	 * @param strings
	 *            String array for conversion. Parameter must not be <code>null</code>, but the array elements can.
	 * @return String array with upper case elements.
	 */
	public static String[] toUpper(String[] strings) {
		String[] upper = new String[strings.length];

		for (int i = 0; i < strings.length; i++) {
			if (strings[i] != null) {
				upper[i] = strings[i].toUpperCase(Locale.ENGLISH);
			}
		}
		return upper;
	}

	/**
	 * Converts the string into a byte array using the given encoding.
	 *
	 * @param string
	 *            The string to convert.
	 * @param encoding
	 *            The encoding to use for the byte array.
	 * @return The byte array.
	 * @throws UnsupportedEncodingException
	 *             if the coding provided by {@code encoding} is not supported.
	 */
	public static byte[] toByteArray(String string, String encoding) throws UnsupportedEncodingException {
		// An unknown encoding throws from the OutputStreamWriter constructor before anything is
		// written.
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final Writer writer = new OutputStreamWriter(buffer, encoding);

		try {
			writer.append(string);
			writer.flush();
			// close flushes the encoder's remaining output into buffer. This must happen before
			// toByteArray.
			writer.close();
		} catch (IOException ex) {
			// The target is an in-memory buffer, so an IOException is rethrown unchecked.
			throw new RuntimeException("Unexpected IOException", ex);
		}

		return buffer.toByteArray();
	}

	/**
	 * Converts a byte array into a string.
	 *
	 * @param bytes
	 *            The byte array to convert.
	 * @param encoding
	 *            The encoding of the byte array.
	 * @throws UnsupportedEncodingException
	 *             if the coding provided by {@code encoding} is not supported.
	 * @return The String converted from the byte array in the given encoding.
	 */
	public static String fromByteArray(byte[] bytes, String encoding) throws UnsupportedEncodingException {
		final Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), encoding);
		final StringBuilder string = new StringBuilder();

		try {
			char[] buffer = new char[1024];
			int charsRead;

			while ((charsRead = reader.read(buffer)) > -1) {
				string.append(buffer, 0, charsRead);
			}

			reader.close();
		} catch (IOException ex) {
			throw new RuntimeException("Unexpected IOException", ex);
		}

		return string.toString();
	}

	/**
	 * Converts a stream into a string. The stream is closed afterwards.
	 *
	 * @param is
	 *            The stream to convert.
	 * @param encoding
	 *            The encoding of the stream.
	 * @throws IOException
	 *             when read behavior fails.
	 * @return The String converted from the stream in the given encoding.
	 */
	public static String fromStream(final InputStream is, final Charset encoding) throws IOException {
		final StringBuilder string = new StringBuilder();

		// try-with-resources closes reader, and with it is, also when reading fails.
		try (final Reader reader = new InputStreamReader(is, encoding)) {
			final char[] buffer = new char[1024];
			int charsRead;

			while ((charsRead = reader.read(buffer)) > -1) {
				string.append(buffer, 0, charsRead);
			}
		}

		return string.toString();
	}

	/**
	 * Splits the entries in a classpath list delimited by ';'.
	 *
	 * @param classPath
	 *            The class path list possibly containing entries delimited by ';'.
	 */
	public static void splitClasspath(List<String> classPath) {
		// Works in place. Entry i is replaced by its first part and the remaining parts are
		// inserted after it, and i moves past them so they are not split again. Example: ["a; b",
		// "c"] becomes ["a", "b", "c"]. String.split drops trailing empty parts, so "a;" yields
		// only "a".
		for (int i = 0; i < classPath.size(); i++) {
			String[] cpPart = classPath.get(i).split(Pattern.quote(";"));
			classPath.set(i, cpPart[0].trim());

			for (int j = 1; j < cpPart.length; j++) {
				i++;
				classPath.add(i, cpPart[j].trim());
			}
		}
	}

	/**
	 * Checks if a string is neither null nor empty.
	 *
	 * @param s
	 *            the string to check.
	 * @return <code>false</code> if the string is either <code>null</code> or empty; <code>true</code> otherwise.
	 */
	public static boolean hasValue(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * Returns the given string or the given default value, if the given string is empty or <code>null</code>.
	 *
	 * @param s
	 *            the string to use.
	 * @param defaultValue
	 *            the value to use in case that the given string is empty or <code>null</code>.
	 * @return string or the given default value, if the given string is empty or <code>null</code>
	 */
	public static String defaultIfEmpty(String s, String defaultValue) {
		// Only null and "" count as missing. A blank string such as " " is returned.
		if (!StringTools.hasValue(s)) {
			return defaultValue;
		}
		return s;
	}

	/**
	 * Interns a string; <code>null</code> is returned unchanged.
	 *
	 * @param s
	 *            the string to intern
	 * @return the interned string
	 */
	public static String intern(String s) {
		String ret = s;
		if (null != s) {
			ret = s.intern();
		}
		return ret;
	}

	/**
	 * Replaces all occurrences of a given search string within a string builder by a given replacement string.
	 *
	 * @param search
	 *            The search string
	 * @param replacement
	 *            The replacement string
	 * @param string
	 *            the string builder to modify
	 * @return the passed string builder with the occurrences replaced
	 */
	public static StringBuilder replace(String search, String replacement, StringBuilder string) {
		// The search resumes after the inserted replacement, so text it creates is not matched
		// again. Replacing "a" by "aa" in "a" gives "aa".
		int i = string.indexOf(search);
		while (0 <= i) {
			string.replace(i, i + search.length(), replacement);
			i = string.indexOf(search, i + replacement.length());
		}
		return string;
	}

	/**
	 * Hashes the given string with SHA-256 and returns the hash as hex string. <code>null</code> is returned unchanged.
	 *
	 * @param key
	 *            the string to hash
	 * @return the hex representation of the hash
	 */
	public static String hash(String key) {
            String ret = key;
            if (null != ret) {                    
                try {
                    MessageDigest md = SecurityTools.getSHA256MessageDigest();
                    // Hashes the UTF-8 bytes, so the result does not depend on the platform
                    // charset. SHA-256's 32 bytes become 64 hex chars.
                    final byte[] hashBytes = md.digest( key.getBytes( StandardCharsets.UTF_8 ) );
                    ret = bytesToHex(hashBytes);
                }
                catch (NoSuchAlgorithmException e) {
                    final String msg = "The MessageDigest algorithm SHA-256 is not supported! Returning unhashed key.";
                    throw new IllegalArgumentException(msg);
                }
            }
		return ret;
	}

	// two lower case hex digits per byte
	static String bytesToHex(final byte[] byteArray) {
		StringBuffer hexString = new StringBuffer();
		for (byte b : byteArray) {
			// 0xFF & b maps a signed byte to 0..255, so (byte) -1 becomes 255, "ff". A single
			// digit such as 10, "a", gets a leading zero: "0a".
			final String hex = Integer.toHexString(0xFF & b);
			if (1 == hex.length()) {
				hexString.append('0');
			}
			hexString.append(hex);
		}
		return hexString.toString();
	}

	private StringTools() {
	}
}
