package de.bellero.adept2.model.scripts;

/**
 * Thrown when the evaluation of a script fails.
 */
public class ScriptEvaluationException extends ScriptException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Type, name and body are passed one by one, and any of them may be null.
	 */
	public ScriptEvaluationException(String scriptType, String scriptName, String scriptBody, String message)
	{
		super(scriptType, scriptName, scriptBody, message);
	}
}
