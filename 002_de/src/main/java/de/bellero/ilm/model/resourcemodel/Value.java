package de.bellero.ilm.model.resourcemodel;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.net.URI;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A value with a data type.
 */
@XmlType(name = "Value")
public class Value implements Serializable {

	/**
	 * Serialization version; change it only when the serialized form becomes incompatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Required; it decides which of value, uriValue or udtValue carries the content.
	 */
	@NotNull
	@XmlElement(required = true)
	public ProcessConstants.AdeptDataType type;
	/** The stringified value (except uriValue) */
	public String value;
	/** Without type information it would not be possible to distinguish between URIs and Strings. */
	public URI uriValue;
	/**
	 * Used for user-defined types, carrying the type's identity alongside the value.
	 */
	public IdentifiedUdtValue udtValue;
}
