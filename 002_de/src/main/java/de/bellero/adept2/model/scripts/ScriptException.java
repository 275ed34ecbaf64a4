package de.bellero.adept2.model.scripts;

/**
 * Thrown when a script cannot be parsed or run; names the script's type, name and body.
 */
public class ScriptException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String scriptType;
	private final String scriptName;
	private final String scriptBody;

	/**
	 * @param script the script concerned
	 * @param message the message
	 */
	public ScriptException(Script script, String message)
	{
		// A null script gives null type, name and body instead of a NullPointerException.
		this(null == script ? null : script.getType(), null == script ? null : script.getName(),
				null == script ? null : script.getBody(), message);
	}

	/**
	 * Values are stored as given. The type is null when a declaration fails before its type is
	 * read.
	 */
	public ScriptException(String scriptType, String scriptName, String scriptBody, String message)
	{
		super(message);
		this.scriptType = scriptType;
		this.scriptName = scriptName;
		this.scriptBody = scriptBody;
	}

	/** @return the type (language) of the script */
	public String getScriptType()
	{
		return scriptType;
	}

	/** @return the name of the script, may be null */
	public String getScriptName()
	{
		return scriptName;
	}

	/** @return the body of the script */
	public String getScriptBody()
	{
		return scriptBody;
	}
}
