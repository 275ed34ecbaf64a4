package de.bellero.adept2.model.scripts;

/**
 * Thrown when the environment that runs a script fails (no handler, no result).
 */
public class ScriptEnvironmentException extends ScriptException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Type, name and body are taken from the script, and are all null if the script is null.
	 */
	public ScriptEnvironmentException(Script script, String message)
	{
		super(script, message);
	}

	public ScriptEnvironmentException(String scriptType, String scriptName, String scriptBody, String message)
	{
		super(scriptType, scriptName, scriptBody, message);
	}
}
