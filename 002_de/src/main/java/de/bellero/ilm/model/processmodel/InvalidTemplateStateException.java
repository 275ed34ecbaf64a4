package de.bellero.ilm.model.processmodel;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlType;

/**
 * Exception signaling that the execution status of a {@link Template} does not allow to carry out the desired action.
 */
@XmlType(name = "InvalidTemplateStateException")
public class InvalidTemplateStateException extends IlmException {

	/**
	 * Adds no fields of its own; all detail comes from the base exception.
	 */
	private static final long serialVersionUID = 1L;

	
	/**
	 * Default constructor.
	 */
	public InvalidTemplateStateException() {
		super();
	}
	
	/**
	 * Converts a core exception to a server exception instance.
	 * 
	 * @param itse exception instance to convert
	 */
	public InvalidTemplateStateException(@NotNull de.bellero.adept2.model.processmodel.InvalidTemplateStateException itse) {
		// Only the base-class conversion is done here, since this exception carries no extra state
		// to copy.
		super(itse);
	}

}
