/*
 * Converts a Java InterruptedException into an IlmException.
 */
package de.bellero.ilm.util;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InterruptException")
public class InterruptException extends IlmException {

	private static final long serialVersionUID = 1L;

	public InterruptException() {
	}

	/**
	 * Copies the interruption's message, cause and stack trace, but not the interruption object
	 * itself.
	 */
	public InterruptException(@NotNull InterruptedException ie) {
		super(ie);
	}

}
