package de.bellero.adept2.model.scripts;

import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Tools for script declarations. A script declaration (e.g. an org policy given as script) is written as
 *
 * <pre>
 * script(type[; name=value][; extensions=value][; input=value]*): body
 * </pre>
 *
 * e.g. <code>script(groovy; name=deputy; dept="Sales; East"): return "OrgUnit(Name='" + dept + "')"</code>. The first
 * entry is the type of the script; the entries <code>name</code> and <code>extensions</code> give its name and
 * extensions, every further entry an input value (a string). A value may be quoted with double quotes, where
 * <code>\"</code> and <code>\\</code> stand for a quote and a backslash. The body is the text after the colon.
 */
public final class ScriptTools
{
	/** The start of a script declaration. */
	public static final String SCRIPT_PREFIX = "script(";

	private ScriptTools()
	{
	}

	/**
	 * @param declaration
	 *            a string, e.g. an org policy
	 * @return whether the string is a script declaration (starts with {@value #SCRIPT_PREFIX}, ignoring case and
	 *         leading white space)
	 */
	public static boolean isScript(String declaration)
	{
		// Lower-casing with Locale.ROOT makes "SCRIPT(" match the same way under every default
		// locale.
		return null != declaration
				&& declaration.trim().toLowerCase(Locale.ROOT).startsWith(SCRIPT_PREFIX);
	}

	/**
	 * Parses a script declaration that must not contain parameter references.
	 *
	 * @param declaration
	 *            the declaration
	 * @return the script
	 * @throws ScriptException
	 *             if the declaration is invalid or contains parameter references
	 */
	public static Script parseScriptDeclaration(String declaration) throws ScriptException
	{
		return parseScriptDeclaration(declaration, false);
	}

	/**
	 * Parses a script declaration.
	 *
	 * @param declaration
	 *            the declaration
	 * @param allowParamRefs
	 *            whether parameter references (<code>%t:name%</code>) may occur in the values and the body
	 * @return the script
	 * @throws ScriptException
	 *             if the declaration is invalid or contains parameter references that are not allowed
	 */
	public static Script parseScriptDeclaration(String declaration, boolean allowParamRefs) throws ScriptException
	{
		ArgChecks.notNull(declaration, "declaration");
		if (!isScript(declaration))
			throw new ScriptException(null, null, declaration, "The string is no script declaration ('script(...): body').");
		// Trimmed like the string isScript checked, so pos starts right after "script(".
		String decl = declaration.trim();
		int pos = SCRIPT_PREFIX.length();

		String type = null;
		String name = null;
		String extensions = null;
		Map<String, Serializable> inputs = new LinkedHashMap<>();

		// Only an unquoted ')' sets closed. The first entry read is the type.
		boolean closed = false;
		boolean first = true;
		while (pos < decl.length() && !closed)
		{
			// read one entry up to ';' or ')'
			StringBuilder key = new StringBuilder();
			StringBuilder value = null;
			boolean quoted = false;
			while (pos < decl.length())
			{
				char c = decl.charAt(pos);
				if (quoted)
				{
					// A backslash takes the next character as it is. A backslash at the very end
					// of the string is kept as a literal.
					if ('\\' == c && pos + 1 < decl.length())
					{
						value.append(decl.charAt(++pos));
					}
					else if ('"' == c)
						quoted = false;
					else
						value.append(c);
					pos++;
					continue;
				}
				// Outside quotes, ';' and ')' end the entry. Inside quotes they are kept as text.
				if (';' == c || ')' == c)
				{
					closed = ')' == c;
					pos++;
					break;
				}
				// Only the first '=' splits key from value, so later '=' characters belong to the
				// value.
				if ('=' == c && null == value)
					value = new StringBuilder();
				else if ('"' == c && null != value && value.toString().trim().isEmpty())
				{
					value.setLength(0);
					quoted = true;
				}
				else if (null == value)
					key.append(c);
				else
					value.append(c);
				pos++;
			}
			// The string ended inside a quoted value.
			if (quoted)
				throw new ScriptException(type, name, decl, "A quoted value of the script declaration is not closed.");
			String k = key.toString().trim();
			if (first)
			{
				// The type entry must have no '=' and must not be empty, so "script(; name=x)" is
				// rejected.
				if (null != value || k.isEmpty())
					throw new ScriptException(null, null, decl, "The script declaration does not start with its type.");
				type = k;
				first = false;
			}
			else if (!k.isEmpty())
			{
				if (null == value)
					throw new ScriptException(type, name, decl, "The entry '" + k + "' of the script declaration has no value.");
				String v = value.toString();
				// Keys are case sensitive. Name and extensions are trimmed, but input values keep
				// their blanks: dept= a  gives " a ". For a repeated key the last value wins.
				if ("name".equals(k))
					name = v.trim();
				else if ("extensions".equals(k))
					extensions = v.trim();
				else
					inputs.put(k, v);
			}
		}
		// Also reached when the string ends without ')', as in "script(groovy".
		if (!closed)
			throw new ScriptException(type, name, decl, "The script declaration is not closed by ')'.");

		// the colon before the body
		while (pos < decl.length() && Character.isWhitespace(decl.charAt(pos)))
			pos++;
		if (pos >= decl.length() || ':' != decl.charAt(pos))
			throw new ScriptException(type, name, decl, "The body of the script declaration has to follow a ':'.");
		// Everything after the first ':' is the body, trimmed, and it may be empty.
		String body = decl.substring(pos + 1).trim();

		if (!allowParamRefs)
		{
			// Body and input values are joined with blanks so that one search covers them all.
			// Name and extensions are not searched.
			StringBuilder all = new StringBuilder(body);
			for (Serializable v : inputs.values())
				all.append(' ').append(v);
			if (ParameterRefTools.getReplacer(all.toString(), null).findNext())
				throw new ScriptException(type, name, body, "The script declaration contains parameter references, which are not allowed here.");
		}
		// No inputs are passed as null, so getInputValues returns null rather than an empty map.
		return new Script(type, name, inputs.isEmpty() ? null : inputs, extensions, body);
	}
}
