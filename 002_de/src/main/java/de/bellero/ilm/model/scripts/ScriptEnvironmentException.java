/*
 * ScriptException subtype for environment failures; its copy constructor passes the adept2 model
 * exception to the ScriptException constructor, which copies the script type, name and body.
 */
package de.bellero.ilm.model.scripts;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ScriptEnvironmentException")
public class ScriptEnvironmentException
		extends ScriptException {
	private static final long	serialVersionUID	= 1L;
	
	
	public ScriptEnvironmentException() {
		super();
	}
	
	public ScriptEnvironmentException(@NotNull de.bellero.adept2.model.scripts.ScriptEnvironmentException see) {
		super(see);
	}
}
