package de.bellero.ilm.util;

import javax.xml.bind.annotation.XmlType;

/**
 * Parameter constraint: exists, unexpected type.
 */
@XmlType(name = "ParameterTypeException")
public class ParameterTypeException extends ParameterException {

	/**
	 * Serialized form version; providedClassName is optional here.
	 */
	private static final long serialVersionUID = 1L;

	/** the simple class name that has been provided */
	public String providedClassName;

}
