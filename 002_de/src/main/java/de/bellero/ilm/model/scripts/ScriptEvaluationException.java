/*
 * ScriptException subtype for evaluation failures; its copy constructor hands the adept2 model
 * exception to ScriptException, which copies the script's type, name and body.
 */
package de.bellero.ilm.model.scripts;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ScriptEvaluationException")
public class ScriptEvaluationException
		extends ScriptException {
	private static final long	serialVersionUID	= 1L;
	
	
	public ScriptEvaluationException() {
		super();
	}
	
	public ScriptEvaluationException(@NotNull de.bellero.adept2.model.scripts.ScriptEvaluationException see) {
		super(see);
	}
}
