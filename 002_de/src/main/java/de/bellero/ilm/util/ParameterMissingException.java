package de.bellero.ilm.util;

import javax.xml.bind.annotation.XmlType;

/**
 * Parameter constraint: exists, unexpected null value.
 */
@XmlType(name = "ParameterMissingException")
public class ParameterMissingException extends ParameterException {

	/**
	 * Serialized form version; adds no fields beyond the parameter data.
	 */
	private static final long serialVersionUID = 1L;

}
