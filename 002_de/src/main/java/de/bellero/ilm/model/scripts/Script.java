/*
 * Serializable data holder for a script, bound to XML and JSON: a required type, an optional name,
 * a map of input values whose keys must not be blank, extension text and the script body.
 */
package de.bellero.ilm.model.scripts;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Script")
public class Script
		implements Serializable {
	private static final long			serialVersionUID	= 1L;
	
	@NotNull
	@XmlElement(
		required = true)
	public String						type;
	
	public String						name;
	
	@XmlElementWrapper(
		nillable = true)
	public Map<@NotBlank String, String>	inputValues;
	
	public String						extensions;
	
	public String						body;
}
