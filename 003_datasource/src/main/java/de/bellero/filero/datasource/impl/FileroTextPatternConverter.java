package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroException;

import java.util.regex.Pattern;

/**
 * Converts the text patterns of FILERO string attributes into Java regular expressions.
 * <p>
 * A FILERO text pattern is a sequence of pattern atoms, each a repeat count followed by pattern codes, a string
 * literal or a group of alternatives:
 * <ul>
 * <li>counts: {@code 3} (exactly 3), {@code 1.3} (1 to 3), {@code .3} (at most 3), {@code 1.} (at least 1),
 * {@code .} (any number)</li>
 * <li>codes (combinable, e.g. {@code AN}): {@code A} letter, {@code U} upper case letter, {@code L} lower case letter,
 * {@code N} digit, {@code P} punctuation (including blank), {@code C} control character, {@code E} any character</li>
 * <li>literals in double quotes, a doubled quote standing for a quote: {@code "-"}, {@code """"}</li>
 * <li>alternatives in parentheses, separated by commas: {@code 1(1"A",2N)}</li>
 * </ul>
 * For example {@code 3N1"-"4N} becomes {@code [0-9]{3}\Q-\E[0-9]{4}}. A pattern matches a value as a whole.
 */
public final class FileroTextPatternConverter {

	private FileroTextPatternConverter() {
	}

	/**
	 * @param fileroPattern the FILERO text pattern
	 * @return the regular expression, or null if the pattern is null or blank
	 * @throws FileroException if the pattern is not a valid FILERO text pattern
	 */
	public static Pattern convertToRegEx(String fileroPattern) throws FileroException {
		if (fileroPattern == null || fileroPattern.trim().isEmpty()) {
			return null;
		}
		Parser parser = new Parser(fileroPattern.trim());
		String regex = parser.parseSequence();
		// parseSequence stops at ',' or ')'; at top level these are left over and reported here,
		// e.g. "3N)" fails at position 2.
		if (parser.pos < parser.text.length()) {
			throw parser.error("unexpected '" + parser.text.charAt(parser.pos) + "'");
		}
		// DOTALL lets code E (".") also match line breaks.
		return Pattern.compile(regex, Pattern.DOTALL);
	}

	private static final class Parser {

		private final String text;

		private int pos;

		Parser(String text) {
			this.text = text;
		}

		/** sequence := atom+ ; ends at the end of the text, at ',' or at ')' */
		String parseSequence() {
			StringBuilder regex = new StringBuilder();
			// A sequence with no atoms fails below, e.g. "1()" or "1(,2N)".
			while (pos < text.length() && text.charAt(pos) != ',' && text.charAt(pos) != ')') {
				regex.append(parseAtom());
			}
			if (regex.length() == 0) {
				throw error("pattern atom expected");
			}
			return regex.toString();
		}

		/** atom := count ( codes | literal | '(' sequence (',' sequence)* ')' ) */
		String parseAtom() {
			String quantifier = parseCount();
			if (pos >= text.length()) {
				throw error("pattern code, literal or group expected after the count");
			}
			char c = text.charAt(pos);
			String element;
			if (c == '"') {
				// Pattern.quote wraps the literal in \Q...\E; the extra group makes the count
				// apply to the whole literal, so 2"ab" gives (?:\Qab\E){2}.
				element = "(?:" + Pattern.quote(parseLiteral()) + ")";
			} else if (c == '(') {
				pos++;
				StringBuilder group = new StringBuilder("(?:");
				group.append(parseSequence());
				while (pos < text.length() && text.charAt(pos) == ',') {
					pos++;
					group.append('|').append(parseSequence());
				}
				if (pos >= text.length() || text.charAt(pos) != ')') {
					throw error("')' expected");
				}
				pos++;
				element = group.append(')').toString();
			} else {
				element = parseCodes();
			}
			// The count comes first in the text but goes after the element, as a regex quantifier
			// must.
			return element + quantifier;
		}

		String parseCount() {
			String min = digits();
			String max = null;
			boolean range = false;
			if (pos < text.length() && text.charAt(pos) == '.') {
				pos++;
				range = true;
				max = digits();
			}
			if (!range) {
				if (min.isEmpty()) {
					throw error("repeat count expected");
				}
				// 3 gives {3}; a code with no count, such as "N", fails here.
				return "{" + min + "}";
			}
			if (min.isEmpty() && max.isEmpty()) {
				// A lone "." gives *.
				return "*";
			}
			// Compared as long so that large counts compare correctly; "3.1" fails here.
			if (!min.isEmpty() && !max.isEmpty() && Long.parseLong(min) > Long.parseLong(max)) {
				throw error("the minimum count " + min + " exceeds the maximum count " + max);
			}
			// 1.3 gives {1,3}, .3 gives {0,3}, and 1. gives {1,}, with no upper limit.
			return "{" + (min.isEmpty() ? "0" : min) + "," + max + "}";
		}

		String digits() {
			int start = pos;
			while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				pos++;
			}
			return text.substring(start, pos);
		}

		String parseLiteral() {
			StringBuilder literal = new StringBuilder();
			pos++; // opening quote
			while (true) {
				if (pos >= text.length()) {
					throw error("unterminated literal");
				}
				char c = text.charAt(pos++);
				if (c == '"') {
					// Inside a literal, a doubled quote is one quote and a single quote ends it,
					// so """" yields one quote.
					if (pos < text.length() && text.charAt(pos) == '"') {
						literal.append('"');
						pos++;
					} else {
						return literal.toString();
					}
				} else {
					literal.append(c);
				}
			}
		}

		String parseCodes() {
			StringBuilder classes = new StringBuilder();
			boolean any = false;
			int start = pos;
			while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
				// Codes are case-insensitive: n is the same as N.
				switch (Character.toUpperCase(text.charAt(pos))) {
					case 'A':
						classes.append("\\p{L}");
						break;
					case 'U':
						classes.append("\\p{Lu}");
						break;
					case 'L':
						classes.append("\\p{Ll}");
						break;
					case 'N':
						classes.append("0-9");
						break;
					case 'P':
						// The trailing blank adds the space, which \p{Punct} (ASCII punctuation)
						// lacks.
						classes.append("\\p{Punct} ");
						break;
					case 'C':
						classes.append("\\p{Cntrl}");
						break;
					case 'E':
						// E turns the whole code group into any character, so "NE" gives "." and
						// the N has no effect.
						any = true;
						break;
					default:
						throw error("unknown pattern code '" + text.charAt(pos) + "'");
				}
				pos++;
			}
			if (pos == start) {
				throw error("pattern code expected");
			}
			// Other codes make one character class, e.g. AN gives [\p{L}0-9].
			return any ? "." : "[" + classes + "]";
		}

		FileroException error(String problem) {
			String msg = "Invalid FILERO text pattern '%s' at position %d: %s";
			// pos is where parsing stopped, counted in the trimmed pattern.
			return new FileroException(String.format(msg, text, pos, problem));
		}
	}
}
