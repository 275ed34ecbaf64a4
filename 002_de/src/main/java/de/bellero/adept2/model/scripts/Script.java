package de.bellero.adept2.model.scripts;

import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A script: its type (the language or the handler evaluating it), an optional name, input values, extensions (handler
 * specific settings) and its body.
 */
public class Script implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String type;

	private final String name;

	private final LinkedHashMap<String, Serializable> inputValues;

	private final String extensions;

	private final String body;

	/**
	 * Creates a script.
	 *
	 * @param type
	 *            the type of the script
	 * @param name
	 *            the name, may be {@code null}
	 * @param inputValues
	 *            the input values by their names in their order, may be {@code null}
	 * @param extensions
	 *            the extensions, may be {@code null}
	 * @param body
	 *            the body
	 */
	public Script(String type, String name, Map<String, ? extends Serializable> inputValues, String extensions,
			String body)
	{
		this.type = ArgChecks.notNull(type, "type");
		this.name = name;
		// Copied so that later changes to the caller's map do not reach the script. The copy keeps
		// the caller's iteration order. Null stays null, meaning no inputs, which is not the same
		// as an empty map.
		this.inputValues = null == inputValues ? null : new LinkedHashMap<String, Serializable>(inputValues);
		this.extensions = extensions;
		// A null body is stored as "", so getBody never returns null.
		this.body = null == body ? "" : body;
	}

	/** @return the type */
	public String getType()
	{
		return type;
	}

	/** @return the name, may be {@code null} */
	public String getName()
	{
		return name;
	}

	/** @return the input values in their order, {@code null} if there are none */
	public Map<String, Serializable> getInputValues()
	{
		// Callers get a read-only view that they cannot modify. This is null only when the script
		// was built with null inputs.
		return null == inputValues ? null : Collections.unmodifiableMap(inputValues);
	}

	/** @return the extensions, may be {@code null} */
	public String getExtensions()
	{
		return extensions;
	}

	/** @return the body */
	public String getBody()
	{
		return body;
	}

	@Override
	public String toString()
	{
		// For example "Script[groovy:deputy]", or "Script[groovy]" when there is no name.
		return String.format("Script[%s%s]", type, null == name ? "" : ":" + name);
	}
}
